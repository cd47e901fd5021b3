package com.syderia.enforcement.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

/**
 * Binds the generic server query task to GetParkingTimeZonesJsonResult by passing its class.
 */
public class GetParkingTimeZonesQueryServerAsyncTask extends QueryServerAsyncTask<GetParkingTimeZonesJsonResult> 
{
    public GetParkingTimeZonesQueryServerAsyncTask()
    {
        super(GetParkingTimeZonesJsonResult.class);
    }
}
