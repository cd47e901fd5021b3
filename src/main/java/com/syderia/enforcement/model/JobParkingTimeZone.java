/*
 * Holds one parking time zone's settings, read once from a JSON object in the constructor and
 * exposed through read-only getters. The grace period is offered in minutes or in seconds, and a
 * maximum time limit is treated as present only when positive.
 */
package com.syderia.enforcement.model;

import com.syderia.model.web.JsonResult;

import org.json.JSONException;
import org.json.JSONObject;

public class JobParkingTimeZone {
    private String _id;
    private String _name;
    private boolean _requiresPayment;
    private int _maximumTimeLimit;
    private String _enforcementApplicationDisplayCode;
    private int _gracePeriodInMinutes;

    /**
     * Id and Name are read with getString, so a missing key throws and is caught here. Every field
     * from the failing key onward keeps its default of null, false or 0. The other keys use
     * optString, which does not throw on absence, and their text is converted by the JsonResult
     * helpers.
     */
    public JobParkingTimeZone(JSONObject rawJsonResult) {
        try {
            _id = rawJsonResult.getString("Id");
            _name = rawJsonResult.getString("Name");

            _requiresPayment = JsonResult.fromJsonBoolean(rawJsonResult.optString("RequiresPayment"));

            _maximumTimeLimit = JsonResult.fromJsonInteger(rawJsonResult.optString("MaximumOccupationTimeInMinutes"));
            _enforcementApplicationDisplayCode = JsonResult.fromJsonString(rawJsonResult.optString("EnforcementApplicationDisplayCode"));
            _gracePeriodInMinutes = JsonResult.fromJsonInteger(rawJsonResult.optString("GracePeriodInMinutes"));
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    public String getId() { return _id; }

    public String getName() {
        return _name;
    }

    public boolean getRequiresPayment() {return _requiresPayment;}

    /**
     * A zero or negative limit counts as no limit, so a time zone sent without
     * MaximumOccupationTimeInMinutes reports false here whenever the helper yields 0 for it.
     */
    public boolean getHasMaxTimeLimit() { return _maximumTimeLimit > 0; }

    public int getMaxTimeLimit() { return _maximumTimeLimit; }

    public  String getEnforcementApplicationDisplayCode() { return _enforcementApplicationDisplayCode; }

    public int getGracePeriodInMinutes() { return _gracePeriodInMinutes; }

    /**
     * Converts minutes to seconds, for example a grace period of 5 minutes gives 300.
     */
    public int getGracePeriodInSeconds() { return _gracePeriodInMinutes * 60; }
}
