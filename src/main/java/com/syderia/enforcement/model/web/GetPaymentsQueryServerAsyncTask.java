package com.syderia.enforcement.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

/**
 * Binds the generic server query task to GetPaymentsJsonResult through its class object.
 */
public class GetPaymentsQueryServerAsyncTask extends QueryServerAsyncTask<GetPaymentsJsonResult> 
{
    public GetPaymentsQueryServerAsyncTask()
    {
        super(GetPaymentsJsonResult.class);
    }
}
