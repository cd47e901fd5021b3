package com.syderia.enforcement.model.web;

import com.syderia.enforcement.model.ParkingEnforcementOfficerProfile;
import com.syderia.model.web.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fills a list of ParkingEnforcementOfficerProfile objects from the
 * "ParkingEnforcementOfficerProfiles" array.
 */
public class GetParkingEnforcementOfficerProfilesJsonResult extends JsonResult<GetParkingEnforcementOfficerProfilesJsonResult>
{
    @Override
    protected void onParse()
    {
        super.onParse();
            
        try
        {
            // A missing or null key skips parsing and leaves the list as it was. A malformed entry
            // throws JSONException, which is printed, and the profiles added before it remain.
            if(!getJson().isNull("ParkingEnforcementOfficerProfiles"))
            {
                JSONArray arr = getJson().getJSONArray("ParkingEnforcementOfficerProfiles");
                
                if(arr != null && arr.length() > 0)
                {
                    for(int i = 0; i < arr.length(); i++)
                    {
                        // Entries are appended to the list created at its declaration, so each
                        // onParse run adds to it without clearing it.
                        _peoProfiles.add(new ParkingEnforcementOfficerProfile(arr.getJSONObject(i)));
                    }
                }
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    public List<ParkingEnforcementOfficerProfile> getPeoProfiles()
    {
        return _peoProfiles;
    }
    
    private List<ParkingEnforcementOfficerProfile> _peoProfiles = new ArrayList<ParkingEnforcementOfficerProfile>();
}
