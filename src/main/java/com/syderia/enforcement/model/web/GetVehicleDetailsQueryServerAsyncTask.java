package com.syderia.enforcement.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

/**
 * Ties the shared server query task to GetVehicleDetailsJsonResult by passing that class to the
 * base constructor.
 */
public class GetVehicleDetailsQueryServerAsyncTask extends QueryServerAsyncTask<GetVehicleDetailsJsonResult> {
    public GetVehicleDetailsQueryServerAsyncTask() {
        super(GetVehicleDetailsJsonResult.class);
    }
}
