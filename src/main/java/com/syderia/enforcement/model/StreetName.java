/*
 * Holds a street name, built from a plain name or from a JSON object with Id, Name and an optional
 * RegionIds array. The region ids read from that array decide whether the name is offered for a
 * given region.
 */
package com.syderia.enforcement.model;

import com.syderia.model.web.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreetName {
	public StreetName(String name) {
		_name = name;
	}
	
	public StreetName(JSONObject apiStreetName) {
		// A JSONException stops parsing at the failing field and is only printed, so later fields
		// keep their defaults. For example, a missing "Name" leaves the name null and the entry
		// unrestricted.
		try {
			this._id = apiStreetName.getString("Id");
			this._name = apiStreetName.getString("Name");
			
			if(!apiStreetName.isNull("RegionIds")) {
				JSONArray restrictedRegionIds = apiStreetName.getJSONArray("RegionIds");
				
				if(restrictedRegionIds.length() > 0) {
					for(int i = 0; i < restrictedRegionIds.length(); i++) {
						this._regionIds.add(JsonResult.fromJsonString(restrictedRegionIds.optString(i)));
					}
				}
			}
			
			// The entry counts as restricted only when at least one id was read, so a null or
			// empty RegionIds array shows the name in every region.
			this._restrictedToRegion = _regionIds.size() > 0;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private String _id;
	public String getId() {
		return _id;
	}
	
	private String _name;
	public String getName() {
		return _name;
	}
	
	private boolean _restrictedToRegion;
	
	private List<String> _regionIds = new ArrayList<String>();
		
	/**
	 * True for an unrestricted name, else a case-insensitive match against the region ids.
	 */
	public boolean getShouldShowStreetName(String regionId) {
		if(!_restrictedToRegion) {
			return true;
		}

		for(String streetNameRegionId : _regionIds) {
			if(regionId.equalsIgnoreCase(streetNameRegionId)) {
				return true;
			}
		}

		return false;
	}
}
