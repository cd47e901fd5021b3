package com.syderia.enforcement.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

/**
 * Ties the shared server query task to UpdateLocationJsonResult by passing that class to the base
 * constructor.
 */
public class UpdateLocationQueryServerAsyncTask extends QueryServerAsyncTask<UpdateLocationJsonResult> {
    public UpdateLocationQueryServerAsyncTask() {
        super(UpdateLocationJsonResult.class);
    }
}
