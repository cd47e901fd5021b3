/*
 * A vehicle brand's id and name read from JSON; a missing key is printed and leaves that field,
 * and any read after it, null.
 */
package com.syderia.enforcement.model;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleBrand {
	private String _id;
	private String _name;

	public VehicleBrand(JSONObject json) {
		try {
			_id = json.getString("Id");
			_name = json.getString("Name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return _id;
	}
	
	public String getName() {
		return _name;
	}
}
