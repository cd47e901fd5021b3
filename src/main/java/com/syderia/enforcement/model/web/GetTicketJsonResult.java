/*
 * Parses the "Ticket" object into a WebTicket after the base parse. A missing or non-object value
 * is printed and leaves the ticket null.
 */
package com.syderia.enforcement.model.web;

import com.syderia.enforcement.model.WebTicket;
import com.syderia.model.web.JsonResult;

import org.json.JSONException;

public class GetTicketJsonResult extends JsonResult<GetTicketJsonResult>
{
    private WebTicket _ticket;
    
    @Override
    protected void onParse()
    {
        super.onParse();
        
        try
        {
            _ticket = new WebTicket(getJson().getJSONObject("Ticket"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public WebTicket getTicket()
    {
        return _ticket;
    }
}
