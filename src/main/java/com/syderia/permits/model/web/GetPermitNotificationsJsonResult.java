/*
 * After the base class's own parsing, onParse turns the reply's "PermitNotifications" array into a
 * list of PermitNotification, one per element in array order. getPermitNotifications returns null
 * until onParse has run.
 */
package com.syderia.permits.model.web;

import com.syderia.model.web.JsonResult;
import com.syderia.permits.model.PermitNotification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

// Success
// Message
// PermitNotifications - [PermitNotification]

public class GetPermitNotificationsJsonResult
        extends JsonResult<GetPermitNotificationsJsonResult>
{
    private List<PermitNotification> _permitNotifications;

    @Override
    protected void onParse()
    {
        super.onParse();

        try
        {
            // The list is created before the array is read. A missing key or a bad element
            // therefore still leaves a non-null list, which keeps whatever elements were added
            // before the JSONException reached the empty catch.
            _permitNotifications = new ArrayList<>();
            JSONArray permitNotifications = getJson().getJSONArray("PermitNotifications");
            if(permitNotifications != null && permitNotifications.length() > 0)
            {
                for(int i = 0; i < permitNotifications.length(); i++){
                    _permitNotifications.add(new PermitNotification(permitNotifications.getJSONObject(i)));
                }
            }
        }
        catch (JSONException e)
        {
        }
    }

    public List<PermitNotification> getPermitNotifications()
    {
        return _permitNotifications;
    }
}
