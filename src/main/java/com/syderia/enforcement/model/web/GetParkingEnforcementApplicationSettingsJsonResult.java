package com.syderia.enforcement.model.web;

import com.syderia.enforcement.model.WebApplicationConfiguration;
import com.syderia.model.web.JsonResult;

/**
 * Reads the "ApplicationConfiguration" object into a WebApplicationConfiguration and exposes it
 * through the getter.
 */
public class GetParkingEnforcementApplicationSettingsJsonResult extends JsonResult<GetParkingEnforcementApplicationSettingsJsonResult>
{
    public WebApplicationConfiguration getApplicationConfiguration()
    {
        return _applicationConfiguration;
    }
    
    private WebApplicationConfiguration _applicationConfiguration;
    
    @Override
    protected void onParse()
    {
        super.onParse();
        
        try
        {
            // isNull is true both for a missing key and for a JSON null. Either case gives a
            // default-constructed configuration, not a null field. Other exceptions are printed
            // and leave the field unset.
            if(!getJson().isNull("ApplicationConfiguration"))
            {
                _applicationConfiguration = new WebApplicationConfiguration(getJson().getJSONObject("ApplicationConfiguration"));
            }
            else
            {
                _applicationConfiguration = new WebApplicationConfiguration();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
