/*
 * Callbacks receive the finished ticket search manager; read its result or error message.
 */
package com.syderia.enforcement.model;

public interface GetTicketsManagerListener {
    void onSuccessfulResult(GetTicketsManager getTicketsManager);
    void onFailedResult(GetTicketsManager getTicketsManager);
}
