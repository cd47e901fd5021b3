/*
 * Callbacks EditTicketManager makes once per finished request; details come from getErrorMessage.
 */
package com.syderia.enforcement.model;

public interface EditTicketManagerListener {
    void onSuccessfulResult(EditTicketManager editTicketManager);
    void onFailedResult(EditTicketManager editTicketManager);
}
