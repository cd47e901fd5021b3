/*
 * Builds one permit holder from a JSON object: contact details, date of birth, the holder's own
 * vehicle registrations and a list of CustomField entries. Permit creates one of these for each
 * element of its PermitHolders array, and Permit.getPermitHolderVehicleRegistrationNumbers returns
 * the lists kept here in place of the permit's own whenever holders exist.
 */
package com.syderia.permits.model;

import com.syderia.enforcement.model.CustomField;
import com.syderia.model.web.JsonResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermitHolder {

    private String  _id,
                    _fullName,
                    _email,
                    _phoneNumber,
                    _address;

    private Date _dateOfBirth;
    private List<String> _vehicleRegistrationNumbers;
    private List<CustomField> _customFields;

    public PermitHolder(JSONObject json){
        // Both lists exist before parsing, so callers get empty lists rather than null when the
        // JSON is short or parsing fails.
        _vehicleRegistrationNumbers = new ArrayList<String>();
        _customFields = new ArrayList<CustomField>();


        try {
            // Every scalar is read with optString, so missing keys do not throw here; only the
            // array reads below can.
            _id = JsonResult.fromJsonString(json.optString("Id"));
            _fullName = JsonResult.fromJsonString(json.optString("FullName"));
            _email = JsonResult.fromJsonString(json.optString("Email"));
            _phoneNumber = JsonResult.fromJsonString(json.optString("PhoneNumber"));
            _address = JsonResult.fromJsonString(json.optString("Address"));

            // The date of birth goes through fromLocalJsonDate, a different helper from the
            // fromJsonDate used for permit expiry and notification times.
            _dateOfBirth = JsonResult.fromLocalJsonDate(json.optString("DateOfBirth"));

            // A missing or JSON-null array is skipped; otherwise each element is appended in
            // order.
            if(!json.isNull("VehicleRegistrationNumbers")){
                JSONArray registrationNumbersJson = json.getJSONArray("VehicleRegistrationNumbers");

                if(registrationNumbersJson != null && registrationNumbersJson.length() > 0) {
                    for(int i = 0; i < registrationNumbersJson.length(); i++){
                        _vehicleRegistrationNumbers.add(JsonResult.fromJsonString(registrationNumbersJson.getString(i)));
                    }
                }
            }

            if(!json.isNull("CustomFields")){
                JSONArray customFieldsJson = json.getJSONArray("CustomFields");

                if(customFieldsJson != null && customFieldsJson.length() > 0) {
                    for(int i = 0; i < customFieldsJson.length(); i++){
                        _customFields.add(new CustomField(customFieldsJson.getJSONObject(i)));
                    }
                }
            }
        } catch (Exception e){
            // Any failure stops parsing and keeps whatever fields and list entries were filled
            // before it.
            e.printStackTrace();
        }
    }

    public String getId(){
        return  _id;
    }

    public String getFullName(){
        return  _fullName;
    }

    public String getEmail(){
        return  _email;
    }

    public String getPhoneNumber(){
        return  _phoneNumber;
    }

    public String getAddress(){
        return  _address;
    }

    public Date getDateOfBirth(){
        return  _dateOfBirth;
    }

    public List<String> getVehicleRegistrationNumbers(){
        return  _vehicleRegistrationNumbers;
    }

    public List<CustomField> getCustomFields(){
        return  _customFields;
    }

    /**
     * True only when at least one custom field was parsed.
     */
    public boolean hasCustomFields() {
        return _customFields != null && !_customFields.isEmpty();
    }
}
