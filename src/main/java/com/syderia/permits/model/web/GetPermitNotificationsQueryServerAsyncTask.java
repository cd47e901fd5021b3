/*
 * Fixes QueryServerAsyncTask's result type to GetPermitNotificationsJsonResult by passing that
 * class object to the base constructor.
 */
package com.syderia.permits.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

public class GetPermitNotificationsQueryServerAsyncTask
        extends QueryServerAsyncTask<GetPermitNotificationsJsonResult> {
    public GetPermitNotificationsQueryServerAsyncTask() {
        super(GetPermitNotificationsJsonResult.class);
    }
}
