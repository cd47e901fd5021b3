package com.syderia.enforcement.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

/**
 * Ties the shared server query task to SuppressInfringementJsonResult by passing that class to the
 * base constructor as its result type.
 */
public class SuppressInfringementQueryServerAsyncTask extends QueryServerAsyncTask<SuppressInfringementJsonResult> {
    public SuppressInfringementQueryServerAsyncTask() {
        super(SuppressInfringementJsonResult.class);
    }
}
