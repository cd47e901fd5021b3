package com.syderia.enforcement.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

/**
 * Binds the generic server query task to GetSuppressionsJsonResult by passing its class.
 */
public class GetSuppressionsQueryServerAsyncTask extends QueryServerAsyncTask<GetSuppressionsJsonResult>
{
    public GetSuppressionsQueryServerAsyncTask()
    {
        super(GetSuppressionsJsonResult.class);
    }
}
