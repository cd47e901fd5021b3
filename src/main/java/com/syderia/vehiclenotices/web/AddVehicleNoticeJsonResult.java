/*
 * Result for adding a vehicle notice. Parsing is entirely inherited unchanged.
 */
package com.syderia.vehiclenotices.web;

import com.syderia.model.web.JsonResult;

public class AddVehicleNoticeJsonResult extends JsonResult<AddVehicleNoticeJsonResult>
{
	@Override
	protected void onParse() 
	{
		super.onParse();
	}
}
