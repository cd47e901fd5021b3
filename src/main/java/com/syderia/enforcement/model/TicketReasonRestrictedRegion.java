/*
 * One region entry of a ticket reason: a region id and an optional local-currency value, with a
 * flag telling whether that value was given.
 */
package com.syderia.enforcement.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketReasonRestrictedRegion {
	public TicketReasonRestrictedRegion(JSONObject ticketReasonRestrictedRegionElement) {
		try {			
			_regionId = ticketReasonRestrictedRegionElement.getString("RegionId");
			
			// A null or missing value clears the flag and leaves the value at 0.0.
			// TicketReason.getValue then falls back to its base value.
			if(!ticketReasonRestrictedRegionElement.isNull("ValueInLocalCurrency")) {
				this._valueInLocalCurrency = ticketReasonRestrictedRegionElement.getDouble("ValueInLocalCurrency");
				this._hasValueInLocalCurrency = true;
			} else {
				this._hasValueInLocalCurrency = false;
			}
			
			
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
	}
	
	private String _regionId;
	public String getRegionId() {
		return _regionId;
	}

	private double _valueInLocalCurrency;
	public double getValueInLocalCurrency() { 
		return this._valueInLocalCurrency;
	}
	
	private boolean _hasValueInLocalCurrency;
	public boolean getHasValueInLocalCurrency() { 
		return this._hasValueInLocalCurrency;
	}
}
