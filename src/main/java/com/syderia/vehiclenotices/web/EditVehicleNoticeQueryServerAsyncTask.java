/*
 * Server query task typed to EditVehicleNoticeJsonResult, passing that class to
 * QueryServerAsyncTask's constructor.
 */
package com.syderia.vehiclenotices.web;

import com.syderia.model.web.QueryServerAsyncTask;

public class EditVehicleNoticeQueryServerAsyncTask extends QueryServerAsyncTask<EditVehicleNoticeJsonResult>
{

	public EditVehicleNoticeQueryServerAsyncTask() 
	{
		super(EditVehicleNoticeJsonResult.class);
		
	}

}
