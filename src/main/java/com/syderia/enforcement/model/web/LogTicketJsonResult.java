/*
 * Reads a ticket reference code and an issue time from a server reply, converted by the base
 * JsonResult helpers after the base parse. Each getter re-runs the parse when the base class
 * reports error code 11067.
 */
package com.syderia.enforcement.model.web;

import com.syderia.model.web.JsonResult;

import java.util.Date;

public class LogTicketJsonResult extends JsonResult<LogTicketJsonResult> {
    private String _ticketReferenceCode;
    private Date _issuedOn;

    @Override
    protected void onParse() {
        super.onParse();

        // Any exception, not just JSONException, is printed, so a failing conversion leaves the
        // remaining field as it was.
        try {
            _ticketReferenceCode = JsonResult.fromJsonString(getJson().optString("TicketReferenceCode"));
            _issuedOn = JsonResult.fromJsonDate(getJson().optString("IssuedOn"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getTicketReferenceCode() {
        // Parse again when the result carries error 11067
        if (getErrorByCode(11067) != null)
            onParse();

        return _ticketReferenceCode;
    }

    public Date getIssuedOn() {
        // Parse again when the result carries error 11067
        if (getErrorByCode(11067) != null)
            onParse();

        return _issuedOn;
    }
}
