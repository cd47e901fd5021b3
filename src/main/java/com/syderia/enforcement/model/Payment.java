/*
 * Holds one payment record parsed from a service JSON object and formats its fields for display.
 * The constructor reads each key in turn; getters substitute "N/A" for missing text, and toString
 * picks the bay name or the plate according to the current enforcement region's type.
 */
package com.syderia.enforcement.model;

import com.syderia.model.web.JsonResult;
import com.syderia.regions.model.EnforcementRegion;
import com.syderia.regions.model.EnforcementRegionsManager;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment {

	private String _id;
	private Date _madeOn;
	private Date _expiresOn;
	private double _valueInLocalCurrency;
	private String _vehicleRegistrationNumber;
	private String _bayName;
	private boolean _isPlaceholder;
	
	public Payment(JSONObject jsonObject) {
		try {
			_id = JsonResult.fromJsonString(jsonObject.optString("Id"));
			// isNull is true for a missing key as well as for JSON null, so either leaves the date
			// null.
			_madeOn = jsonObject.isNull("MadeOn") ? null : JsonResult.fromJsonDate(jsonObject.optString("MadeOn"));
			_expiresOn = jsonObject.isNull("ExpiresOn") ? null : JsonResult.fromJsonDate(jsonObject.optString("ExpiresOn"));
			// A missing or null value becomes 0; getValueInLocalCurrency formats it through
			// Constants.
			_valueInLocalCurrency = jsonObject.isNull("ValueInLocalCurrency") ? 0 : jsonObject.getDouble("ValueInLocalCurrency");
			_vehicleRegistrationNumber = JsonResult.fromJsonString(jsonObject.optString("VehicleRegistrationNumber"));
			_bayName = JsonResult.fromJsonString(jsonObject.optString("BayName"));
			// getBoolean throws when the key is missing or not a boolean, and the catch then
			// leaves this field false; a throw at an earlier key leaves every later field at its
			// default (null, 0 or false).
			_isPlaceholder = jsonObject.getBoolean("IsPlaceholder");
			
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
		}		
	}
	
	public String getId() {
		return _id;
	}
	
	public Date getMadeOn() {
		return _madeOn;
	}
	
	public Date getExpiresOn() {
		return _expiresOn;
	}
	
	public String getValueInLocalCurrency() {
		return Constants.getCurrencyStringValueOfDefault(_valueInLocalCurrency);
	}
	
	public String getVehicleRegistrationNumber() {
		if (_vehicleRegistrationNumber == null || _vehicleRegistrationNumber.isEmpty()) {
			return "N/A";
		} else {
			return _vehicleRegistrationNumber;
		}
	}

	public String getBayName() {
		if (_bayName == null || _bayName.isEmpty()) {
			return "N/A";
		} else {
			return _bayName;
		}
	}
	
	public boolean getIsPlaceholder() {
		return _isPlaceholder;
	}
	
	@Override
	public String toString() {
		
		if (EnforcementRegionsManager.getCurrentInstance()  != null) {
			EnforcementRegion currentEnforcementRegion = EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion();
			if (currentEnforcementRegion != null) {
				// For a pay-by-bay region the bay name is returned as stored, and for pay-by-plate
				// the plate, so either can be null or empty here.
				if (currentEnforcementRegion.getRegionType() == EnforcementRegion.RegionType.PayByBay) {
					return this._bayName;
				} else 	if (currentEnforcementRegion.getRegionType() == EnforcementRegion.RegionType.PayByPlate) {
					return this._vehicleRegistrationNumber;
				}
			}
		}
		
		// With no region, or another region type, the plate is used, or "N/A" when it is null or
		// empty.
		if (_vehicleRegistrationNumber != null && !_vehicleRegistrationNumber.isEmpty()) {
			return this._vehicleRegistrationNumber;
		} else {
			return "N/A";
		}
	}
}
