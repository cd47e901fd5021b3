/*
 * Parses a bay-list response: after the base parse, each element of the "Frogs" array becomes a
 * MaintenanceFrog, kept in server order and returned by getFrogs.
 */
package com.syderia.maintenance.model.web;

import com.syderia.maintenance.model.MaintenanceFrog;
import com.syderia.model.web.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetMaintenanceFrogsJsonResult extends JsonResult<GetMaintenanceFrogsJsonResult>
{
	public GetMaintenanceFrogsJsonResult()
	{
		super();
	}
	
	@Override
	protected void onParse()
	{
		super.onParse();
		
		try
		{
			// Created before reading "Frogs", so a missing array leaves an empty list rather than
			// null; a bad element stops the loop and keeps the bays already added.
			_frogs = new ArrayList<MaintenanceFrog>();
			JSONArray frogsJsonArray = getJson().getJSONArray("Frogs");
			if(frogsJsonArray != null && frogsJsonArray.length() > 0)
			{
				for (int i = 0; i < frogsJsonArray.length(); i++)
					_frogs.add(new MaintenanceFrog(frogsJsonArray.getJSONObject(i)));
			}
		}
		catch (JSONException e)
		{
		}
	}
	
	public List<MaintenanceFrog> getFrogs()
	{
		return _frogs;
	}
	
	// --------------------------------------------------------------------------
	// Members
	private List<MaintenanceFrog> _frogs;
}
