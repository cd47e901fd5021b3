/*
 * Server query task for fetching one bay, typed to return GetMaintenanceFrogJsonResult through its
 * base class.
 */
package com.syderia.maintenance.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

public class GetMaintenanceFrogQueryServerAsyncTask extends QueryServerAsyncTask<GetMaintenanceFrogJsonResult>
{
	public GetMaintenanceFrogQueryServerAsyncTask()
	{
		super(GetMaintenanceFrogJsonResult.class);
	}
}
