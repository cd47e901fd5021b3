/*
 * Reads a named area from JSON as an ordered list of map positions, one per element of its
 * Locations array.
 */
package com.syderia.permits.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Region {

    private List<LatLng> _positions;
    private String _name;

    public Region(JSONObject json){
        _positions = new ArrayList<LatLng>();

        try {
            // Name and Locations are required; an error part-way stops parsing and keeps the
            // positions already added.
            _name = json.getString("Name");
            JSONArray locationsJSON = json.getJSONArray("Locations");

            if(locationsJSON != null && locationsJSON.length() > 0) {
                JSONObject position;

                for(int i = 0; i < locationsJSON.length(); i++){
                    position = (JSONObject) locationsJSON.get(i);
                    _positions.add(new LatLng(position.getDouble("Latitude"), position.getDouble("Longitude")));
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getName(){
        return  _name;
    }

    public List<LatLng> getLocations(){
        return _positions;
    }

    /**
     * Returns the first point in JSON order, or null when there are none.
     */
    public LatLng getFirstPosition() {
        if(_positions != null && !_positions.isEmpty()) {
            return _positions.get(0);
        }

        return null;
    }
}
