/*
 * Callback fired when a ticket reason row's check state actually changes.
 */
package com.syderia.enforcement.viewmodel;

public interface TicketReasonCheckedListener {
    void onCheckedChanged(TicketReasonCheckRowItem item);
}
