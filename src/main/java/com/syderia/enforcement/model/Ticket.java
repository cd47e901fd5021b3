/*
 * Parses an issued ticket from JSON into a reference code, any attached tickets and a warning
 * flag. toString marks warnings after the code.
 */
package com.syderia.enforcement.model;

import com.syderia.model.web.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ticket {
	public Ticket(JSONObject ticketResultElement) {
		try {
			this._referenceCode = ticketResultElement.getString("ReferenceCode");

			// Created only after ReferenceCode is read. A missing ReferenceCode therefore leaves
			// this list null, while a null or absent AttachedTickets gives an empty list.
			this._attachedTickets = new ArrayList<AttachedTicket>();
			
			if (!ticketResultElement.isNull("AttachedTickets")) {
				JSONArray attachedTicketsElements = ticketResultElement.getJSONArray("AttachedTickets");

				if (attachedTicketsElements != null && attachedTicketsElements.length() > 0) {
					for (int i = 0; i < attachedTicketsElements.length(); i++) {
						this._attachedTickets.add(
								new AttachedTicket(attachedTicketsElements.getJSONObject(i)));
					}
				}
			}

			// Read last, so a JSONException in an attached element leaves the warning flag false.
			this._issuedAsWarning = JsonResult.fromJsonBoolean(ticketResultElement.optString("IssuedAsWarning"));
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

	}
	
	private String _referenceCode;
	public String getReferenceCode() {
		return this._referenceCode;
	}
	
	private List<AttachedTicket> _attachedTickets;
	public List<AttachedTicket> getAttachedTickets() {
		return this._attachedTickets;
	}
        
        private boolean _issuedAsWarning;
        public boolean getIssuedAsWarning() {
                return this._issuedAsWarning;
        }
	
	@Override
	public String toString() {
                // For example, code "AB123" issued as a warning gives "AB123(W)".
                String ticketString = this._referenceCode;
                if(this._issuedAsWarning) {
                   ticketString += "(W)";
                }
                
		return ticketString;
	}
}
