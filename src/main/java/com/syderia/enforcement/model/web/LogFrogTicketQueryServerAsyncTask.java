package com.syderia.enforcement.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

/**
 * Ties the shared server query task to LogFrogTicketJsonResult by passing that class to the base
 * constructor.
 */
public class LogFrogTicketQueryServerAsyncTask extends QueryServerAsyncTask<LogFrogTicketJsonResult> {
    public LogFrogTicketQueryServerAsyncTask() {
        super(LogFrogTicketJsonResult.class);
    }
}
