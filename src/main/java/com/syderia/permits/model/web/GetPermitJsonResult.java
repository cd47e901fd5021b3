/*
 * After the base parsing, onParse builds a Permit from the reply's "Permit" object, and getPermit
 * returns it. The value is null if parsing has not run yet, or if a JSONException was thrown while
 * it was being built.
 */
package com.syderia.permits.model.web;

import com.syderia.model.web.JsonResult;
import com.syderia.permits.model.Permit;

import org.json.JSONException;

// Permit

//  Success
//  Message
//  Permit

public class GetPermitJsonResult extends JsonResult<GetPermitJsonResult> {

    private Permit _permit;

    @Override
    protected void onParse() {
        super.onParse();
        try {
            _permit = new Permit(getJson().getJSONObject("Permit"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Permit getPermit()
    {
        return _permit;
    }
}
