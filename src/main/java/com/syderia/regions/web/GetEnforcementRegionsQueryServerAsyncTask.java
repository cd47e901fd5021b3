/*
 * Server query task whose response is parsed into a GetEnforcementRegionsJsonResult, the class
 * passed to the base.
 */
package com.syderia.regions.web;

import com.syderia.model.web.QueryServerAsyncTask;

public class GetEnforcementRegionsQueryServerAsyncTask extends QueryServerAsyncTask<GetEnforcementRegionsJsonResult> {

	public GetEnforcementRegionsQueryServerAsyncTask() {
		super(GetEnforcementRegionsJsonResult.class);
	}

}
