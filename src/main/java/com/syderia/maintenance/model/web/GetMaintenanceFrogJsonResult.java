/*
 * Parses a single-bay response: after the base parse, the "Frog" object becomes a MaintenanceFrog;
 * if that key is missing or not an object, the exception is ignored and getFrog returns null.
 */
package com.syderia.maintenance.model.web;

import com.syderia.maintenance.model.MaintenanceFrog;
import com.syderia.model.web.JsonResult;

import org.json.JSONException;

public class GetMaintenanceFrogJsonResult extends JsonResult<GetMaintenanceFrogJsonResult>
{
	public GetMaintenanceFrogJsonResult()
	{
		super();
	}
	
	@Override
	protected void onParse()
	{
		super.onParse();
		
		try
		{
			_frog = new MaintenanceFrog(getJson().getJSONObject("Frog"));
		}
		catch (JSONException e)
		{
		}
	}
	
	public MaintenanceFrog getFrog()
	{
		return _frog;
	}
	
	// --------------------------------------------------------------------------
	// Members
	private MaintenanceFrog _frog;
}
