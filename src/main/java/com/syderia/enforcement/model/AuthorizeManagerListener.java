/*
 * Callbacks fired after a login attempt; the sender exposes the result or error message.
 */
package com.syderia.enforcement.model;

public interface AuthorizeManagerListener extends BaseWebServiceManagerListener {
    public void onSuccessfulResult(AuthorizeManager sender);

    public void onFailedResult(AuthorizeManager sender);
}
