/*
 * Extends a ticket reason with the kind of parking it applies to, a lower and upper time limit in
 * minutes, and the names of the parking time zones it covers. All of these are parsed from the
 * same JSON object the superclass receives. Callers test a zone by name with
 * getAppliesToParkingTimeZone.
 */
package com.syderia.enforcement.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobTicketReason extends TicketReason {
    private JobTicketReasonAppliesToType _jobTicketReasonAppliesToType;
    private int _lowerTimeLimitInMinutes;
    private int _upperTimeLimitInMinutes;

    /**
     * Starts empty, so a reason whose JSON lacks ParkingTimeZones, or fails to parse, matches no
     * zone.
     */
    private List<String> _appliesToParkingTimeZones = new ArrayList<String>();

    public JobTicketReason(JSONObject rawJsonResult) {
        super(rawJsonResult);

        try {
            // An AppliesTo value outside 0–3 maps to Unknown. A missing AppliesTo or time-limit
            // key throws, which skips the remaining fields and leaves the zone list empty.
            _jobTicketReasonAppliesToType = JobTicketReasonAppliesToType.get(rawJsonResult.getInt("AppliesTo"));
            _lowerTimeLimitInMinutes = rawJsonResult.getInt("LowerTimeLimitInMinutes");
            _upperTimeLimitInMinutes = rawJsonResult.getInt("UpperTimeLimitInMinutes");

            // isNull is true both for an absent key and for an explicit JSON null, so either case
            // leaves the list empty without throwing.
            if (!rawJsonResult.isNull("ParkingTimeZones")) {
                JSONArray parkingTimeZones = rawJsonResult.getJSONArray("ParkingTimeZones");

                for (int i = 0; i < parkingTimeZones.length(); i++) {
                    _appliesToParkingTimeZones.add(parkingTimeZones.get(i).toString());
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    public JobTicketReasonAppliesToType getAppliesTo() { return _jobTicketReasonAppliesToType; }

    public int getLowerTimeLimitInMinutes() { return _lowerTimeLimitInMinutes;}

    public int getUpperTimeLimitInMinutes() { return _upperTimeLimitInMinutes;}

    /**
     * Matching ignores case, so a stored "Zone A" matches "zone a". A null argument never matches,
     * because equalsIgnoreCase(null) returns false.
     */
    public boolean getAppliesToParkingTimeZone(String parkingTimeZoneName) {
        if (_appliesToParkingTimeZones != null && !_appliesToParkingTimeZones.isEmpty()) {
            for (String appliesToParkingTimeZoneName : _appliesToParkingTimeZones) {
                if (appliesToParkingTimeZoneName.equalsIgnoreCase(parkingTimeZoneName)) {
                    return true;
                }
            }
        }

        return false;
    }
}
