/*
 * Models an account the user can sign in as, built either from a server JSON entry or as the
 * main-account entry whose name and display label are fixed.
 */
package com.syderia.enforcement.model;

import com.syderia.model.web.JsonResult;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AlternativeAccount {
    private String _name;
    private String _sid;
    private Date _expiresOn;
    private String _displayName;

    /**
     * Name and SID are required: a missing one throws JSONException, which is printed, and fields
     * assigned before it keep their values. ExpiresOn is read with optString, so its absence does
     * not throw.
     */
    public AlternativeAccount(JSONObject jsonObj) {
        try {
            _name = jsonObj.getString("Name");
            _sid = jsonObj.getString("SID");
            _expiresOn = JsonResult.fromJsonDate(jsonObj.optString("ExpiresOn"));
            _displayName = _name;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the main-account choice with fixed labels, so its display text differs from its name.
     */
    public AlternativeAccount(String sid, Date expiresOn) {
        _sid = sid;
        _expiresOn = expiresOn;
        _name = "Main account";
        _displayName = "Continue with main account";
    }

    public String getName() {
        return _name;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getSID() {
        return _sid;
    }

    public Date getExpiresOn() {
        return _expiresOn;
    }
}
