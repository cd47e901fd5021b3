package com.syderia.enforcement.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

/**
 * Binds the generic server query task to GetMediaStorageConfigurationJsonResult by handing its
 * class to the base.
 */
public class GetMediaStorageConfigurationQueryServerAsyncTask extends QueryServerAsyncTask<GetMediaStorageConfigurationJsonResult>
{
    public GetMediaStorageConfigurationQueryServerAsyncTask()
    {
        super(GetMediaStorageConfigurationJsonResult.class);
    }
}
