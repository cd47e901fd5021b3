package com.syderia.enforcement.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

/**
 * Binds the generic server query task to GetParkingEnforcementApplicationSettingsJsonResult by
 * handing its class to the base constructor.
 */
public class GetParkingEnforcementApplicationSettingsQueryServerAsyncTask extends QueryServerAsyncTask<GetParkingEnforcementApplicationSettingsJsonResult>
{
    public GetParkingEnforcementApplicationSettingsQueryServerAsyncTask()
    {
        super(GetParkingEnforcementApplicationSettingsJsonResult.class);
    }
}
