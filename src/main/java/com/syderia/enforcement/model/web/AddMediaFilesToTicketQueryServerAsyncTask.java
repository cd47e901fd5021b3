/*
 * Binds the generic server query task to the add-media-files result by handing that class to the
 * base constructor.
 */
package com.syderia.enforcement.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

public class AddMediaFilesToTicketQueryServerAsyncTask extends QueryServerAsyncTask<AddMediaFilesToTicketJsonResult>
{
    public AddMediaFilesToTicketQueryServerAsyncTask()
    {
        super(AddMediaFilesToTicketJsonResult.class);
    }
}
