package com.syderia.enforcement.model.web;

import com.syderia.enforcement.model.TicketParkingTimeZone;
import com.syderia.model.web.JsonResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parses the "ParkingTimeZones" array into TicketParkingTimeZone objects and sorts them.
 */
public class GetParkingTimeZonesJsonResult extends JsonResult<GetParkingTimeZonesJsonResult>
{

    private List<TicketParkingTimeZone> _parkingTimeZones;
    
    @Override
    protected void onParse()  {
        super.onParse();
        
        try {
            // The list is created first, so a missing array leaves it empty rather than null. The
            // JSONException is dropped.
            _parkingTimeZones = new ArrayList<TicketParkingTimeZone>();
            JSONArray arr = getJson().getJSONArray("ParkingTimeZones");
            
            if (arr !=null && arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                        _parkingTimeZones.add(new TicketParkingTimeZone(arr.getJSONObject(i)));
                }
                
                // Sorts by the natural ordering of TicketParkingTimeZone. It only runs after every
                // entry parsed without an exception, so a failure mid-loop leaves a partial,
                // unsorted list.
                Collections.sort(_parkingTimeZones);
            }
        } catch (JSONException e) {
            
        }
    }
    
    public List<TicketParkingTimeZone> getParkingTimeZones()
    {
        return _parkingTimeZones;
    }
}
