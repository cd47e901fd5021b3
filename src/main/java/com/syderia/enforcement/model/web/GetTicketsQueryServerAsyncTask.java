package com.syderia.enforcement.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

/**
 * Ties the shared server query task to GetTicketsJsonResult by passing that class to the base
 * constructor.
 */
public class GetTicketsQueryServerAsyncTask extends QueryServerAsyncTask<GetTicketsJsonResult> {
    public GetTicketsQueryServerAsyncTask() {
        super(GetTicketsJsonResult.class);
    }
}
