/*
 * Turns a server JSON reply into two lists. Ticket reasons come from the "TicketReasons" array,
 * and job ticket reasons come from the "FrogTicketReasons" array. onParse runs the base parse
 * first and then rebuilds both lists, which the getters hand back as the same list objects.
 */
package com.syderia.enforcement.model.web;

import com.syderia.enforcement.model.JobTicketReason;
import com.syderia.enforcement.model.TicketReason;
import com.syderia.model.web.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetTicketReasonsJsonResult extends JsonResult<GetTicketReasonsJsonResult> {
    private List<TicketReason> _ticketReasons;
    private List<JobTicketReason> _jobTicketReasons;

    @Override
    protected void onParse() {
        super.onParse();

        // Any JSONException ends parsing with nothing logged. A list already created keeps the
        // items added so far, and a list not yet reached keeps its previous value.
        try {
            _ticketReasons = new ArrayList<>();
            JSONArray jsonTicketReasons = getJson().getJSONArray("TicketReasons");
            if (jsonTicketReasons != null && jsonTicketReasons.length() > 0) {
                for (int i = 0; i < jsonTicketReasons.length(); i++) {
                    _ticketReasons.add(new TicketReason(jsonTicketReasons.getJSONObject(i)));
                }
            }

            // This list is only created after the first array has been read, so a failure there
            // leaves it as it was before this call.
            _jobTicketReasons = new ArrayList<>();
            JSONArray jsonFrogTicketReasons = getJson().getJSONArray("FrogTicketReasons");
            if (jsonFrogTicketReasons != null && jsonFrogTicketReasons.length() > 0) {
                for (int i = 0; i < jsonFrogTicketReasons.length(); i++) {
                    _jobTicketReasons.add(new JobTicketReason(jsonFrogTicketReasons.getJSONObject(i)));
                }
            }

        } catch (JSONException ex) {
        }
    }

    /**
     * Returns the list built by the last parse, so changes made by a caller show up in this
     * result.
     */
    public List<TicketReason> getTicketReasons() {
        return _ticketReasons;
    }

    public List<JobTicketReason> getJobTicketReasons() {
        return _jobTicketReasons;
    }
}
