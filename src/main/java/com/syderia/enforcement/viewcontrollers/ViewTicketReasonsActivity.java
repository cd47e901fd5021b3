/*
 * Lists the reasons on the current user's printer ticket under a heading row. onCreate stops the
 * shared UploadManager, builds the rows and sets an adapter over them. onResume rebuilds the same
 * list in place and notifies the adapter, so returning to the screen shows the ticket's current
 * reasons. A result code of 1 from a launched screen is passed back to the caller and closes this
 * one.
 */
package com.syderia.enforcement.viewcontrollers;

import android.content.Intent;
import android.os.Bundle;

import com.syderia.enforcement.model.TicketReason;
import com.syderia.enforcement.model.UploadManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.printing.Ticket;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewTicketReasonsActivity extends BaseListActivity {

    private Ticket _ticket;
    /**
     * This one list is shared with the adapter; loadDetails clears and refills it rather than
     * replacing it, so the adapter sees the changes.
     */
    private List<RowItem> _rowItems = new ArrayList<RowItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (_canContinue) {

            UploadManager.getCurrentInstance().stop();
            _ticket = User.getCurrentUser().getCurrentPrinterTicket();

            // onResume follows onCreate and builds the list again; clear() in loadDetails keeps
            // rows from doubling.
            loadDetails();
            setListAdapter(new RowItemsAdapter(this, _rowItems));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_canContinue) {
            loadDetails();
            ((RowItemsAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code leaves this screen open.
        if (resultCode == 1) {

            // Pass the result on to the caller and close
            setResult(1);
            finish();
        }
    }

    private void loadDetails() {

        _rowItems.clear();

        _rowItems.add(new RowItem("Ticket Reasons"));

        for (TicketReason ticketReason : _ticket.getTicketReasons()) {
            // One row per reason, with an empty second text.
            _rowItems.add(new RowItem(ticketReason.getCodeAndName(), ""));
        }
    }
}
