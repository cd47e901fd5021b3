/*
 * Reads a logged job from the "Frog" object, plus a ticket reference code and issue time converted
 * by the base JsonResult helpers. Each getter first asks the base class for error code 11067, and
 * if it is present, re-runs the whole parse before returning its field.
 */
package com.syderia.enforcement.model.web;

import com.syderia.enforcement.model.Job;
import com.syderia.model.web.JsonResult;

import java.util.Date;

import org.json.JSONException;

public class LogFrogTicketJsonResult extends JsonResult<LogFrogTicketJsonResult> {
    private Job _job;
    private String _ticketReferenceCode;
    private Date _issuedOn;

    @Override
    protected void onParse() {
        super.onParse();

        try {
            // The Job is read first, so a JSONException there skips the reference code and date.
            // The exception is printed and parsing stops.
            _job = new Job(getJson().getJSONObject("Frog"));
            // optString does not throw on a missing key, so only the "Frog" lookup can end this
            // block with a JSONException.
            _ticketReferenceCode = JsonResult.fromJsonString(getJson().optString("TicketReferenceCode"));
            _issuedOn = JsonResult.fromJsonDate(getJson().optString("IssuedOn"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A re-parse here also re-runs super.onParse and builds a new Job, so two calls may return
     * different Job objects.
     */
    public Job getJob() {
        // Parse again when the result carries error 11067
        if (getErrorByCode(11067) != null)
            onParse();

        return _job;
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
