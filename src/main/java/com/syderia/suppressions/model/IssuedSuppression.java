/*
 * Holds a suppression's start and end times, reason and custom fields, built either from a
 * Suppression object or from server JSON. toString renders these as multi-line display text.
 */
package com.syderia.suppressions.model;

import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.CustomField;
import com.syderia.enforcement.model.Suppression;
import com.syderia.model.web.JsonResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IssuedSuppression {
	private Date _suppressedOn;
	private Date _suppressedUntil;
	private List<CustomField> _customFields = new ArrayList<CustomField>();
	private String _reason;

	/**
	 * Copies only the two dates, so the reason stays null, the custom fields stay an empty list,
	 * and toString prints just the two date lines.
	 */
	public IssuedSuppression(Suppression suppression) {
		_suppressedOn = suppression.getSuppressedOn();
		_suppressedUntil = suppression.getSuppressedUntil();
	}

	public IssuedSuppression(JSONObject json) {
		// Any exception is caught, so fields read before a failure keep their values and later
		// ones stay at their defaults.
		try {
			_suppressedOn = JsonResult.fromJsonDate(json.optString("SuppressedOn"));
			_suppressedUntil = JsonResult.fromJsonDate(json.optString("SuppressedUntil"));
			_reason = JsonResult.fromJsonString(json.optString("Reason"));

			// isNull is true for a missing key and for a JSON null alike, so either case skips the
			// custom fields.
			if (!json.isNull("ExtendedDetails")) {
				JSONObject extendedDetailsJson = json.getJSONObject("ExtendedDetails");

				if (!extendedDetailsJson.isNull("CustomFields")) {
					JSONArray customFieldsJson = extendedDetailsJson.getJSONArray("CustomFields");

					if (customFieldsJson.length() > 0) {
						for (int i = 0; i < customFieldsJson.length(); i++) {
							_customFields.add(new CustomField(customFieldsJson.getJSONObject(i)));
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * @return the _suppressedOn
	 */
	public Date getSuppressedOn() {
		return _suppressedOn;
	}

	/**
	 * @return the _suppressedUntil
	 */
	public Date getSuppressedUntil() {
		return _suppressedUntil;
	}

	/**
	 * @return the _customFields
	 */
	public List<CustomField> getCustomFields() {
		return _customFields;
	}

	@Override
	public String toString() {
		String message = String.format("Suppressed On: %s", Constants.getLongTimeFormatOrDefault(_suppressedOn, "N/A"));
		message += String.format("%nSuppressed Until: %s", Constants.getLongTimeFormatOrDefault(_suppressedUntil, "N/A"));
		
		// Each custom field adds a "name: value" line in list order, after the two date lines and
		// before any reason line.
		for (CustomField customField : _customFields) {
			message += String.format("%n%s: %s", customField.getName(), customField.getValue());
		}
		
		// The reason line is added only when non-empty, so a null or "" reason leaves no trailing
		// "Reason:" line.
		if (_reason != null && !_reason.isEmpty()) {
			message += String.format("%nReason: %s", _reason);
		}
		
		return message;
	}
}
