/*
 * Describes a parking time zone parsed from JSON: id, name, payment requirement, maximum
 * occupation, day and start/end minutes, plus a display code. Sorting uses compareTo on the name.
 */
package com.syderia.enforcement.model;

import com.syderia.model.web.JsonResult;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketParkingTimeZone implements Comparable<TicketParkingTimeZone> {
	/**
	 * Leaves every field except the name at its default: null, false or 0.
	 */
	public TicketParkingTimeZone(String name) {
		this._name = name;
	}
	
	public TicketParkingTimeZone(JSONObject ticketParkingTimeZonesElement) {
		// The fields are read in order with strict getters. A missing or mistyped field throws,
		// and the exception is swallowed silently. For example, no "DayOfWeek" leaves the day,
		// start and end at 0 and the display code null.
		try {
			this._id = ticketParkingTimeZonesElement.getString("Id");
			this._name = ticketParkingTimeZonesElement.getString("Name");
			this._requiresPayment = ticketParkingTimeZonesElement.getBoolean("RequiresPayment");
			this._maximumOccupationTimeInMinutes = ticketParkingTimeZonesElement.getInt("MaximumOccupationTimeInMinutes");
			this._dayOfWeek = ticketParkingTimeZonesElement.getInt("DayOfWeek");
			this._startTimeInMinutes = ticketParkingTimeZonesElement.getInt("StartTimeInMinutes");
			this._endTimeInMinutes = ticketParkingTimeZonesElement.getInt("EndTimeInMinutes");
			// Read with optString, so an absent key does not throw here.
			this._enforcementApplicationDisplayCode = JsonResult.fromJsonString(ticketParkingTimeZonesElement.optString("EnforcementApplicationDisplayCode"));
			
		} catch (JSONException ex) {}
								
	}
	
	private String _id;
	public String getId() {
		return _id;
	}
	
	private String _name;
	public String getName() {
		return _name;
	}
	
	private boolean _requiresPayment;
	public boolean getRequiresPayment() {
		return this._requiresPayment;
	}
	
	private int _maximumOccupationTimeInMinutes;		
	public int getMaximumOccupationTimeInMinutes() {
		return this._maximumOccupationTimeInMinutes;
	}
	
	private int _dayOfWeek;	
	public int getDayOfWeek() {
		return this._dayOfWeek;
	}

	private int _startTimeInMinutes;
	public int getStartTimeInMinutes() {
		return this._startTimeInMinutes;
	}

	private int _endTimeInMinutes;
	public int getEndTimeInMinutes() {
		return this._endTimeInMinutes;
	}
        
       	private String _enforcementApplicationDisplayCode;	
	public String  getEnforcementApplicationDisplayCode() {
		return this._enforcementApplicationDisplayCode;
	}
	
	@Override
	public String toString() {
		return _name;
	}

	/**
	 * Case-sensitive String ordering by name, so "Zone A" sorts before "Zone b".
	 */
	@Override
	public int compareTo(TicketParkingTimeZone ticketParkingTimeZone) {
		return this.getName().compareTo(ticketParkingTimeZone.getName());
	}
}
