/*
 * Parses a frogs-in-region response into Job objects from "Frogs", the permit Region from
 * "Region", and optional paging info.
 */
package com.syderia.regions.web;

import android.util.Log;

import com.syderia.enforcement.model.Job;
import com.syderia.model.web.JsonResult;
import com.syderia.model.web.PagingInfo;
import com.syderia.permits.model.Region;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetFrogsInEnforcementRegionJsonResult extends JsonResult<GetFrogsInEnforcementRegionJsonResult> {
	private static final String TAG = "GetFrogsInEnforcemen...";
	private Region _region;
	private List<Job> _jobs;
	private PagingInfo _pagingInfo;

	@Override
	protected void onParse() {
		super.onParse();

		try {
			// Jobs are read first, so a missing "Frogs" array throws before the region and paging
			// are read, leaving an empty job list and a null region.
			_jobs = new ArrayList<Job>();

			// Jobs
			JSONArray jobsJson = getJson().getJSONArray("Frogs");

			if (jobsJson != null && jobsJson.length() > 0) {
				for (int i = 0; i < jobsJson.length(); i++) {
					_jobs.add(new Job(jobsJson.getJSONObject(i)));
				}
			}

			// Permit Region
			_region = new Region(getJson().getJSONObject("Region"));

			// Paging info is optional, and getPagingInfo returns null when the key is absent.
			if (getJson().has("PagingInfo")) {
				_pagingInfo = new PagingInfo(getJson().getJSONObject("PagingInfo")); // TODO: is this a case where the paging info result is different?
			}
		} catch (JSONException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * @return the _jobs
	 */
	public List<Job> getJobs() {
		return _jobs;
	}

	/**
	 * @return the _region
	 */
	public Region getRegion() {
		return _region;
	}
	
	public PagingInfo getPagingInfo() {
		return _pagingInfo;
	}
}
