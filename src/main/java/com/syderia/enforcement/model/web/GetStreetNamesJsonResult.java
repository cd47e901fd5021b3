package com.syderia.enforcement.model.web;

import com.syderia.enforcement.model.StreetName;
import com.syderia.model.web.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parses the "StreetNames" array into a list of StreetName objects after the base parse.
 */
public class GetStreetNamesJsonResult extends JsonResult<GetStreetNamesJsonResult>
{
    private List<StreetName> _streetNames;
    
    @Override
    protected void onParse()
    {
        super.onParse();
        
        try
        {
            // Created before the array lookup, so a missing array leaves it empty and a bad entry
            // leaves the names read before it. The JSONException is dropped without logging.
            _streetNames = new ArrayList<StreetName>();
            JSONArray arr = getJson().getJSONArray("StreetNames");
            
            if(arr != null && arr.length() > 0)
            {
                for(int i = 0; i < arr.length(); i++)
                {
                    _streetNames.add(new StreetName(arr.getJSONObject(i)));
                }
            }
        }
        catch(JSONException e)
        {

        }
    }
    
    public List<StreetName> getStreetNames()
    {
        return _streetNames;
    }
}
