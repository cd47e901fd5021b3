/*
 * Query task whose responses are parsed into AuthorizeJsonResult objects.
 */
package com.syderia.model.web;

public class AuthorizeQueryServerAsyncTask extends QueryServerAsyncTask<AuthorizeJsonResult> {

    public AuthorizeQueryServerAsyncTask() {
        super(AuthorizeJsonResult.class);
    }

}
