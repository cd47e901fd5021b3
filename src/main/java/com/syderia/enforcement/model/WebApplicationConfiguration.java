package com.syderia.enforcement.model;

import com.syderia.model.web.JsonResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApplicationConfiguration {
	public enum TicketFeeAfterDueDateType {
		FlatFee 					("A6B5B970-D8F4-4DFB-A0E2-252600B35F4C", "Flat fee"),
		PercentageOfTicket 			("9EAA6B29-396B-4C6E-8FAA-5294306B4284", "Percentage of Ticket"),
		PercentageOfTicketAndFees 	("638A8F66-ECC6-444D-9066-3A4FB382F99C", "Percentage of Ticket and Fees"),
		PercentageOfBalance 		("16F457AE-60A5-45AB-85FF-DAD47DFBC7B9", "Percentage of Balance");
		
		private String _id;
		private String _description;
		
		TicketFeeAfterDueDateType(String id, String description) {
			_id = id;
			_description = description;
		}
		
		public String getId() {
			return _id;
		}
		
		public String getDescription() {
			return _description;
		}

		/**
		 * Matching is case-insensitive. A null, empty or unrecognised id resolves to FlatFee, so
		 * this never returns null and callers cannot tell an unknown id apart from a real flat-fee
		 * setting.
		 */
		public static TicketFeeAfterDueDateType getItemById(String id) {
			if (id != null && !id.isEmpty()) {
				for (int i = 0; i < TicketFeeAfterDueDateType.values().length; ++i) {
					if (id.equalsIgnoreCase(TicketFeeAfterDueDateType.values()[i].getId())) {
						return TicketFeeAfterDueDateType.values()[i];
					}
				}
				
				return FlatFee;
			} else {
				return FlatFee;
			}
		}
	}
	
	public enum DateFormatType {
		Default ("E8F34127-72F2-46D3-89BF-EC0771439FE4", "Default"),
		US 		("97320DA1-D5A4-4747-84D9-FA97BB832914", "MM/DD/YYYY"),
		NZ 		("B6E6A6B3-6E27-4EB1-AEE0-16A35C22E5AB", "DD/MM/YYYY");
		
		private String _id;
		private String _description;
		
		DateFormatType(String id, String description) {
			_id = id;
			_description = description;
		}
		
		public String getId() {
			return _id;
		}
		
		public String getDescription() {
			return _description;
		}
		
		/**
		 * Case-insensitive lookup; a null, empty or unknown id resolves to Default, so the result
		 * is never null.
		 */
		public static DateFormatType getItemById(String id) {
			if (id != null && !id.isEmpty()) {
				for (int i = 0; i < DateFormatType.values().length; ++i) {
					if (id.equalsIgnoreCase(DateFormatType.values()[i].getId())) {
						return DateFormatType.values()[i];
					}
				}
				
				return Default;
			} else {
				return Default;
			}
		}
	}
	
	/**
	 * The index value mirrors the declaration position (0 to 8); keep both in step when adding or
	 * reordering handlers.
	 */
	public enum PrintHandler {
		//Index, Id, Name
		Syderia       (0            ,"D0FA3D09-A406-407B-B887-21E8C8B051BA"  ,"Syderia"),
		NZTA              (1            ,"BC954064-507C-4E13-8567-CABAB41119F9"  ,"New Zealand Transport Agency"),
		SyderiaFormat2(2  			,"F2C774EA-A621-4EAA-9773-14BABDB5AA43"  ,"Syderia Format 2"),
		SyderiaFormat3(3  			,"881C59C2-D9F2-4BB7-B54B-2EE4A4119AC2"  ,"Syderia Format 3"),
		SyderiaFormat4(4  			,"813BEC3E-093C-4A45-84EB-C9C17E983FE5"  ,"Syderia Format 4"),
		SyderiaFormat5(5  			,"E2CD9F6B-87FB-4380-9318-EB124ACD02A1"  ,"Syderia Format 5"),
		SyderiaFormat6(6  			,"8369C695-17E3-4795-883F-A096E78C4AE0"  ,"Syderia Format 6"),
		SyderiaFormat7(7  			,"AFBCDD6C-C52D-42B2-95DE-58ECE65A003B"  ,"Syderia Format 7"),
		SyderiaFormat8(8  			,"8C78C76B-659B-4D0C-AEFD-2C2E099FB377"  ,"Syderia Format 8");

		private final int _index;
		private final String _id;
		private final String _name;

		PrintHandler(int index, String id, String name) {
			_index = index;
			_id = id;
			_name = name;
		}

		public int getIndex() {
			return _index;
		}

		public String getId() {
			return _id;
		}

		public String getName() {
			return _name;
		}

		/**
		 * Case-insensitive lookup; a null, empty or unknown id resolves to Syderia, the first
		 * handler, so the result is never null.
		 */
		public static PrintHandler getItemById(String id) {
			if (id != null && !id.isEmpty()) {
				for (int i = 0; i < PrintHandler.values().length; ++i) {
					if (id.equalsIgnoreCase(PrintHandler.values()[i].getId())) {
						return PrintHandler.values()[i];
					}
				}

				return Syderia;
			} else {
				return Syderia;
			}
		}
	}

	private String _ticketReferenceCodeFragment;
	private boolean _disableVehicleInformation;
	private boolean _mandateAttachments;
	private boolean _ticketCanHaveMultipleTicketReasons;
	private boolean _ticketHasStreetNameSelection;
	private boolean _ticketHasVehicleColorSelection; 	
	private int _printerPaperLengthInMilliMeters = 0;
	private int _printerPaperTopOffsetInMilliMeters = 0;
	private int _photoWidthInPixels = 0;
	private int _photoHeightInPixels = 0;
	private int _photoQuality = 0;
	private boolean _enableTicketNumberBlock;
	private String _warningMessage;
	private boolean _printerTicketDisplaysPEOLocation;
	private String _currencyCode;
	private double _defaultValueOfTicket;
	private boolean _hasDefaultValueOfTicket;
	private int _defaultMinutesToSuppressWhenTicketed;
	private boolean _hasDefaultMinutesToSuppressWhenTicketed;
	private List<CustomField> _customFields;
	private PrintHandler _printHandler;
	private DateFormatType _dateFormatType;
	private String _defaultVehicleTypeId;	
	private boolean _canOverrideFrogTicketReason;
	private boolean _canAlterHotList;
	private boolean _canIssueWarningTickets;
	private boolean _canGetGeneralJobs;
	private int _licensePlateCharacterLimit;
	private int _maxVideoDurationInMinutes;
	private boolean _permitManagementEnabled;
	private boolean _canIssueGeneralTickets;
	private boolean _canViewGeneralVehicleNotices;
	private boolean _canViewGeneralPermits;
	private boolean _ticketHasWofSelectorEnabled;
	private boolean _ticketHasRegistrationSelectorEnabled;
	private List<String> _peoProfileIds = new ArrayList<String>();
	private int _minLevel;
	private int _maxLevel;
	private String _organizationName;
	private boolean _printerTicketDisplaysDueDate;
	private int _daysUntilPaymentDue;
	private boolean _canApplyPreParkingValidation;
	private TicketFeeAfterDueDateType _ticketFeeAfterDueDateType; 
	private double _ticketFeeAfterDueDateValue;
	private boolean _hasLinkedDevicesModeEnabled;

	/**
	 * Creates an empty web application configuration.
	 */
	public WebApplicationConfiguration() {

	}
	
	/**
	 * Creates a web application configuration from a JSON object.
	 * @param object JSON object.
	 */
	public WebApplicationConfiguration(JSONObject object) {
		// Every getX call here throws JSONException when its key is missing or of the wrong type,
		// which jumps straight to the catch below; all fields after the failing key then keep
		// their Java defaults (false, 0, null), so the order of these reads decides which settings
		// survive a malformed payload.
		try {
			this._ticketReferenceCodeFragment = object.getString("TicketReferenceCodeFragment");
			this._disableVehicleInformation = object.getBoolean("DisableVehicleInformation");
			this._mandateAttachments = object.getBoolean("MandateAttachments");
			this._ticketCanHaveMultipleTicketReasons = object.getBoolean("TicketCanHaveMultipleTicketReasons");
			this._ticketHasStreetNameSelection = object.getBoolean("TicketHasStreetNameSelection");
			this._ticketHasVehicleColorSelection = object.getBoolean("TicketHasVehicleColorSelection");
			this._printerPaperLengthInMilliMeters = object.getInt("PrinterPaperLengthInMilliMeters");
			this._printerPaperTopOffsetInMilliMeters = object.getInt("PrinterPaperTopOffsetInMilliMeters");
			_photoWidthInPixels = object.getInt("PhotoWidthInPixels");
			// Width is capped at 1224 and height at 1632; larger configured values are reduced to
			// these limits, while smaller ones pass through unchanged.
			if (_photoWidthInPixels > 1224) _photoWidthInPixels = 1224; //Max width to upload.
			_photoHeightInPixels = object.getInt("PhotoHeightInPixels");
			if (_photoHeightInPixels > 1632) _photoHeightInPixels = 1632; //Max height to upload.
			_photoQuality = object.getInt("PhotoQuality");
			this._enableTicketNumberBlock = object.getBoolean("EnableTicketNumberBlock");
			this._warningMessage = JsonResult.fromJsonString(object.optString("WarningMessage"));
			this._printerTicketDisplaysPEOLocation = object.getBoolean("PrinterTicketDisplaysPEOLocation");
			this._currencyCode = JsonResult.fromJsonString(object.optString("CurrencyCode"));
			// The has-flag lets callers tell an explicit value of 0 apart from a missing value,
			// since both leave the double at 0.
			if (!object.isNull("DefaultValueOfTicket")) {
				this._defaultValueOfTicket = object.getDouble("DefaultValueOfTicket");
				_hasDefaultValueOfTicket = true;
			}
			if (!object.isNull("DefaultMinutesToSuppressWhenTicketed")) {
				this._defaultMinutesToSuppressWhenTicketed = object.getInt("DefaultMinutesToSuppressWhenTicketed");
				_hasDefaultMinutesToSuppressWhenTicketed = true;
			}
			// Always replaced with a fresh list, so custom-field lookups on an object built here
			// see an empty list instead of null when the key is missing.
			this._customFields = new ArrayList<CustomField>();
			if (object.has("CustomFields")) {
				JSONArray customFieldList = object.getJSONArray("CustomFields");
				if (customFieldList != null && customFieldList.length() > 0) {
					for (int i = 0; i < customFieldList.length(); ++i) {
						_customFields.add(new CustomField(customFieldList.getJSONObject(i)));
					}
				}
			}
			this._printHandler = PrintHandler.getItemById(JsonResult.fromJsonString(object.optString("PrintHandlerId")));
			this._dateFormatType = DateFormatType.getItemById(JsonResult.fromJsonString(object.optString("DateFormatId")));
			this._defaultVehicleTypeId = JsonResult.fromJsonString(object.optString("DefaultVehicleTypeId"));
			// Missing or null leaves this flag false, the field default, in contrast to the
			// default-true flags further down.
			if (!object.isNull("CanOverrideFrogTicketReason")){
				this._canOverrideFrogTicketReason = object.getBoolean("CanOverrideFrogTicketReason");
			}
			if (!object.isNull("CanAlterHotList")){
				this._canAlterHotList = object.getBoolean("CanAlterHotList");
			}
			// This constructor also has side effects outside the object: it creates the shared
			// TicketServedMethodsManager if none exists and, further down, writes to the current
			// user's authorization result. Building a configuration therefore changes global
			// state, and User.getCurrentUser() must already be set by then.
			if (TicketServedMethodsManager.getCurrentInstance() == null) {
			TicketServedMethodsManager.setCurrentInstance(new TicketServedMethodsManager());
			}
			// The served-methods list is replaced only when the key is present and non-null;
			// otherwise any list already held by the shared manager is kept unchanged.
			if (!object.isNull("TicketServedMethods")){
				TicketServedMethodsManager.getCurrentInstance().setTicketServedMethods(object.getJSONArray("TicketServedMethods"));
			}
			if (!object.isNull("CanIssueWarningTickets")){
				this._canIssueWarningTickets = object.getBoolean("CanIssueWarningTickets");
			}
			// Unlike the other optional permission flags, a missing or null value here enables the
			// feature. The same default-true rule applies to permit management, general tickets,
			// vehicle notices and general permits below.
			if (object.isNull("CanGetGeneralJobs")) {
				this._canGetGeneralJobs = true;
			} else {
				this._canGetGeneralJobs = object.getBoolean("CanGetGeneralJobs");
			}
			// A missing, null or below-1 limit falls back to 12 characters; for example a value of
			// 0 yields 12, and a value of 8 is kept as 8.
			if (!object.isNull("LicensePlateCharacterLimit") && object.getInt("LicensePlateCharacterLimit") >= 1) {
				this._licensePlateCharacterLimit = object.getInt("LicensePlateCharacterLimit");
			} else {
				this._licensePlateCharacterLimit = 12;
			}
			this._maxVideoDurationInMinutes = JsonResult.fromJsonInteger(object.optString("MaxVideoDurationInMinutes"));
			this._permitManagementEnabled = object.isNull("PermitManagementEnabled") ? true : JsonResult.fromJsonBoolean(object.optString("PermitManagementEnabled"));
			if (object.isNull("CanIssueGeneralTickets")) {
				this._canIssueGeneralTickets = true;
			} else {
				this._canIssueGeneralTickets = object.getBoolean("CanIssueGeneralTickets");
			}
			if (object.isNull("CanViewGeneralVehicleNotices")) {
				this._canViewGeneralVehicleNotices = true;
			} else {
				this._canViewGeneralVehicleNotices = object.getBoolean("CanViewGeneralVehicleNotices");
			}
			if (object.isNull("CanViewGeneralPermits")) {
				this._canViewGeneralPermits = true;
			} else {
				this._canViewGeneralPermits = object.getBoolean("CanViewGeneralPermits");
			}
			// When the key is absent the list created at field initialisation stays in use, so
			// getPEOProfileIds never returns null for an object built here.
			if (!object.isNull("ParkingEnforcementOfficerProfileIds")) {
				_peoProfileIds = new ArrayList<String>();
				JSONArray profileIdList = object.getJSONArray("ParkingEnforcementOfficerProfileIds");
				if (profileIdList != null && profileIdList.length() > 0) {
					for (int i = 0; i < profileIdList.length(); ++i) {
						_peoProfileIds.add(profileIdList.getString(i));
					}
				}
			}
			// A specific WOF key takes priority; when it is absent or null, the combined
			// WOF-and-registration key supplies the value. The registration selector below follows
			// the same fallback, so one combined key can set both selectors at once.
			if (!object.isNull("TicketHasWofSelectorEnabled")) {
				this._ticketHasWofSelectorEnabled = object.getBoolean("TicketHasWofSelectorEnabled");
			} else {
				this._ticketHasWofSelectorEnabled = JsonResult.fromJsonBoolean(object.optString("TicketHasWofAndRegistrationSelectorsEnabled"));
			}
			if (!object.isNull("TicketHasRegistrationSelectorEnabled")) {
				this._ticketHasRegistrationSelectorEnabled = object.getBoolean("TicketHasRegistrationSelectorEnabled");
			} else {
				this._ticketHasRegistrationSelectorEnabled = JsonResult.fromJsonBoolean(object.optString("TicketHasWofAndRegistrationSelectorsEnabled"));
			}
			// Runs late in the sequence, so an exception thrown by any earlier required key skips
			// this update and leaves the previous user's flag in place.
			User.getCurrentUser().getAuthorizationResult().setUsesRestrictedPEOApplication(JsonResult.fromJsonBoolean(object.optString("UsesRestrictedPEOApplication")));
			this._minLevel = JsonResult.fromJsonInteger(object.optString("MinLevel"));
			this._maxLevel = JsonResult.fromJsonInteger(object.optString("MaxLevel"));
			_organizationName = JsonResult.fromJsonString(object.optString("OrganizationName"));
			_printerTicketDisplaysDueDate = JsonResult.fromJsonBoolean(object.optString("PrinterTicketDisplaysDueDate"));
			// The days-until-due value is read only when the due date is printed; otherwise it
			// stays 0, although a custom field can still supply it in getDaysUntilPaymentDue.
			if (_printerTicketDisplaysDueDate) {
				_daysUntilPaymentDue = JsonResult.fromJsonInteger(object.optString("DaysUntilPaymentDue"));
			}
			_canApplyPreParkingValidation = JsonResult.fromJsonBoolean(object.optString("CanApplyPreParkingValidation"));
			_ticketFeeAfterDueDateType = TicketFeeAfterDueDateType.getItemById(JsonResult.fromJsonString(object.optString("TicketFeeAfterDueDateTypeId")));
			_ticketFeeAfterDueDateValue = JsonResult.fromJsonDouble(object.optString("TicketFeeAfterDueDateValue"));
			_hasLinkedDevicesModeEnabled = JsonResult.fromJsonBoolean(object.optString("HasLinkedDevicesModeEnabled"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets the ticket reference code fragment.
	 * @return Ticket reference code fragment.
	 */
	public String getTicketReferenceCodeFragment() {
		// Never returns null; a missing fragment is reported as an empty string.
		return (_ticketReferenceCodeFragment == null) ? "" : _ticketReferenceCodeFragment;
	}
	
	/**
	 * Gets whether or not we disable vehicle information for this customer.
	 * @return True if we disable vehicle information; otherwise, false.
	 */
	public boolean getDisableVehicleInformation() {
		return _disableVehicleInformation;
	}
	
	/**
	 * Gets whether or not the customer mandates the use of attachments when issuing tickets.
	 * @return True if the customer mandates the use of attachments when issuing tickets; otherwise, false.
	 */
	public boolean getMandateAttachments() {
		return _mandateAttachments;
	}
	
	/**
	 * Gets whether or not tickets can have multiple reasons when issued.
	 * @return True, if tickets can have multiple reasons when issued; otherwise false.
	 */
	public boolean getTicketCanHaveMultipleTicketReasons() {
		return _ticketCanHaveMultipleTicketReasons;
	}
	
	/**
	 * Gets whether or not tickets can have a street name selection when issued.
	 * @return True if tickets can have a street name selection when issued; otherwise, false.
	 */
	public boolean getTicketHasStreetNameSelection() {
		return _ticketHasStreetNameSelection;
	}
	
	/**
	 * Gets whether or not tickets can have a vehicle color selection when issued.
	 * @return True if tickets can have a vehicle color selection when issued; otherwise, false.
	 */
	public boolean getTicketHasVehicleColorSelection() {
		return _ticketHasVehicleColorSelection;
	}
	
	
	/**
	 * Gets how many milli meters the printer paper length should cut.
	 * @return How many milli meters the printer paper length should cut.
	 */
	public int getPrinterPaperLengthInMilliMeters() {
		return _printerPaperLengthInMilliMeters;
	}
	
	/**
	 * Gets the printer top offset in milli meters.
	 * @return The printer top offset in milli meters.
	 */
	public int getPrinterPaperTopOffsetInMilliMeters() {
		return this._printerPaperTopOffsetInMilliMeters;
	}
	
	/**
	 * Gets the photo width in pixels..
	 * @return The photo width in pixels.
	 */
	public int getPhotoWidthInPixels() {
		return _photoWidthInPixels;
	}
	
	/**
	 * Gets the photo height in pixels..
	 * @return The photo height in pixels.
	 */
	public int getPhotoHeightInPixels() {
		return _photoHeightInPixels;
	}
	
	/**
	 * Gets the photo quality.
	 * @return The photo quality.
	 */
	public int getPhotoQuality() {
		return _photoQuality;
	}
	
	/**
	 * Gets whether or not we use ticket block numbers for this customer.
	 * @return True if we use ticket block numbers for this customer; otherwise, false.
	 */
	public boolean getTicketUsesTicketBlockNumber() {
		return _enableTicketNumberBlock;
	}
	
	public String getWarningMessage() {
		// Falls back to "Warning" only when the stored message is null.
		return _warningMessage != null ? _warningMessage : "Warning";
	}
	
	/**
	 * Gets all custom fields.
	 * @return All custom fields.
	 */
	public List<CustomField> getCustomFields() {
		// Returns the internal list itself, so changes made by a caller affect this configuration.
		// It is null on an object made with the empty constructor.
		return _customFields;
	}
	
	
	/**
	 * Gets the defined custom fields for the specified custom field type.
	 * @param customFieldType Custom field type.
	 * @return Defined custom fields for the defined custom field type.
	 */
	public List<CustomField> getCustomFieldsOfType(CustomField.CustomFieldType customFieldType) {
		List<CustomField> customFields = new ArrayList<CustomField>();
		// Returns a new list each call, empty when there are no fields, so callers may modify it
		// without touching the stored fields.
		if (_customFields == null || _customFields.isEmpty()) return customFields;
		for (CustomField customField : _customFields) {
			if (customField.getCustomFieldType() == customFieldType) customFields.add(customField);
		}
		return customFields;
	}
	
	
	/**
	 * Gets whether or not the printer ticket displays the PEO location.
	 * @return True if the printer ticket displays the PEO location; otherwise, false.
	 */
	public boolean getPrinterTicketDisplaysPEOLocation() {
		return _printerTicketDisplaysPEOLocation;
	}
	
	/**
	 * Gets the default value of a ticket as a string that we can format for use in user interfaces.
	 * @return The default value of a ticket as a string that we can format for use in user interfaces.
	 */
	public String getDefaultValueOfTicketString() {
		// The currency code is placed directly before the amount with two decimals, for example
		// "AUD" and 12.5 give "AUD12.50". When no code was loaded, the amount is prefixed with
		// "NZ$" instead.
		if (_currencyCode != null) {
			return String.format("%s%.2f", _currencyCode, _defaultValueOfTicket);
		} else {
			return String.format("NZ$%.2f", _defaultValueOfTicket);
		}
	}
	
	/**
	 * Gets the default value of a ticket.
	 * @return The default value of a ticket.
	 */
	public double getDefaultValueOfTicket() {
		return _defaultValueOfTicket;
	}
	
	/**
	 * Gets the minutes the parking session should be suppressed when ticketed.
	 * @return The minutes the parking session should be suppressed when ticketed.
	 */
	public int getDefaultMinutesToSuppressWhenTicketed() {
		return _defaultMinutesToSuppressWhenTicketed;
	}
	
	/**
	 * Gets whether or not this customer has a default value of ticket.
	 * @return True, if this customer has a default value of ticket; otherwise, false.
	 */
	public boolean hasDefaultValueOfTicket() {
		return _hasDefaultValueOfTicket;
	}
	
	
	/**
	 * Gets whether or not this customer has a default minutes to suppress when ticketed.
	 * @return True, if this customer has a default minutes to suppress when ticketed; otherwise, false.
	 */
	public boolean hasDefaultMinutesToSuppressWhenTicketed() {
		return _hasDefaultMinutesToSuppressWhenTicketed;
	}
	
	
	/**
	 * Gets the currency code for this customer.
	 * @return Currency code for this customer.
	 */
	public String getCurrencyCode() {
		return _currencyCode;
	}
	
	/**
	 * Gets the print handler.
	 * @return The print handler.
	 */
	public PrintHandler getPrintHandler() {
		return _printHandler;
	}
	
	/**
	 * Gets the date format type.
	 * @return The date format type.
	 */
	public DateFormatType getDateFormatType() {
		return _dateFormatType;
	}
	
	/**
	 * Gets the default vehicle type id.
	 * @return The default vehicle type id.
	 */
	public String getDefaultVehicleTypeId() {
		return _defaultVehicleTypeId;
	}
	
	/**
	 * Gets whether or not we can override the frog ticket reason.
	 * @return Whether or not we can override the frog ticket reason.
	 */
	public boolean getCanOverrideFrogTicketReason() {
		return _canOverrideFrogTicketReason;
	}
	
	/**
	 * Gets whether or not we can alter the hot list for this customer.
	 * @return Whether or not we can alter the hot list for this customer.
	 */
	public boolean getCanAlterHotList() {
		return _canAlterHotList;
	}
	
	/**
	 * Gets whether or not we can issue warning tickets for this customer.
	 * @return Whether or not we can issue warning tickets for this customer.
	 */
	public boolean getCanIssueWarningTickets() {
		return _canIssueWarningTickets;
	}
	
	/**
	 * Gets whether or not we can issue general tickets for this customer.
	 * @return Whether or not we can issue general tickets for this customer.
	 */
	public boolean getCanIssueGeneralTickets() {
		return _canIssueGeneralTickets;
	}
	
	/**
	 * Gets whether or not we can view general vehicle notices for this user.
	 * @return Whether or not we can view general vehicle notices for this user.
	 */
	public boolean getCanViewGeneralVehicleNotices() {
		return _canViewGeneralVehicleNotices;
	}
	
	/**
	 * Gets whether or not we can view general permits for this user.
	 * @return Whether or not we can view general permits for this user.
	 */
	public boolean getCanViewGeneralPermits() {
		return _canViewGeneralPermits;
	}
	
	/**
	 * Gets whether or not we can get general jobs for this customer.
	 * @return Whether or not we can get general jobs for this customer.
	 */
	public boolean getCanGetGeneralJobs() {
		return _canGetGeneralJobs;
	}
	
	/**
	 * Gets the license plate character limit for this customer.
	 * @return The license plate character limit for this customer.
	 */
	public int getLicensePlateCharacterLimit() {
		return _licensePlateCharacterLimit;
	}
	
	
	/**
	 * Gets the maximim video duration in minutes.
	 * @return The maximim video duration in minutes.
	 */
	public int getMaxVideoDurationInMinutes() {
		// Values below 1, including a missing value read as 0, are reported as 1 minute.
		if (_maxVideoDurationInMinutes < 1) {
			return 1;
		} else {
			return _maxVideoDurationInMinutes;
		}
	}
	
	/**
	 * Gets whether or not permit management is enabled for this customer.
	 * @return True if permit management is enabled for this customer; otherwise, false.
	 */
	public boolean getPermitManagementEnabled() {
		return _permitManagementEnabled;
	}
	
	/**
	 * Gets whether or not ticket has a Wof Expiry Date selector enabled for this customer.
	 * @return True if ticket has a Wof Expiry Date is enabled for this customer; otherwise, false.
	 */
	public boolean getTicketHasWofSelectorEnabled() {
		return _ticketHasWofSelectorEnabled;
	}
	
	/**
	 * Gets whether or not ticket has a Registration Expiry Date selector enabled is enabled for this customer.
	 * @return True if ticket has a Registration Expiry Date selector enabled is enabled for this customer; otherwise, false.
	 */
	public boolean getTicketHasRegistrationSelectorEnabled() {
		return _ticketHasRegistrationSelectorEnabled;
	}
	
	/**
	 * Gets the custom field by the specified name.
	 * @param name Custom field name.
	 * @return CustomField identified by the specified name; otherwise, null.
	 */
	public CustomField getCustomFieldByName(String name) {
		// Throws NullPointerException on an object made with the empty constructor, where the list
		// was never created. It also throws if any field has a null name.
		for (CustomField customField : _customFields) {
			if (customField.getName().equalsIgnoreCase(name)) return customField;
		}
		
		return null;
	}
	
	/**
	 * Gets parking enforcement officer profile ids.
	 * @return Parking enforcement officer profile ids.
	 */
	public List<String> getPEOProfileIds() {
		return _peoProfileIds;
	}
	
	/**
	 * Gets the min level.
	 * @return The min level.
	 */
	public int getMinLevel() {
		return _minLevel;
	}
	
	/**
	 * Gets the max level.
	 * @return The max level.
	 */
	public int getMaxLevel() {
		return _maxLevel;
	}
	
	/**
	 * Gets the organization name.
	 * @return The organization name.
	 */
	public String getOrganizationName() {
		return _organizationName;
	}
	
	/**
	 * Gets whether or not multiple levels are applicable; otherwise, just 1 level.
	 * @return True if multiple levels are applicable; otherwise, false.
	 */
	public boolean hasMultipleLevels() {
		// True whenever the two bounds differ, with no check that min is below max.
		return !(_minLevel == _maxLevel);
	}
	
	/**
	 * Gets the default level.
	 * @return The default level.
	 */
	public int getDefaultLevel() {
		// Picks level 0 when the range spans it, otherwise the bound nearest zero. For example,
		// -2..3 gives 0, -5..-1 gives -1 and 2..6 gives 2.
		if (_minLevel == _maxLevel) return _minLevel;
		if (_minLevel <= 0 && _maxLevel >= 0) return 0;
		if (_maxLevel < 0) return _maxLevel;
		return _minLevel;
	}
	
	
	/**
	 * Gets whether or not the printer ticket will display the due date.
	 * @return True if the printer ticket will display the due date; otherwise, false.
	 */
	public boolean getPrinterTicketDisplaysDueDate() {
		return _printerTicketDisplaysDueDate;
	}
	
	/**
	 * Gets the number of days until payment is due for all tickets.
	 * @return Number of days until payment is due for all tickets.
	 */
	public int getDaysUntilPaymentDue() {
		// A custom field named "#days_until_payment_due" (compared case-insensitively) overrides
		// the configured value. If its value does not parse as an integer, the search moves on to
		// later fields and finally falls back to the configured days.
		if (!(_customFields == null || _customFields.isEmpty())) {
			for (CustomField customField : _customFields) {
				if (customField.getName().equalsIgnoreCase("#days_until_payment_due")) {
					try {
						return Integer.parseInt(customField.getValue());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return _daysUntilPaymentDue;
	}
	
	/**
	 * Gets the computed due date.
	 * @return The computed due date.
	 */
	public Date getDueDate() {
		// Adds the due days to the device's current local date and time, so the result keeps the
		// current time of day; 0 days gives now, and a negative value gives a past date.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.add(Calendar.DATE, getDaysUntilPaymentDue());
		return calendar.getTime();
	}
	
	/**
	 * Gets whether or not we can apply pre parking validation for this customer.
	 * @return Whether or not we can apply pre parking validation for this customer.
	 */
	public boolean getCanApplyPreParkingValidation() {
		return _canApplyPreParkingValidation;
	}
	
	/**
	 * Gets the ticket fee after due date type.
	 * @return The ticket fee after due date type.
	 */
	public TicketFeeAfterDueDateType getTicketFeeAfterDueDateType() {
		return _ticketFeeAfterDueDateType;
	}
	
	
	/**
	 * Gets the ticket fee after due date value.
	 * @return The ticket fee after due date value.
	 */
	public double getTicketFeeAfterDueDateValue() {
		return _ticketFeeAfterDueDateValue;
	}
	
	/**
	 * Gets whether or not linked devices mode is enabled for this customer.
	 * @return Whether or not linked devices mode is enabled for this customer.
	 */
	public boolean getHasLinkedDevicesModeEnabled() {
		return _hasLinkedDevicesModeEnabled;
	}
}
