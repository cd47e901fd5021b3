/*
 * Reads a server reply into a list of issued tickets from the "Tickets" array and a paging record
 * from the "PagingInfo" object, after the base class parse has run.
 */
package com.syderia.enforcement.model.web;

import com.syderia.enforcement.model.IssuedTicket;
import com.syderia.model.web.JsonResult;
import com.syderia.model.web.PagingInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetTicketsJsonResult extends JsonResult<GetTicketsJsonResult> {
    private List<IssuedTicket> _tickets;
    private PagingInfo _pagingInfo;

    @Override
    protected void onParse() {
        super.onParse();

        try {
            // A fresh list on each parse keeps repeated parses from stacking up tickets.
            _tickets = new ArrayList<>();
            JSONArray jsonTickets = getJson().getJSONArray("Tickets");
            if (jsonTickets != null && jsonTickets.length() > 0) {
                for (int i = 0; i < jsonTickets.length(); i++) {
                    _tickets.add(new IssuedTicket(jsonTickets.getJSONObject(i)));
                }
            }

            // The paging record is read only after every ticket, so a JSONException while reading
            // tickets leaves _pagingInfo unset by this pass.
            _pagingInfo = new PagingInfo(getJson().getJSONObject("PagingInfo"));
        } catch (JSONException ex) {

        }
    }

    public List<IssuedTicket> getTickets() {
        return _tickets;
    }

    public PagingInfo getPagingInfo() {
        return _pagingInfo;
    }
}
