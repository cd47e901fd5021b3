/*
 * Result that turns a response's "VehicleNotices" array into VehicleNotice objects and its
 * "PagingInfo" object into a PagingInfo, after the base parse.
 */
package com.syderia.vehiclenotices.web;

import com.syderia.model.web.JsonResult;
import com.syderia.model.web.PagingInfo;
import com.syderia.vehiclenotices.model.VehicleNotice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetVehicleNoticesJsonResult extends JsonResult<GetVehicleNoticesJsonResult> 
{
	private List<VehicleNotice> _vehicleNotices;
	private PagingInfo _pagingInfo;

	public GetVehicleNoticesJsonResult()
	{
		
	}
	
	@Override
	protected void onParse() 
	{
		super.onParse();
		
		try
		{
			// Created before any JSON is read, so after onParse the list is never null. A missing
			// "VehicleNotices" key makes getJSONArray throw, which leaves it empty and skips
			// paging.
			_vehicleNotices = new ArrayList<VehicleNotice>();
			JSONArray vehicleNotices = getJson().getJSONArray("VehicleNotices");
		
			if (vehicleNotices != null && vehicleNotices.length() > 0)
			{
				for (int i = 0; i < vehicleNotices.length(); i++)
				{
					_vehicleNotices.add(new VehicleNotice(vehicleNotices.getJSONObject(i)));
				}
			}

			// PagingInfo is parsed only when the key holds a non-null value; otherwise
			// getPagingInfo returns whatever it held before.
			if (!getJson().isNull("PagingInfo"))
			{
				_pagingInfo = new PagingInfo(this.getJson().getJSONObject("PagingInfo"));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public List<VehicleNotice> getVehicleNotices()
	{
		return _vehicleNotices;
	}
	
	public PagingInfo getPagingInfo()
	{
		return _pagingInfo;
	}
}
