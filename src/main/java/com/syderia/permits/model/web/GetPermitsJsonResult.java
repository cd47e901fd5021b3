/*
 * After the base parsing, onParse reads the reply's "Permits" array into Permit objects and then
 * its "PagingInfo" object. Both getters return null until onParse has run.
 */
package com.syderia.permits.model.web;

import com.syderia.model.web.JsonResult;
import com.syderia.model.web.PagingInfo;
import com.syderia.permits.model.Permit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

// Success
// Message
// Permits
// PagingInfo

public class GetPermitsJsonResult extends JsonResult<GetPermitsJsonResult> {
    private List<Permit> _permits;
    private PagingInfo _pagingInfo;

    @Override
    protected void onParse() {
        super.onParse();
        try {
            // The list is created before reading, so it is non-null once onParse has run, even
            // when a JSONException cuts parsing short.
            _permits = new ArrayList<>();
            JSONArray permits = getJson().getJSONArray("Permits");
            if(permits != null && permits.length() > 0)
            {
                for(int i = 0; i < permits.length(); i++){
                    _permits.add(new Permit(permits.getJSONObject(i)));
                }
            }
            // This is read only after the whole permits array parsed without error. A
            // JSONException from the array, or from this key, leaves _pagingInfo null, so callers
            // of getPagingInfo must allow for null.
            _pagingInfo = new PagingInfo(getJson().getJSONObject("PagingInfo"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public List<Permit> getPermits()
    {
        return _permits;
    }

    public PagingInfo getPagingInfo()
    {
        return _pagingInfo;
    }
}
