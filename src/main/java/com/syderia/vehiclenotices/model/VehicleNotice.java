/*
 * Holds one notice read from a JSON object returned by the service.
 */
package com.syderia.vehiclenotices.model;

import com.syderia.model.web.JsonResult;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleNotice
{
    private String _id;
    private String _licensePlate;
    private String _reasonForNotice;
    private Date _addedOn;

    public VehicleNotice(JSONObject notice)
    {
        // Id and LicensePlate are required: getString throws if either is missing, the exception
        // is printed, and every field not yet assigned stays null. ReasonForNotice and AddedOn use
        // optString, which gives an empty string when absent.
        try
        {
            _id = notice.getString("Id");
            _licensePlate = notice.getString("LicensePlate");
            _reasonForNotice = JsonResult.fromJsonString(notice.optString("ReasonForNotice"));
            _addedOn = JsonResult.fromJsonDate(notice.optString("AddedOn"));
        }
        catch (JSONException je)
        {
            je.printStackTrace();
        }
    }

    public String getId() { return _id; }
    public String getLicensePlate() { return _licensePlate; }
    public String getReasonForNotice() { return _reasonForNotice; }
    public Date getAddedOn() { return _addedOn; }
}
