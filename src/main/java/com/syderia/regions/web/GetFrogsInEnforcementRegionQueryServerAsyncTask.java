/*
 * Server query task whose response is parsed into a GetFrogsInEnforcementRegionJsonResult, the
 * class passed to the base.
 */
package com.syderia.regions.web;

import com.syderia.model.web.QueryServerAsyncTask;

public class GetFrogsInEnforcementRegionQueryServerAsyncTask extends QueryServerAsyncTask<GetFrogsInEnforcementRegionJsonResult> {

	public GetFrogsInEnforcementRegionQueryServerAsyncTask() {
		super(GetFrogsInEnforcementRegionJsonResult.class);
	}

}
