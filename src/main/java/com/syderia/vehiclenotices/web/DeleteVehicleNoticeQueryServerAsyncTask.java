/*
 * Server query task typed to DeleteVehicleNoticeJsonResult, passing that class to
 * QueryServerAsyncTask's constructor.
 */
package com.syderia.vehiclenotices.web;

import com.syderia.model.web.QueryServerAsyncTask;

public class DeleteVehicleNoticeQueryServerAsyncTask extends QueryServerAsyncTask<DeleteVehicleNoticeJsonResult>
{
	public DeleteVehicleNoticeQueryServerAsyncTask()
	{
		super(DeleteVehicleNoticeJsonResult.class);
	}
}
