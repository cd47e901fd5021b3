/*
 * Parses one maintenance job from JSON: id, reference code, four task flags, its comments, a
 * street name string and a stage, plus a reference to the owning frog passed in by
 * MaintenanceFrog. Stage pairs each server stage id with a display description and resolves
 * incoming ids to a constant. A JSONException ends parsing silently, so the remaining fields keep
 * their defaults (null or false). As with MaintenanceFrog, one static slot holds the job currently
 * selected.
 */
package com.syderia.maintenance.model;

import com.syderia.model.web.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceJob
{
	/**
	 * Each constant pairs the id string the server sends with the text shown to users.
	 */
	public static enum Stage
	{
		New("490882CB-AA3F-4357-B5F5-9F53811202D5", "New"),
		InProgress("7C1540D9-BD79-4DE5-8046-BF44CDE7A512", "In Progress"),
		Completed("1009DE8E-C7D9-407E-ADD3-6164AB3E5A55", "Completed"),
		Closed("35B2694F-BECD-4276-A205-C9234BE13717", "Closed"),
		Cancelled("E40AB031-FF9C-4ED0-A5EE-010B6045149E", "Cancelled");
		
		Stage(String id, String description)
		{
			_id = id;
			_description = description;
		}
		
		public String getId()
		{
			return _id;
		}
		
		public String getDescription()
		{
			return _description;
		}
		
		/**
		 * Linear scan with case-insensitive matching; a null or unknown id matches nothing and
		 * falls back to New instead of returning null.
		 */
		public static Stage getItemById(String stageId)
		{
			for (Stage stage : Stage.values())
			{
				if(stage.getId().equalsIgnoreCase(stageId))
					return stage;
			}
			
			return Stage.New;
		}
		
		private String _description;
		private String _id;
	}
	
	// ----------------------------------------------------------
	public MaintenanceJob(MaintenanceFrog frog, JSONObject json)
	{
		try
		{
			// Assigned before any JSON is read, so the frog link is set even when a later key
			// fails.
			_frog = frog;
			_id = json.getString("Id");
			_referenceCode = json.getString("ReferenceCode");
			_replacementRequired = json.getBoolean("ReplacementRequired");
			_bayNameReplacementRequired = json.getBoolean("BayNameReplacementRequired");
			_cleaningRequired = json.getBoolean("CleaningRequired");
			_incorrectParkingTimeZone = json.getBoolean("IncorrectParkingTimeZone");
			
			// Created before the null check, so a missing or JSON null "Comments" gives an empty
			// list, not null.
			_maintenanceJobComments = new ArrayList<MaintenanceJobComment>();
			if(!json.isNull("Comments"))
			{
				JSONArray commentsJsonArray = json.getJSONArray("Comments");
				if(commentsJsonArray != null && commentsJsonArray.length() > 0)
				{
					for (int i = 0; i < commentsJsonArray.length(); i++)
						_maintenanceJobComments.add(new MaintenanceJobComment(commentsJsonArray.getJSONObject(i)));
				}
			}
			
			// optString returns an empty string rather than throwing for a missing key, so these
			// last two fields never end parsing early; each value is then passed through
			// JsonResult.fromJsonString.
			_streetName = JsonResult.fromJsonString(json.optString("LocationName"));
			// Any stage id that matches no constant becomes New.
			_stage = MaintenanceJob.Stage.getItemById(JsonResult.fromJsonString(json.optString("StageId")));
		}
		catch (JSONException e)
		{
		}
	}
	
	// --------------------------------------------------------------------------
	// Properties
	public MaintenanceFrog getFrog()
	{
		return _frog;
	}
	
	public String getId()
	{
		return _id;
	}
	
	public String getReferenceCode()
	{
		return _referenceCode;
	}
	
	public boolean getReplacementRequired()
	{
		return _replacementRequired;
	}
	
	public boolean getBayNameReplacementRequired()
	{
		return _bayNameReplacementRequired;
	}
	
	public boolean getCleaningRequired()
	{
		return _cleaningRequired;
	}
	
	public boolean getIncorrectParkingTimeZone()
	{
		return _incorrectParkingTimeZone;
	}
	
	public String getStreetName()
	{
		return _streetName;
	}
	
	public List<MaintenanceJobComment> getMaintenanceJobComments()
	{
		return _maintenanceJobComments;
	}
	
	public String getStageDescription()
	{
		return _stage.getDescription();
	}
	
	// --------------------------------------------------------------------------
	// Non-Model properties
	public static MaintenanceJob getCurrentMaintenanceJob()
	{
		return _selectedMaintenanceJob;
	}
	
	public static void setCurrentMaintenanceJob(MaintenanceJob maintenanceJob)
	{
		_selectedMaintenanceJob = maintenanceJob;
	}
	
	public static void clearCurrentMaintenanceJob()
	{
		_selectedMaintenanceJob = null;
	}
	
	// --------------------------------------------------------------------------
	// Members
	private MaintenanceFrog _frog;
	private String _id;
	private String _referenceCode;
	private boolean _replacementRequired;
	private boolean _bayNameReplacementRequired;
	private boolean _cleaningRequired;
	private boolean _incorrectParkingTimeZone;
	private MaintenanceJob.Stage _stage;
	private List<MaintenanceJobComment> _maintenanceJobComments;
	private String _streetName;
	private static MaintenanceJob _selectedMaintenanceJob;
}
