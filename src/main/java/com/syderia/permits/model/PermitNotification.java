/*
 * Parses one notification with its type, state and recorded time from JSON, and also holds static
 * slots for the current notification list and the one selected from it. The static setters only
 * swap references, so every later reader sees the same list and object until they are replaced or
 * cleared.
 */
package com.syderia.permits.model;

import com.syderia.model.web.JsonResult;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PermitNotification {

    /**
     * Static, so these are shared across the whole process; both start null until set.
     */
    private static List<PermitNotification> _permitNotifications;
    private static PermitNotification _selectedPermitNotification;

    private String _id;
    private PermitNotificationType _permitNotificationType;
    private PermitNotificationState _permitNotificationState;
    private Date _recordedOn;

    public PermitNotification(JSONObject json){
        // Id and the nested type and state objects are required; if one is missing the
        // JSONException is dropped and the later fields stay null.
        try {
            _id = json.getString("Id");
            _permitNotificationType = new PermitNotificationType(json.getJSONObject("PermitNotificationType"));
            _permitNotificationState = new PermitNotificationState(json.getJSONObject("PermitNotificationState"));
            _recordedOn = JsonResult.fromJsonDate(json.optString("RecordedOn"));
        } catch (JSONException e){
        }
    }

    public String getId(){
        return  _id;
    }

    public PermitNotificationType getPermitNotificationType(){
        return _permitNotificationType;
    }

    public PermitNotificationState getPermitNotificationState(){
        return _permitNotificationState;
    }

    public Date getRecordedOn(){
        return _recordedOn;
    }

    public static List<PermitNotification> getCurrentPermitNotifications(){
        return _permitNotifications;
    }

    public static void setCurrentPermitNotifications(List<PermitNotification> permitNotifications){
        _permitNotifications = permitNotifications;
    }

    public static PermitNotification getCurrentPermitNotification(){
        return _selectedPermitNotification;
    }

    public static void setCurrentPermitNotification(PermitNotification permitNotification){
        _selectedPermitNotification = permitNotification;
    }

    public static void clearCurrentPermitNotification(){
        _selectedPermitNotification = null;
    }
}
