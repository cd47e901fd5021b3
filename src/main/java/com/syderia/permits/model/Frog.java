/*
 * Reads an id, a bay name and a map position from one JSON object and exposes them read-only.
 */
package com.syderia.permits.model;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class Frog {

    private String _id;
    private String _bayName;
    private LatLng _position;

    public Frog(JSONObject json) {
        // Id, BayName and a Location object with Latitude and Longitude are all required; a
        // missing key stops parsing and leaves that field and later ones null.
        try {
            _id = json.getString("Id");
            _bayName = json.getString("BayName");

            JSONObject locationJson = json.getJSONObject("Location");
            _position = new LatLng(locationJson.getDouble("Latitude"), locationJson.getDouble("Longitude"));
        } catch (JSONException e){
        }
    }

    public String getId(){
        return _id;
    }

    public String getBayName(){
        return _bayName;
    }

    public LatLng getPosition(){
        return _position;
    }
}
