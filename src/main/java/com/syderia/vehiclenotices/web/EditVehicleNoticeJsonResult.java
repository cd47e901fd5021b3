/*
 * Result for editing a vehicle notice. Parsing is entirely inherited unchanged.
 */
package com.syderia.vehiclenotices.web;

import com.syderia.model.web.JsonResult;

public class EditVehicleNoticeJsonResult extends JsonResult<EditVehicleNoticeJsonResult> 
{
	@Override
	protected void onParse() 
	{
		super.onParse();
	}
}
