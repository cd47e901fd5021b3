package com.syderia.enforcement.model;

import com.syderia.model.web.JsonResult;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lightweight class for containing a ticket's reference code and date of issue
 */
public class IssuedTicket {
    private String _referenceCode;
    private Date _issuedOn;
    /**
     * Stays false when IsOverridden is absent or null.
     */
    private boolean _isOverridden;
    private boolean _issuedAsWarning;

    /**
     * Creates a new IssuedTicket instance from the serialized JSON object
     *
     * @param object A JSON representation of the object
     */
    public IssuedTicket(JSONObject object) {
        try {

            // A missing ReferenceCode throws before the later fields are read, leaving them at
            // defaults; the exception is only printed.
            _referenceCode = object.getString("ReferenceCode");
            _issuedOn = JsonResult.fromJsonDate(object.optString("IssuedOn"));
            if (!object.isNull("IsOverridden")) {
                _isOverridden = object.getBoolean("IsOverridden");
            }
            _issuedAsWarning = JsonResult.fromJsonBoolean(object.optString("IssuedAsWarning"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new IssuedTicket instance with the supplied reference code
     *
     * @param referenceCode A ticket reference code
     */
    public IssuedTicket(String referenceCode) {
        // The other fields stay null or false.
        _referenceCode = referenceCode;
    }

    /**
     * Gets the ticket's reference code
     *
     * @return this ticket's reference code
     */
    public String getReferenceCode() {
        return _referenceCode;
    }

    /**
     * Gets the date the ticket was issued on
     *
     * @return this ticket's issuing date
     */
    public Date getIssuedOn() {
        return _issuedOn;
    }

    /**
     * Gets whether this ticket has been overridden
     *
     * @return whether this ticket has been overridden
     */
    public boolean getIsOverridden() {
        return _isOverridden;
    }

    /**
     * Gets whether this ticket was issued as a warning
     *
     * @return whether this ticket was issued as a warning
     */
    public boolean getIssuedAsWarning() {
        return _issuedAsWarning;
    }

    /**
     * Gets the ticket's reference code excluding the non-unique part of it
     * (e.g. {SA}{2016120516240000} will return  {2016120516240000})
     *
     * @return this ticket's reference code
     */
    @Override
    public String toString() {
        // A code shorter than the fragment is returned whole so substring cannot throw. Only the
        // fragment's length is used, not its content.
        if (getReferenceCode().length() < User.getCurrentUser().getApplicationConfiguration().getTicketReferenceCodeFragment().length()) {
            return getReferenceCode();
        }
        return getReferenceCode().substring(User.getCurrentUser().getApplicationConfiguration().getTicketReferenceCodeFragment().length());
    }
}
