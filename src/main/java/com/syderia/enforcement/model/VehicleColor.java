package com.syderia.enforcement.model;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleColor {
	private String _id;
	private String _name;

	/**
	 * A missing Id or Name leaves that field null, and any field read after it null too.
	 */
	public VehicleColor(JSONObject json) {
		try {
			_id = json.getString("Id");
			_name = json.getString("Name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Placeholder entry whose id is empty, so the colour spinner starts on it and the required
	 * colour check refuses it.
	 */
	public VehicleColor(String unselectedText) {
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
		// This returns the name so that adapters which display toString show it.
		return getName();
	}
}
