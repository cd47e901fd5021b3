package com.syderia.enforcement.model.web;

import com.syderia.enforcement.model.MediaStorageConfiguration;
import com.syderia.model.web.JsonResult;

/**
 * Builds a MediaStorageConfiguration after the base parse.
 */
public class GetMediaStorageConfigurationJsonResult extends JsonResult<GetMediaStorageConfigurationJsonResult>
{
    private MediaStorageConfiguration _mediaStorageConfiguration;
    
    @Override
    protected void onParse()
    {
        super.onParse();
        
        // The whole root JSON object is passed, not a nested key, and no exception is caught here.
        _mediaStorageConfiguration = new MediaStorageConfiguration(getJson());
    }
    
    public MediaStorageConfiguration getMediaStorageConfiguration()
    {
        return _mediaStorageConfiguration;
    }
}
