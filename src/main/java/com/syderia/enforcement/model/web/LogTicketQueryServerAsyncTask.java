package com.syderia.enforcement.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

/**
 * Ties the shared server query task to LogTicketJsonResult by passing that class to the base
 * constructor.
 */
public class LogTicketQueryServerAsyncTask extends QueryServerAsyncTask<LogTicketJsonResult> {
    public LogTicketQueryServerAsyncTask() {
        super(LogTicketJsonResult.class);
    }
}
