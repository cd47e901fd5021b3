/*
 * An id/name pair for a vehicle type, built either from a JSON object with "Id" and "Name" or as a
 * placeholder with an empty id; toString yields the name.
 */
package com.syderia.enforcement.model;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleType {
	private String _id;
	private String _name;

	public VehicleType(JSONObject json) {
		try {
			// A missing key is only logged, leaving _name (or both fields) null.
			_id = json.getString("Id");
			_name = json.getString("Name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public VehicleType(String unselectedText) {
		_id = "";
		_name = unselectedText;
	}

	public String getId() {
		return _id;
	}
	
	public String getName() {
		return _name;
	}
	
	@Override
	public String toString() {
		return getName();
	}
}
