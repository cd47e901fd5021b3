package com.syderia.enforcement.model.web;

import com.syderia.enforcement.model.Suppression;
import com.syderia.model.web.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parses the "Suppressions" array into a list of Suppression objects after the base parse.
 */
public class GetSuppressionsJsonResult extends JsonResult<GetSuppressionsJsonResult>
{
    private List<Suppression> _suppressions;
    
    @Override
    protected void onParse() 
    {
        super.onParse();
        
        try
        {
            // Created before the lookup, so a missing array leaves it empty, and a bad entry keeps
            // the earlier ones. The JSONException is swallowed without any log.
            _suppressions = new ArrayList<Suppression>();
            JSONArray arr = getJson().getJSONArray("Suppressions");
            
            if(arr != null && arr.length() > 0)
            {
                for(int i = 0; i < arr.length(); i++)
                {
                    _suppressions.add(new Suppression(arr.getJSONObject(i)));
                }
            }
        }
        catch(JSONException e)
        {
            
        }
    }
    
    public List<Suppression> getSuppressions()
    {
        return _suppressions;
    }
}
