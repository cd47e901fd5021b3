/*
 * Identifies an enforcement officer by id and name, built either from a JSON object or from an
 * email used as both.
 */
package com.syderia.enforcement.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkingEnforcementOfficerProfile {
    private String _id;
    private String _name;

    public ParkingEnforcementOfficerProfile(JSONObject object) {
        try {
            // A missing Id leaves both fields null, and a missing Name leaves only the name null.
            _id = object.getString("Id");
            _name = object.getString("Name");
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    public ParkingEnforcementOfficerProfile(String email) {
        _id = email;
        _name = email;
    }

    public String getId() { return _id; }

    public String getName() { return _name; }
}
