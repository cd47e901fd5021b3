/*
 * Holds one job comment's author ("MadeBy") and text ("Comment") read from JSON; if a key is
 * missing the JSONException is ignored and the fields not yet read stay null.
 */
package com.syderia.maintenance.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceJobComment
{
	public MaintenanceJobComment(JSONObject json)
	{
		try
		{
			_madeBy = json.getString("MadeBy");
			_comment = json.getString("Comment");
		}
		catch (JSONException e)
		{
		}
	}
	
	// --------------------------------------------------------------------------
	// Properties
	public String getMadeBy()
	{
		return _madeBy;
	}
	
	public String getComment()
	{
		return _comment;
	}
	
	// --------------------------------------------------------------------------
	// Members
	private String _madeBy;
	private String _comment;
}
