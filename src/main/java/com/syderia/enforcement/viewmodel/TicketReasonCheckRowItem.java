/*
 * A checkable row for one ticket reason that tells a listener when its check state really changes,
 * and sorts by reason code. A long click switches the checkbox label between the reason's toString
 * form and its code-and-name form.
 */
package com.syderia.enforcement.viewmodel;

import android.util.Log;
import android.view.View;

import com.syderia.enforcement.model.TicketReason;

public class TicketReasonCheckRowItem extends CheckedRowItem implements Comparable<TicketReasonCheckRowItem> {

    private TicketReason _ticketReason;
    private TicketReasonCheckedListener _listener;
    /**
     * True while the label shows reason.toString(); each long click flips it.
     */
    private boolean _displayingOriginalLabel;

    public TicketReasonCheckRowItem(TicketReason reason, boolean isChecked, TicketReasonCheckedListener listener) {
        super(reason.toString(), isChecked);
        _ticketReason = reason;
        _listener = listener;
        _displayingOriginalLabel = true;

        setLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Log.d("TicketReasonCheckRowItem", "Long Click");
                setLabel(_displayingOriginalLabel ? _ticketReason.getCodeAndName() : _ticketReason.toString());
                _displayingOriginalLabel = !_displayingOriginalLabel;
                // The checkbox may not be bound yet, and then only the stored label changes.
                if(getCheckBox() != null) getCheckBox().setText(getLabel());
                return true;
            }
        });
    }

    public TicketReason getTicketReason() {
        return _ticketReason;
    }

    @Override
    public void setIsChecked(boolean isChecked) {
        boolean previousValue = getIsChecked();
        super.setIsChecked(isChecked);
        // Only a real change notifies the listener, so setting the same value twice fires once.
        if(previousValue != isChecked && _listener != null) {
            _listener.onCheckedChanged(this);
        }
    }

    @Override
    public int compareTo(TicketReasonCheckRowItem ticketReasonCheckRowItem) {
        // Codes compare as strings, so "10" sorts before "9".
        return this.getTicketReason().getCode().compareTo(ticketReasonCheckRowItem.getTicketReason().getCode());
    }
}
