/*
 * Server query task typed to AddVehicleNoticeJsonResult, passing that class to
 * QueryServerAsyncTask's constructor.
 */
package com.syderia.vehiclenotices.web;

import com.syderia.model.web.QueryServerAsyncTask;

public class AddVehicleNoticeQueryServerAsyncTask extends QueryServerAsyncTask<AddVehicleNoticeJsonResult>
{
	public AddVehicleNoticeQueryServerAsyncTask()
	{
		super(AddVehicleNoticeJsonResult.class);
	}

}
