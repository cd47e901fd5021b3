/*
 * Binds the generic server query task to EditTicketJsonResult by passing its class.
 */
package com.syderia.enforcement.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

public class EditTicketQueryServerAsyncTask extends QueryServerAsyncTask<EditTicketJsonResult>
{
    public EditTicketQueryServerAsyncTask()
    {
        super(EditTicketJsonResult.class);
    }
}
