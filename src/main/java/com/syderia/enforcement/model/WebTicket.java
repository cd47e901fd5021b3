/*
 * Builds a ticket record from the web service JSON in one constructor pass and exposes the parsed
 * values through getters. Vehicle, expiry, street, notes, served-method and custom-field values
 * come from the nested ExtendedDetails object, while reference code, dates, zone, region, reasons,
 * location and warning flag come from the top level. Reason ids are resolved through the shared
 * TicketReasonsManager instance into either ticket reasons or job ticket reasons, depending on
 * whether a parking time zone id was parsed.
 */
package com.syderia.enforcement.model;

import com.syderia.model.web.JsonResult;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the returned JSON for issuing a ticket to the webservice.
 *
 */
public class WebTicket {
	private String _referenceCode;
	private String _vehicleRegistrationNumber;
	private String _vehicleTypeId;
	private String _vehicleBrandId;
	private String _vehicleColorId;
	private Date _wofExpiry;
	private Date _registrationExpiry;
	private String _streetName;
	/**
	 * Filled only from ExtendedDetails.CustomFields, so it stays empty when that key is absent or
	 * null; getCustomFields hands out this same list.
	 */
	private ArrayList<CustomField> _customFields = new ArrayList<CustomField>();
	private Date _chalkedOn;
	private String _parkingTimeZoneId;
	/**
	 * At most one of this list and _jobTicketReasons is filled: this one when the parsed parking
	 * time zone id is null, the other otherwise.
	 */
	private List<TicketReason> _ticketReasons = new ArrayList<TicketReason>();
	private List<JobTicketReason> _jobTicketReasons = new ArrayList<JobTicketReason>();
	private String _notes;
	private LatLng _position;
	private Date _issuedOn;
	private FrogDetails _frogDetails;
	private String _regionId;
	private boolean _issuedAsWarning;
	private String _ticketServedMethodId;
	
	/**
	 * Constructor that that uses the JSONObject returned by the web service for issuing a ticket to
	 * populate the details of the WebTicket.
	 * @param webTicket The JSONObject to create the WebTicket from.
	 */
	public WebTicket(JSONObject webTicket) {
		// All parsing shares one try block, so the first JSONException stops it and leaves every
		// later field at its default (null, false or an empty list) with only a printed trace. For
		// example, a missing ExtendedDetails object throws on the next line, so only the reference
		// code is set.
		try {
			_referenceCode = webTicket.getString("ReferenceCode");
			_vehicleRegistrationNumber = JsonResult.fromJsonString(webTicket.getJSONObject("ExtendedDetails").optString("VehicleRegistrationNumber"));
			_vehicleTypeId = JsonResult.fromJsonString(webTicket.getJSONObject("ExtendedDetails").optString("VehicleTypeId"));
			_vehicleBrandId = JsonResult.fromJsonString(webTicket.getJSONObject("ExtendedDetails").optString("VehicleBrandId"));
			_vehicleColorId = JsonResult.fromJsonString(webTicket.getJSONObject("ExtendedDetails").optString("VehicleColorId"));
			_wofExpiry = JsonResult.fromJsonDate(webTicket.getJSONObject("ExtendedDetails").optString("VehicleWarrentOfFitnessExpiry"));
			_registrationExpiry = JsonResult.fromJsonDate(webTicket.getJSONObject("ExtendedDetails").optString("VehicleRegistrationExpiry"));
			_streetName = JsonResult.fromJsonString(webTicket.getJSONObject("ExtendedDetails").optString("StreetNameId"));
			_chalkedOn = JsonResult.fromJsonDate(webTicket.optString("ChalkedOn"));
			_parkingTimeZoneId = JsonResult.fromJsonString(webTicket.optString("ParkingTimeZoneId"));
			_issuedOn = JsonResult.fromJsonDate(webTicket.optString("IssuedOn"));
			// getJSONArray throws when TicketReasons is missing or not an array, which ends
			// parsing before notes, location, custom fields, region, warning flag and served
			// method are read.
			JSONArray ticketReasons = webTicket.getJSONArray("TicketReasons");
			if (ticketReasons != null && ticketReasons.length() > 0)
			{
				// Relies on _parkingTimeZoneId having been parsed above; each entry's Id is looked
				// up with the matching manager method and added as returned.
				if (_parkingTimeZoneId == null) 
				{
					for (int i = 0; i < ticketReasons.length(); i++)	
					{
						_ticketReasons.add(TicketReasonsManager.getCurrentInstance().getTicketReason(ticketReasons.getJSONObject(i).getString("Id")));
					}
				}
				else
				{
					for (int i = 0; i < ticketReasons.length(); i++)	
					{
						_jobTicketReasons.add(TicketReasonsManager.getCurrentInstance().getJobTicketReason(ticketReasons.getJSONObject(i).getString("Id")));
					}
				}
				
			}
			
				
				_notes = JsonResult.fromJsonString(webTicket.getJSONObject("ExtendedDetails").optString("Notes"));
			
			// isNull is true for a missing key and for a JSON null, so Location is optional; when
			// present, both Latitude and Longitude are required or parsing stops here.
			if (!webTicket.isNull("Location")) {
				JSONObject location = webTicket.getJSONObject("Location");
				_position = new LatLng(location.getDouble("Latitude"), location.getDouble("Longitude"));
			}
			
			if (!webTicket.isNull("FrogDetails")) {
				_frogDetails = new FrogDetails(webTicket.getJSONObject("FrogDetails"));
			}
			
			if (webTicket.getJSONObject("ExtendedDetails").isNull("CustomFields") == false) {
				JSONArray customFieldsArray = webTicket.getJSONObject("ExtendedDetails").getJSONArray("CustomFields");
				if (customFieldsArray.length() > 0) {
					for (int i = 0; i < customFieldsArray.length(); i++) {
						_customFields.add(new CustomField(customFieldsArray.getJSONObject(i)));
					}
				}
			}

			_regionId = JsonResult.fromJsonString(webTicket.optString("RegionId"));
			// getBoolean requires IssuedAsWarning to be present and boolean-like; otherwise the
			// served method id read after it stays null.
			_issuedAsWarning = webTicket.getBoolean("IssuedAsWarning");
			_ticketServedMethodId = JsonResult.fromJsonString(webTicket.getJSONObject("ExtendedDetails").optString("ServedMethodId"));
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getReferenceCode() { return _referenceCode; }
	public String getVehicleRegistrationNumber() { return _vehicleRegistrationNumber; }
	public String getVehicleTypeId() { return _vehicleTypeId; }
	public String getVehicleBrandId() { return _vehicleBrandId; }
	public String getVehicleColorId() { return _vehicleColorId; }
	public String getStreetName() { return _streetName; }
	public Date getWofExpiry() { return _wofExpiry; }
	public Date getRegistrationExpiry() { return _registrationExpiry; }
	public ArrayList<CustomField> getCustomFields() { return _customFields; }
	public Date getChalkedOn() { return _chalkedOn; }
	public String getParkingTimeZoneId() { return _parkingTimeZoneId; }
	public List<TicketReason> getTicketReasons() { return _ticketReasons; }
	public List<JobTicketReason> getJobTicketReasons() { return _jobTicketReasons; }
	public String getNotes() { return _notes; }
	public LatLng getPosition() { return _position; }
	public Date getIssuedOn() { return _issuedOn; }
	public FrogDetails getFrogDetails() { return _frogDetails; }
	public String getRegionId() { return _regionId; }
	public boolean getIsWarning() { return _issuedAsWarning; }
	public String getTicketServedMethodId() { return  _ticketServedMethodId; }

	/**
	 * Returns the first custom field, in parsed order, whose name matches ignoring case, or null
	 * when none does; a null fieldName never matches, because equalsIgnoreCase returns false for
	 * null.
	 */
	public CustomField getCustomFieldByName(String fieldName) {
		for (CustomField _customField : _customFields) {
			if (_customField.getName().equalsIgnoreCase(fieldName)) {
				return _customField;
			}
		}
		return null;
	}
}
