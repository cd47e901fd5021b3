/*
 * Server query task for fetching bays, typed to return GetMaintenanceFrogsJsonResult through its
 * base class.
 */
package com.syderia.maintenance.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

public class GetMaintenanceFrogsQueryServerAsyncTask extends QueryServerAsyncTask<GetMaintenanceFrogsJsonResult>
{
	public GetMaintenanceFrogsQueryServerAsyncTask()
	{
		super(GetMaintenanceFrogsJsonResult.class);
	}
}
