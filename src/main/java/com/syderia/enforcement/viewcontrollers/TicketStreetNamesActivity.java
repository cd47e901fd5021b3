/*
 * Street-name picker that reads and writes the street name of the user's current printer ticket,
 * pre-checking the matching row and updating the ticket as rows are toggled.
 */
package com.syderia.enforcement.viewcontrollers;

import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.printing.Ticket;
import com.syderia.enforcement.viewmodel.StreetNameItem;

public class TicketStreetNamesActivity extends BaseStreetNamesActivity
{
    private Ticket _ticket;

    @Override
    protected void initializeStreetNameHolder()
    {
        _ticket = User.getCurrentUser().getCurrentPrinterTicket();
    }

    @Override
    protected void checkIfSelected(StreetNameItem streetNameItem) {
        // Matches by object identity, so only a row holding the same instance as the ticket's
        // street name is checked.
        if(_ticket.getStreetName() != null && streetNameItem.getItem() == _ticket.getStreetName())
            streetNameItem.setIsChecked(true);
    }

    @Override
    public void onCheckedChanged(StreetNameItem streetNameItem) {
        super.onCheckedChanged(streetNameItem);
        if(streetNameItem.getIsChecked())
            _ticket.setStreetName(streetNameItem.getItem());
        else
            _ticket.setStreetName(null);
    }

}
