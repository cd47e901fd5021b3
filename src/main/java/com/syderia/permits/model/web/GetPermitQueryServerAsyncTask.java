/*
 * Fixes QueryServerAsyncTask's result type to GetPermitJsonResult by passing that class to the
 * base constructor.
 */
package com.syderia.permits.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

public class GetPermitQueryServerAsyncTask extends QueryServerAsyncTask<GetPermitJsonResult> {
    public GetPermitQueryServerAsyncTask()
    {
        super(GetPermitJsonResult.class);
    }
}
