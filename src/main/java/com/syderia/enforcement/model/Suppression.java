/*
 * Parses one suppression option from a JSON element. Each field is read with optString and
 * converted through a JsonResult helper, and an exception stops parsing with the rest of the
 * fields left at their defaults. The getters expose the UI flags and a minute count that is
 * clamped by type. getDetailsString turns the suppressedOn and suppressedUntil dates into display
 * text.
 */
package com.syderia.enforcement.model;

import com.syderia.model.web.JsonResult;

import java.util.Date;

import org.json.JSONObject;

public class Suppression {
	public Suppression(JSONObject suppressionElement) {
		try {
			
			_id = JsonResult.fromJsonString(suppressionElement.optString("Id"));
			_suppressionType = SuppressionType.get(JsonResult.fromJsonInteger(suppressionElement.optString("SuppressionType")));
			_suppressionReason = JsonResult.fromJsonString(suppressionElement.optString("Reason"));
			_minutesToSuppress = JsonResult.fromJsonInteger(suppressionElement.optString("MinutesToSuppress"));
			_canCustomizeReason = JsonResult.fromJsonBoolean(suppressionElement.optString("CanEditReason"));
			_canCustomizeMinutesToSuppress = JsonResult.fromJsonBoolean(suppressionElement.optString("CanEditMinutesToSuppress"));
			_canPreApply = JsonResult.fromJsonBoolean(suppressionElement.optString("CanPreApply"));
			_suppressedOn = JsonResult.fromJsonDate(suppressionElement.optString("SuppressedOn"));
			_suppressedUntil = JsonResult.fromJsonDate(suppressionElement.optString("SuppressedUntil"));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private String _id;
	public String getId() {
		return _id;
	}
	
	private String _suppressionReason;
	public String getReason() {
		return _suppressionReason;
	}
	
	private SuppressionType _suppressionType;
	public SuppressionType getSuppressionType() {
		return _suppressionType;
	}
	
	private int _minutesToSuppress;
	public int getMinutesToSuppress() {
		// Negative values and occupation-type suppressions both report 0. For example, a stored -5
		// gives 0, and an occupation type with 30 also gives 0.
		if (_minutesToSuppress < 0 || this._suppressionType == SuppressionType.SuppressionTypeSuppressForOccupation) {
			return 0;
		}
		
		return _minutesToSuppress;
	}
	
	// UI configuration properties
	private boolean _canCustomizeReason;
	public boolean getCanCustomizeReason() {
		return _canCustomizeReason;
	}
	private boolean _canCustomizeMinutesToSuppress;
	public boolean getCanCustomizeMinutesToSuppress() {
		return _canCustomizeMinutesToSuppress;
	}
	private boolean _canPreApply;
	public boolean getCanPreApply() {
		return _canPreApply;
	}
	
	private Date _suppressedOn;
	public Date getSuppressedOn() {
		return _suppressedOn;
	}
	public void setSuppressedOn(Date suppressedOn) {
		_suppressedOn = suppressedOn;
	}
	
	private Date _suppressedUntil;
	public Date getSuppressedUntil() {
		return _suppressedUntil;
	}
	public void setSuppressedUntil(Date suppressedUntil) {
		_suppressedUntil = suppressedUntil;
	}
	
	/**
	 * The "Suppressed on" part is added only when that date is set. Each later part starts with
	 * %n, the platform line separator, so with no start date the text begins with a line break.
	 */
	public String getDetailsString() {
		String descriptionString = "";
		
		if(_suppressedOn != null) {
			descriptionString += String.format("Suppressed on - %s", Constants.getLongTimeFormatOrDefault(_suppressedOn, ""));
		}
		
		// Occupation-type suppressions show fixed text and ignore suppressedUntil.
		if(this._suppressionType == SuppressionType.SuppressionTypeSuppressForOccupation) {
			descriptionString += String.format("%nSuppressed until end of occupation");		
		} else {			
			if(_suppressedUntil != null) {
				Date currentTime = new Date();		
				// Remaining time is measured from now in whole seconds. For example, an end 90 500
				// ms ahead gives 90, and a past end gives a negative count.
				long secondsUntil = (_suppressedUntil.getTime() - currentTime.getTime()) / 1000;
				
				descriptionString += String.format("%nSuppressed until - %s (%s)", Constants.getLongTimeFormatOrDefault(_suppressedUntil, ""), 
					Constants.getShortTimeFormatFromSeconds((int) secondsUntil, true, true));	
			}
		} 
		
		return descriptionString;
	}	
}
