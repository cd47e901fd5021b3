package com.syderia.enforcement.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

/**
 * Binds the generic server query task to GetStreetNamesJsonResult by passing its class.
 */
public class GetStreetNamesQueryServerAsyncTask extends QueryServerAsyncTask<GetStreetNamesJsonResult>
{
    public GetStreetNamesQueryServerAsyncTask()
    {
        super(GetStreetNamesJsonResult.class);
    }
}
