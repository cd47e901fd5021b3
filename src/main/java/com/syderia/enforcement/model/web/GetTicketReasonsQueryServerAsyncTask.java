/*
 * Binds the shared server query task to GetTicketReasonsJsonResult by passing that class to the
 * base constructor.
 */
package com.syderia.enforcement.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

public class GetTicketReasonsQueryServerAsyncTask extends QueryServerAsyncTask<GetTicketReasonsJsonResult> {
    public GetTicketReasonsQueryServerAsyncTask() {
        super(GetTicketReasonsJsonResult.class);
    }
}
