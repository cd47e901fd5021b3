/*
 * Parses the "Frog" object into a Job and the "Ticket" object into a WebTicket after the base
 * parse.
 */
package com.syderia.enforcement.model.web;

import com.syderia.enforcement.model.Job;
import com.syderia.enforcement.model.WebTicket;
import com.syderia.model.web.JsonResult;

import org.json.JSONException;

public class GetFrogJsonResult extends JsonResult<GetFrogJsonResult>
{
    private Job _job;
    private WebTicket _webTicket;
    
    @Override
    protected void onParse()
    {
        super.onParse();
        try
        {
            // If "Frog" is missing, both fields stay null. If only "Ticket" is missing, the Job is
            // set and the WebTicket stays null. Either JSONException is dropped silently.
            _job = new Job(getJson().getJSONObject("Frog"));
            _webTicket = new WebTicket(getJson().getJSONObject("Ticket"));
        }
        catch (JSONException e)
        {

        }
    }
    
    public Job getJob()
    {
        return _job;
    }

    public WebTicket getWebTicket()
    {
        return _webTicket;
    }
}
