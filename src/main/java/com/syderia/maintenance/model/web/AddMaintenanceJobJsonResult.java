/*
 * Result type for the add-job call; it adds nothing to the base JsonResult parse.
 */
package com.syderia.maintenance.model.web;

import com.syderia.model.web.JsonResult;

public class AddMaintenanceJobJsonResult extends JsonResult<AddMaintenanceJobJsonResult>
{
	public AddMaintenanceJobJsonResult()
	{
		super();
	}
	
	@Override
	protected void onParse()
	{
		super.onParse();
	}
}
