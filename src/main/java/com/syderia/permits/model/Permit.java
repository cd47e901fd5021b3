/*
 * Turns one permit JSON object into a model with its holders, vehicle registrations and map
 * regions, parsing the nested arrays through PermitHolder and Region. Besides the parsed data it
 * keeps one piece of mutable state: the index of the currently selected region, which is -1 when
 * none is chosen and is changed through setSelectedPermitRegion and clearSelectedPermitRegion.
 * Payment status arrives as an id string and is mapped to the nested PaymentStatus enum.
 */
package com.syderia.permits.model;

import android.util.Log;

import com.syderia.model.web.JsonResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Permit {

    private static final String TAG = Permit.class.getSimpleName();

    private String  _id,
                    _permitPrefix,
                    _organizationAssignedId,
                    _rfId,
                    _permitAccountName,
                    _permitTypeName;

    private Date _expiresOn;
    private boolean _cancelled, _canBeApplied;
    private List<Region> _permitRegions;
    /**
     * Position in _permitRegions of the selected region, or -1 when none is selected.
     */
    private int _selectedPermitRegionIndex;
    private Frog _frog;
    private List<String> _vehicleRegistrationNumbers;
    private List<PermitHolder> _permitHolders;
    private PaymentStatus _paymentStatus;

    public Permit(JSONObject json){
        // The lists are created before parsing, so they are empty rather than null if the JSON
        // fails part-way.
        _permitRegions = new ArrayList<Region>();
        _permitHolders = new ArrayList<PermitHolder>();
        _vehicleRegistrationNumbers = new ArrayList<String>();
        _selectedPermitRegionIndex = -1;

        Log.d(TAG, "Permit JSON: " + json.toString());

        try {
            // Id and Cancelled use strict getters, so a missing key throws and every field
            // assigned after it keeps its default; the optional values are read with optString.
            _id = json.getString("Id");
            _permitPrefix = JsonResult.fromJsonString(json.optString("PermitPrefix"));
            _organizationAssignedId = JsonResult.fromJsonString(json.optString("OrganizationAssignedId"));
            _expiresOn = JsonResult.fromJsonDate(json.optString("ExpiresOn"));
            _cancelled = json.getBoolean("Cancelled");

            // Frog, PermitHolders, VehicleRegistrationNumbers and PermitRegions may each be absent
            // or JSON null; every array element becomes one entry, kept in JSON order.
            if(!json.isNull("Frog")){
                _frog = new Frog(json.getJSONObject("Frog"));
            }

            if(!json.isNull("PermitHolders")){
                JSONArray permitHoldersJson = json.getJSONArray("PermitHolders");

                if(permitHoldersJson != null && permitHoldersJson.length() > 0) {
                    for(int i = 0; i < permitHoldersJson.length(); i++){
                        _permitHolders.add(new PermitHolder(permitHoldersJson.getJSONObject(i)));
                    }
                }
            }

            if(!json.isNull("VehicleRegistrationNumbers")){
                JSONArray registrationNumbersJson = json.getJSONArray("VehicleRegistrationNumbers");

                if(registrationNumbersJson != null && registrationNumbersJson.length() > 0) {
                    for(int i = 0; i < registrationNumbersJson.length(); i++){
                        _vehicleRegistrationNumbers.add(JsonResult.fromJsonString(registrationNumbersJson.getString(i)));
                    }
                }
            }

            if(!json.isNull("PermitRegions")){
                JSONArray locationsJSON = json.getJSONArray("PermitRegions");

                if(locationsJSON != null && locationsJSON.length() > 0) {

                    for(int i = 0; i < locationsJSON.length(); i++){
                        _permitRegions.add(new Region(locationsJSON.getJSONObject(i)));
                    }
                }
            }

            _rfId = JsonResult.fromJsonString(json.optString("RFId"));
            _permitAccountName = JsonResult.fromJsonString(json.optString("PermitAccountName"));
            _permitTypeName = JsonResult.fromJsonString(json.optString("PermitTypeName"));
            // Starts with no region selected; the field is also set to -1 before parsing,
            // so a failure before here still leaves no region selected.
            _selectedPermitRegionIndex = -1;
            _canBeApplied = JsonResult.fromJsonBoolean(json.optString("CanBeApplied"));

            _paymentStatus = PaymentStatus.getItemById(JsonResult.fromJsonString(json.optString("PaymentStatusId")));

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getId(){
        return  _id;
    }

    public String getPermitPrefix(){
        return  _permitPrefix;
    }

    public String getOrganizationAssignedId(){
        return  _organizationAssignedId;
    }

    public Date getExpiresOn(){
        return  _expiresOn;
    }

    public boolean getCancelled(){
        return  _cancelled;
    }

    public List<Region> getPermitRegions(){
        return _permitRegions;
    }

    public Frog getFrog(){
        return  _frog;
    }

    public List<PermitHolder> getPermitHolders(){
        return  _permitHolders;
    }

    /**
     * Returns null when there are no holders; otherwise the index must fall within the holder
     * list.
     */
    public PermitHolder getPermitHolder(int index) {
        if(_permitHolders == null || _permitHolders.isEmpty()) return null;

        return _permitHolders.get(index);
    }

    public List<String> getVehicleRegistrationNumbers(){
        return  _vehicleRegistrationNumbers;
    }

    /**
     * With at least one holder, returns that holder's own registrations; with none, falls back to
     * the registrations on the permit itself. For example, two holders and index 1 give the second
     * holder's list.
     */
    public List<String> getPermitHolderVehicleRegistrationNumbers(int permitHolderIndex) {
        if(_permitHolders != null && !_permitHolders.isEmpty()) {
            return _permitHolders.get(permitHolderIndex).getVehicleRegistrationNumbers();
        }

        return _vehicleRegistrationNumbers;
    }

    /**
     * Upper-cases on each call and leaves the stored value as parsed; a null RFID stays null.
     */
    public String getRFId() {
        return _rfId != null ? _rfId.toUpperCase() : null;
    }

    public String getPermitAccountName() {
        return _permitAccountName;
    }

    public String getPermitTypeName() {
        return _permitTypeName;
    }

    /**
     * Returns null while no region is selected; otherwise looks up the stored index in
     * _permitRegions.
     */
    public Region getSelectedPermitRegion() {
        if(_selectedPermitRegionIndex < 0) return null;

        return _permitRegions.get(_selectedPermitRegionIndex);
    }

    /**
     * Stores the index as given; getSelectedPermitRegion later reads the region at that position.
     */
    public void setSelectedPermitRegion(int index) {
        _selectedPermitRegionIndex = index;
    }

    public void clearSelectedPermitRegion() {
        _selectedPermitRegionIndex = -1;
    }

    public boolean getCanBeApplied() {
        return _canBeApplied;
    }

    public PaymentStatus getPaymentStatus() {
        return _paymentStatus;
    }

    public int regionCount() {
        return _permitRegions != null ? _permitRegions.size() : 0;
    }

    /**
     * True only with two or more holders; one holder or none gives false.
     */
    public boolean hasMultiplePermitHolders() {
        return _permitHolders != null && _permitHolders.size() > 1;
    }

    @Override
    public String toString() {
        return getOrganizationAssignedId();
    }

    public boolean hasSelectedPermitRegion() {
        return _selectedPermitRegionIndex >= 0;
    }

    /**
     * Maps a payment status id string from the permit JSON to a named constant.
     */
    public enum PaymentStatus {
        Unknown(""),
        Overdue("9A148907-FFF0-4620-A25A-BEE37F797762"),
        Current("5EEBE001-560B-483F-8C42-DC127FA83D63");

        private String _id;

        PaymentStatus(String id) {
            _id = id;
        }

        public String getId() {
            return _id;
        }

        /**
         * Compares ids ignoring case, so an id sent in lower case still matches; a null id or no
         * match gives Unknown.
         */
        public static PaymentStatus getItemById(String id) {
            if(id == null) return Unknown;

            for(PaymentStatus ps : PaymentStatus.values()) {
                if(ps.getId().equalsIgnoreCase(id)) return ps;
            }

            return Unknown;
        }
    }
}
