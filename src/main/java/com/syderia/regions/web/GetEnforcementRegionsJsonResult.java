/*
 * Parses the "Regions" array of a server response into a list of EnforcementRegion objects, after
 * the base JsonResult parsing has run.
 */
package com.syderia.regions.web;

import com.syderia.model.web.JsonResult;
import com.syderia.regions.model.EnforcementRegion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetEnforcementRegionsJsonResult extends JsonResult<GetEnforcementRegionsJsonResult> {
	private List<EnforcementRegion> _enforcementRegions;

	@Override
	protected void onParse() {
		super.onParse();

		try {
			// The list is created before anything is read, so a missing "Regions" key or a bad
			// element leaves an empty or partial list rather than null; the exception is
			// swallowed.
			_enforcementRegions = new ArrayList<EnforcementRegion>();

			JSONArray enforcementRegionsJson = getJson().getJSONArray("Regions");

			if (enforcementRegionsJson != null && enforcementRegionsJson.length() > 0) {
				for (int i = 0; i < enforcementRegionsJson.length(); i++) {
					_enforcementRegions.add(new EnforcementRegion(enforcementRegionsJson.getJSONObject(i)));
				}
			}
		} catch (JSONException ex) {
		}
	}

	/**
	 * @return the _enforcementRegions
	 */
	public List<EnforcementRegion> getEnforcementRegions() {
		return _enforcementRegions;
	}
}
