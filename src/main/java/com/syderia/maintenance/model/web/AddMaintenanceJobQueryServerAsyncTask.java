/*
 * Server query task for adding a job, typed to return AddMaintenanceJobJsonResult through its base
 * class.
 */
package com.syderia.maintenance.model.web;

import com.syderia.model.web.QueryServerAsyncTask;

public class AddMaintenanceJobQueryServerAsyncTask extends QueryServerAsyncTask<AddMaintenanceJobJsonResult>
{
	public AddMaintenanceJobQueryServerAsyncTask()
	{
		super(AddMaintenanceJobJsonResult.class);
	}
}
