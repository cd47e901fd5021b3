package com.syderia.enforcement.model;

import com.syderia.model.web.JsonResult;

import java.util.Date;

import org.json.JSONObject;

/**
 * Details of the frog (bay sensor) a ticket was issued against, as returned with the ticket.
 */
public class FrogDetails {
	private String _bayName;
	private Date _occupiedOn;

	/**
	 * optString gives an empty string for a missing key, so nothing here throws a JSONException.
	 */
	public FrogDetails(JSONObject json) {
		_bayName = JsonResult.fromJsonString(json.optString("BayName"));
		_occupiedOn = JsonResult.fromJsonDate(json.optString("OccupiedOn"));
	}

	public String getBayName() {
		return _bayName;
	}

	public Date getOccupiedOn() {
		return _occupiedOn;
	}
}
