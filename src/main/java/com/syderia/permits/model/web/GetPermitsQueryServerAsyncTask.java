/*
 * Fixes QueryServerAsyncTask's result type to GetPermitsJsonResult by passing that class to the
 * base constructor.
 */
package com.syderia.permits.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

public class GetPermitsQueryServerAsyncTask extends QueryServerAsyncTask<GetPermitsJsonResult>
{
    public GetPermitsQueryServerAsyncTask()
    {
        super(GetPermitsJsonResult.class);
    }
}
