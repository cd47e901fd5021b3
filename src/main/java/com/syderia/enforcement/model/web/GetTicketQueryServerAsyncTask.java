package com.syderia.enforcement.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

/**
 * Binds the generic server query task to GetTicketJsonResult through its class object.
 */
public class GetTicketQueryServerAsyncTask extends QueryServerAsyncTask<GetTicketJsonResult>
{
    public GetTicketQueryServerAsyncTask()
    {
        super(GetTicketJsonResult.class);
    }
}
