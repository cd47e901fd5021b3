/*
 * Result for deleting a vehicle notice. Parsing is entirely inherited unchanged.
 */
package com.syderia.vehiclenotices.web;

import com.syderia.model.web.JsonResult;

public class DeleteVehicleNoticeJsonResult extends JsonResult<DeleteVehicleNoticeJsonResult>
{
	@Override
	protected void onParse() 
	{
		super.onParse();
	}
}
