package com.syderia.enforcement.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

/**
 * Binds the generic server query task to GetFrogJsonResult through its class object.
 */
public class GetFrogQueryServerAsyncTask extends QueryServerAsyncTask<GetFrogJsonResult>
{
    public GetFrogQueryServerAsyncTask()
    {
        super(GetFrogJsonResult.class);
    }
}
