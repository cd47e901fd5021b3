/*
 * Fixes QueryServerAsyncTask's result type to AddPermitNotificationJsonResult and hands that class
 * object to the base constructor.
 */
package com.syderia.permits.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

public class AddPermitNotificationQueryServerAsyncTask extends QueryServerAsyncTask<AddPermitNotificationJsonResult> {
    public AddPermitNotificationQueryServerAsyncTask()
    {
        super(AddPermitNotificationJsonResult.class);
    }
}
