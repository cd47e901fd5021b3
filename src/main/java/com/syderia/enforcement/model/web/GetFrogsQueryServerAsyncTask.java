package com.syderia.enforcement.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

/**
 * Binds the generic server query task to GetFrogsJsonResult by passing its class.
 */
public class GetFrogsQueryServerAsyncTask extends QueryServerAsyncTask<GetFrogsJsonResult>
{

    public GetFrogsQueryServerAsyncTask()
    {
        super(GetFrogsJsonResult.class);
    }
}
