/*
 * Builds one bay record from a server JSON object: id, bay name, location as a LatLng, parking
 * time zone and the bay's maintenance jobs, each job holding a reference back to this object. If a
 * key is missing or mistyped, the JSONException stops parsing at that key and its stack trace is
 * printed, so that field and every later one stay null. update() swaps in another instance's job
 * list when the ids match. One static slot holds the bay currently selected for other screens to
 * read, and the street name is set afterwards rather than parsed from JSON.
 */
package com.syderia.maintenance.model;

import com.syderia.enforcement.model.JobParkingTimeZone;
import com.syderia.enforcement.model.StreetName;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceFrog
{
	// ----------------------------------------------------------
	public MaintenanceFrog(JSONObject json)
	{
		try
		{
			_id = json.getString("Id");
			_bayName = json.getString("BayName");
			
			JSONObject locationJson = json.getJSONObject("Location");
			_position = new LatLng(locationJson.getDouble("Latitude"), locationJson.getDouble("Longitude"));
			
			_parkingTimeZone = new JobParkingTimeZone(json.getJSONObject("ParkingTimeZone"));
			
			// The list is created before the null check, so when "MaintenanceJobs" is absent or
			// JSON null (isNull is true for both) getMaintenanceJobs returns an empty list rather
			// than null.
			_maintenanceJobs = new ArrayList<MaintenanceJob>();
			if(!json.isNull("MaintenanceJobs"))
			{
				JSONArray reportJsonArray = json.getJSONArray("MaintenanceJobs");
				if(reportJsonArray != null && reportJsonArray.length() > 0)
				{
					// Each job gets this object as its frog, so code holding only a job can reach
					// the bay through getFrog(); a bad element throws out of the loop, keeping the
					// jobs already added.
					for (int i = 0; i < reportJsonArray.length(); i++)
						_maintenanceJobs.add(new MaintenanceJob(this, reportJsonArray.getJSONObject(i)));
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	// --------------------------------------------------------------------------
	// Properties
	public String getId()
	{
		return _id;
	}
	
	public String getBayName()
	{
		return _bayName;
	}
	
	public JobParkingTimeZone getParkingTimeZone()
	{
		return _parkingTimeZone;
	}
	
	public LatLng getPosition()
	{
		return _position;
	}
	
	public List<MaintenanceJob> getMaintenanceJobs()
	{
		return _maintenanceJobs;
	}
	
	public boolean update(MaintenanceFrog updated)
	{
		// Ids match ignoring case ("ab" equals "AB"); a null id on updated gives false.
		if(getId().equalsIgnoreCase(updated.getId()))
		{
			// Clearing and refilling the same list keeps any reference returned by
			// getMaintenanceJobs current; the copied jobs still return updated, not this, from
			// getFrog().
			_maintenanceJobs.clear();
			_maintenanceJobs.addAll(updated.getMaintenanceJobs());
			return true;
		}
		
		return false;
	}
	
	// --------------------------------------------------------------------------
	// Non-Model properties
	public static MaintenanceFrog getCurrentMaintenanceFrog()
	{
		return _selectedMaintenanceFrog;
	}
	
	public static void setCurrentMaintenanceFrog(MaintenanceFrog maintenanceFrog)
	{
		_selectedMaintenanceFrog = maintenanceFrog;
	}
	
	public static void clearCurrentMaintenanceFrog()
	{
		_selectedMaintenanceFrog = null;
	}
	
	public StreetName getStreetName()
	{
		return _streetName;
	}
	
	public void setStreetName(StreetName streetName)
	{
		_streetName = streetName;
	}
	
	// --------------------------------------------------------------------------
	// Members
	private String _id;
	private String _bayName;
	private JobParkingTimeZone _parkingTimeZone;
	private LatLng _position;
	private List<MaintenanceJob> _maintenanceJobs;
	/**
	 * Not set by the constructor; the add-job screen reads it on resume and when saving.
	 */
	private StreetName _streetName;
	/**
	 * A single app-wide selection shared through the static get, set and clear methods.
	 */
	private static MaintenanceFrog _selectedMaintenanceFrog;
}
