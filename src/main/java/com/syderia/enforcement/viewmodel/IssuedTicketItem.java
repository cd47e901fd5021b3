/*
 * Adapts an issued ticket for the checked-item list, showing its formatted reference code and
 * either an override note or the issue time.
 */
package com.syderia.enforcement.viewmodel;

import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.IssuedTicket;

/**
 * Represents an issued ticket item in a PaymentsAdapter.
 */
public class IssuedTicketItem extends CheckedAdapterItem<IssuedTicket> {

    public IssuedTicketItem(IssuedTicket item) {

        super(item);
    }

    @Override
    public String getDescription() {

        // Tickets issued as warnings get a (W) suffix after the formatted code.
        return getItem().getIssuedAsWarning() ? Constants.formatReferenceCode(getItem().getReferenceCode()) + " (W)" :
                Constants.formatReferenceCode(getItem().getReferenceCode());
    }

    @Override
    public String getSubDescription() {

        // The empty-string fallback makes PaymentsAdapter hide the second line for that row.
        return getItem().getIsOverridden() ? "Overridden" :
                Constants.getLongTimeWithSecsFormatOrDefault(getItem().getIssuedOn(), "");
    }
}
