/*
 * A ticket reason parsed from JSON: id, code, optional display code, name, base value, order, a
 * default-option flag and per-region entries. shouldShowTicketReason and getValue both read the
 * region entries. Default options appear everywhere and take a region's own value when one is
 * given. Other reasons appear, and are priced, only in the regions they list. toString prefers the
 * display code and falls back to the code and name.
 */
package com.syderia.enforcement.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketReason {
	/**
	 * Has no display code, an order of 0, no default flag and no regions, so it is shown in no
	 * region and getValue returns 0.
	 */
	public TicketReason(String id, String code, String name, double value) {
		this._id = id;
		this._code = code;
		this._name = name;
		this._value = value;
	}
	
	public TicketReason(JSONObject ticketReasonTypesElement) {
		try {
			this._id = ticketReasonTypesElement.getString("Id");
			this._code = ticketReasonTypesElement.getString("Code");
			
			// DisplayCode is optional and checked with has. The nullable fields below use isNull,
			// so a JSON null leaves the default.
			if(ticketReasonTypesElement.has("DisplayCode")) {
				this._displayCode = ticketReasonTypesElement.getString("DisplayCode");
			}
			
			this._name = ticketReasonTypesElement.getString("Name");
			this._value = ticketReasonTypesElement.getDouble("ValueInLocalCurrency");
			this._order = ticketReasonTypesElement.getInt("Order");
			
			if(!ticketReasonTypesElement.isNull("IncludeAsDefaultOption")) {
				this._includeAsDefaultOption = ticketReasonTypesElement.getBoolean("IncludeAsDefaultOption");
			}
			
			if(!ticketReasonTypesElement.isNull("RestrictedToRegions")) {
				JSONArray restrictedReasonTypeRegionElements = ticketReasonTypesElement.getJSONArray("RestrictedToRegions");					
				
				if(restrictedReasonTypeRegionElements != null && restrictedReasonTypeRegionElements.length() > 0) {
					for(int j = 0; j < restrictedReasonTypeRegionElements.length(); j++) {
						TicketReasonRestrictedRegion restrictedRegion = 
								new TicketReasonRestrictedRegion(restrictedReasonTypeRegionElements.getJSONObject(j));
						
						this._restrictedRegions.add(restrictedRegion);
					}
				}
			}
			
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
	}
	
	private List<TicketReasonRestrictedRegion> _restrictedRegions = new ArrayList<TicketReasonRestrictedRegion>();
	
	private String _id;
	public String getId() {
		return this._id;
	}
	
	private String _code;
	public String getCode() {
		return this._code;
	}
	
	private String _displayCode;
	public String getDisplayCode() {
		return this._displayCode;
	}
	
	private String _name;
	public String getName() {
		return this._name;
	}
	
	private double _value;
	/**
	 * The first region entry whose id matches case-insensitively is used. For a default option:
	 * listed with a value 50 gives 50; listed without a value, or not listed, gives the base
	 * value. For other reasons: listed with a value gives that value, listed without one gives the
	 * base value, and unlisted gives 0.
	 */
	public double getValue(String enforcementRegionId) {
		if(_includeAsDefaultOption) {
			TicketReasonRestrictedRegion ticketReasonRestrictedRegion = null;
			
			for(TicketReasonRestrictedRegion restrictedRegion : this._restrictedRegions) {
				if(restrictedRegion.getRegionId().equalsIgnoreCase(enforcementRegionId)) {
					ticketReasonRestrictedRegion = restrictedRegion;
					break;
				}
			}
			
			if(ticketReasonRestrictedRegion != null && ticketReasonRestrictedRegion.getHasValueInLocalCurrency()) {
				return ticketReasonRestrictedRegion.getValueInLocalCurrency();
			} else {
				return _value;
			}
		} else {
			for(TicketReasonRestrictedRegion restrictedRegion : this._restrictedRegions) {
				if(restrictedRegion.getRegionId().equalsIgnoreCase(enforcementRegionId)) {
					if(restrictedRegion.getHasValueInLocalCurrency()) {
						return restrictedRegion.getValueInLocalCurrency();
					} else {
						return _value;
					}
				}
			}
		}
		
		return 0;
	}
	
	private int _order;
	public int getOrder() {
		return this._order;
	}
	
	private boolean _includeAsDefaultOption;
	public boolean getIncludeAsDefaultOption() {
		return this._includeAsDefaultOption;
	}


	public List<TicketReasonRestrictedRegion> getRestrictedRegions() {
		return this._restrictedRegions;		
	}
	
	/**
	 * A null or empty region id hides every non-default reason. Otherwise it needs a
	 * case-insensitive match in the region list.
	 */
	public boolean shouldShowTicketReason(String enforcementRegionId) {
		if(this._includeAsDefaultOption) {
			return true;
		}
		
		if(enforcementRegionId == null || enforcementRegionId.isEmpty()) {
			return false;
		}
		
		for(TicketReasonRestrictedRegion restrictedRegion : this._restrictedRegions) {
			if(restrictedRegion.getRegionId().equalsIgnoreCase(enforcementRegionId)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * An empty code gives the name alone. A code with an empty name gives "(unknown)". Otherwise
	 * the result is "C1 - Name".
	 */
	public String getCodeAndName() {
		if(getCode().isEmpty()) {
			return getName();
		}
		else {
			if(getName().isEmpty()) {
				return "(unknown)";
			}
			else {
				return String.format("%s - %s", getCode(), getName());
			}
		}
	}
	
	@Override
	public String toString() {
		// The display code is used only when it has characters other than whitespace.
		if(this._displayCode != null && this._displayCode.trim().length() > 0) {
			return this._displayCode;
		}
		else {
			return getCodeAndName();
		}
	}
}
