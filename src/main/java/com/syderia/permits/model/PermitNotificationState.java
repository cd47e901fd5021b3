/*
 * Holds the id and description of a notification state parsed from JSON; both keys are required,
 * and a missing one leaves the remaining field null.
 */
package com.syderia.permits.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PermitNotificationState {

    private String _id;
    private String _description;

    public PermitNotificationState(JSONObject json){
        try {
            _id = json.getString("Id");
            _description = json.getString("Description");
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public String getId(){
        return  _id;
    }

    public String getDescription(){
        return  _description;
    }
}
