package com.syderia.enforcement.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

/**
 * Binds the generic server query task to GetParkingEnforcementOfficerProfilesJsonResult by passing
 * its class to the base constructor.
 */
public class GetParkingEnforcementOfficerProfilesQueryServerAsyncTask extends QueryServerAsyncTask<GetParkingEnforcementOfficerProfilesJsonResult>
{
    public GetParkingEnforcementOfficerProfilesQueryServerAsyncTask()
    {
        super(GetParkingEnforcementOfficerProfilesJsonResult.class);
    }
}
