/*
 * Server query task typed to GetVehicleNoticesJsonResult, passing that class to
 * QueryServerAsyncTask's constructor.
 */
package com.syderia.vehiclenotices.web;

import com.syderia.model.web.QueryServerAsyncTask;

public class GetVehicleNoticesQueryServerAsyncTask extends QueryServerAsyncTask<GetVehicleNoticesJsonResult> 
{
	public GetVehicleNoticesQueryServerAsyncTask()
	{
		super(GetVehicleNoticesJsonResult.class);
	}
}
