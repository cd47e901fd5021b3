/*
 * Parses one enforcement region from a server JSON object into fields that only have getters:
 * identity and names, a last-updated date, frog counts, a region type, permit data and a list of
 * map coordinates. All parsing happens once in the constructor. The getters return the stored
 * values, and two helpers build display text from the type and the names.
 */
package com.syderia.regions.model;

import com.syderia.model.web.JsonResult;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnforcementRegion {

    /**
     * Maps the integer RegionType sent by the server to a named type. The constructor compares
     * against getIndex, so each constant's index must match the server's code.
     */
    public enum RegionType {
        Unknown (0), PayByBay (1), PayByPlate (2);

        private final int _index;

        private RegionType(int index) {
            _index = index;
        }

        public int getIndex() {
            return _index;
        }
    }

    private String _id;
    private String _name;
    private Date _lastUpdatedOn;
    private int _vacantFrogCount;
    private int _occupiedFrogCount;
    private int _infringingFrogCount;
    private int _totalFrogCount;
    private RegionType _regionType;
    private String _uniqueName;
    private boolean _isPermitRegion;
    private int _appliedPermitCount;
    private List<LatLng> _positions = new ArrayList<LatLng>();

    /**
     * Required keys are read with get* methods, which throw JSONException when a key is missing or
     * has the wrong type. The exception is caught here, so fields after the failing key keep their
     * defaults (null, 0, false, empty list) and the object is still created.
     */
    public EnforcementRegion(JSONObject jsonObject) {
        try {
            _id = jsonObject.getString("Id");
            _name = jsonObject.getString("Name");
            // optString yields an empty string when the key is absent, so optional keys never
            // throw here; converting the value is left to the JsonResult helpers.
            _lastUpdatedOn = JsonResult.fromJsonDate(jsonObject.optString("LastUpdatedOn"));
            _vacantFrogCount = jsonObject.getInt("VacantFrogCount");
            _occupiedFrogCount = jsonObject.getInt("OccupiedFrogCount");
            _infringingFrogCount = jsonObject.getInt("InfringingFrogCount");
            _totalFrogCount = jsonObject.getInt("TotalFrogCount");

            // Any code other than 1 or 2, for example 0 or 5, becomes Unknown.
            int regionType = jsonObject.getInt("RegionType");
            if (regionType == RegionType.PayByBay.getIndex()) {
                _regionType = RegionType.PayByBay;
            } else if (regionType == RegionType.PayByPlate.getIndex()) {
                _regionType = RegionType.PayByPlate;
            } else {
                _regionType = RegionType.Unknown;
            }

            _uniqueName = JsonResult.fromJsonString(jsonObject.optString("UniqueName"));
            _isPermitRegion = JsonResult.fromJsonBoolean(jsonObject.optString("IsPermitRegion"));
            _appliedPermitCount = JsonResult.fromJsonInteger(jsonObject.optString("AppliedPermitCount"));

            // Each entry must be an object with numeric Latitude and Longitude. Points are
            // appended in array order, and an empty array leaves _positions empty.
            JSONArray locationsJsonArray = jsonObject.getJSONArray("Locations");
            if (locationsJsonArray != null && locationsJsonArray.length() > 0) {
                for (int i = 0; i < locationsJsonArray.length(); i++) {
                    JSONObject locationJsonObject = (JSONObject) locationsJsonArray.get(i);
                    _positions.add(new LatLng(locationJsonObject.getDouble("Latitude"), locationJsonObject.getDouble("Longitude")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public Date getLastUpdatedOn() {
        return _lastUpdatedOn;
    }

    public int getVacantFrogCount() {
        return _vacantFrogCount;
    }

    public int getOccupiedFrogCount() {
        return _occupiedFrogCount;
    }

    public int getInfringingFrogCount() {
        return _infringingFrogCount;
    }

    public int getTotalFrogCount() {
        return _totalFrogCount;
    }

    public RegionType getRegionType() {
        return _regionType;
    }

    public String getUniqueName() {
        return _uniqueName;
    }

    public boolean getIsPermitRegion() {
        return _isPermitRegion;
    }

    /**
     * Returns the label for the identifier a region uses: PayByBay gives "Space Name" or "space
     * name", PayByPlate gives "License Plate" or "license plate", and any other type gives an
     * empty string.
     */
    public String getRegionTypeString(boolean capitalize) {
        if (_regionType == RegionType.PayByBay) {
            return capitalize ? "Space Name" : "space name";
        } else if (_regionType == RegionType.PayByPlate) {
            return capitalize ? "License Plate" : "license plate";
        }

        return "";
    }

    /**
     * Appends the unique name in brackets when one is present: name "North" with unique name "N1"
     * gives "North (N1)". A null or empty unique name returns the name alone.
     */
    public String getZoneAndUniqueName() {
        if (_uniqueName == null || _uniqueName.isEmpty()) {
            return _name;
        } else {
            return _name + " (" + _uniqueName + ")";
        }
    }

    public int getAppliedPermitsCount() {
        return _appliedPermitCount;
    }

    /**
     * Returns the internal list itself, so changes a caller makes alter this region's coordinates.
     */
    public List<LatLng> getLocations() {
        return _positions;
    }

    public boolean hasLocations() {
        return _positions != null && !_positions.isEmpty();
    }
}
