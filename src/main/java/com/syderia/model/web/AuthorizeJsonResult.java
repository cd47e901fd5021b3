/*
 * Holds the reply to an authorize request. onParse fills it after JsonResult.loadJson has found
 * Success true. It reads the session id, expiry, roles, two flags that default to true when absent
 * or null, an officer id and optional alternative accounts. When alternatives are present, an
 * entry built from the primary SID and expiry is put first, so index 0 stands for the primary
 * account. Callers set the selected index; getSID and getSelectedAlternativeAccount then read
 * through it.
 */
package com.syderia.model.web;

import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.AlternativeAccount;
import com.syderia.enforcement.model.WebApplicationConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AuthorizeJsonResult extends JsonResult<AuthorizeJsonResult> {

    private String _sid;
    private Date _expiresOn;
    private List<String> _roles;

    private boolean _usesRestrictedPEOApplication;
    private WebApplicationConfiguration _applicationConfiguration;

    private boolean _canUseDefaultEnforcementProfile;

    private String _officerId;

    private ArrayList<AlternativeAccount> _alternativeAccounts;

    /**
     * Index into _alternativeAccounts, where 0 is the primary account. It defaults to 0 and the
     * setter does not check it against the list size.
     */
    private int _selectedAccountIndex;

    public AuthorizeJsonResult() {
        super();
    }

    public String getSID() {
        String sid = _sid;
        // Index 0 keeps the primary SID. With a list of [primary, alt1, alt2], index 2 returns
        // alt2's SID.
        if (_selectedAccountIndex > 0) {
            sid = _alternativeAccounts.get(_selectedAccountIndex).getSID();
        }
        return sid;
    }

    public String getApplicationDetails() {
        // Comes from Config, not from the JSON reply.
        return Config.getApplicationDetails();
    }

    public Date getExpiresOn() {
        return _expiresOn;
    }

    /**
     * Compares ignoring case, so a required role "admin" matches a granted role "Admin".
     */
    public boolean hasRole(String role) {
        for (String prop : _roles) {
            if (role.compareToIgnoreCase(prop) == 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasExpired() {
        Date now = new Date(System.currentTimeMillis());
        // True only once the current time is strictly after _expiresOn. At the exact expiry
        // instant it is still valid.
        return now.after(this._expiresOn);
    }

    public boolean getUsesRestrictedPEOApplication() {
        return _usesRestrictedPEOApplication;
    }

    public void setUsesRestrictedPEOApplication(boolean value) {
        _usesRestrictedPEOApplication = value;
    }

    public WebApplicationConfiguration getApplicationConfiguration() {
        return _applicationConfiguration;
    }

    public void setApplicationConfiguration(WebApplicationConfiguration value) {
        _applicationConfiguration = value;
    }

    public boolean getCanUseDefaultEnforcementProfile(){
        return _canUseDefaultEnforcementProfile;
    }

    public String getOfficerId(){

        // Returns an empty string instead of null when no officer id was sent, or when it was sent
        // as empty or as the text "null".
        String officerId = "";

        if(_officerId != null && !_officerId.isEmpty()){
            officerId = _officerId;
        }

        return officerId;

    }

    public List<AlternativeAccount> getAlternativeAccounts() {
        return _alternativeAccounts;
    }

    public int getSelectedAlternativeAccountIndex() {
        return this._selectedAccountIndex;
    }

    public void setSelectedAlternativeAccountIndex(int index) {
        this._selectedAccountIndex = index;
    }

    public AlternativeAccount getSelectedAlternativeAccount() {
        AlternativeAccount selected = null;
        // Returns null when no alternatives were sent or the array was empty, since the list is
        // then left empty.
        if (_alternativeAccounts != null && !_alternativeAccounts.isEmpty()) {
            selected = _alternativeAccounts.get(_selectedAccountIndex);
        }
        return selected;
    }

    @Override
    protected void onParse() {
        // Calls the base hook first, then reads the fields from the JSON that loadJson already
        // parsed.
        super.onParse();

        try {
            _sid = getJson().getString("SID");
            // Expects the "/Date(ms)/" form. Any other text makes fromJsonDate throw
            // NumberFormatException, which is not caught here.
            _expiresOn = JsonResult.fromJsonDate(getJson().getString("ExpiresOn"));

            _roles = new ArrayList<String>();
            // getJSONArray throws when UserRoles is missing, which jumps to the catch block and
            // skips all the fields below.
            JSONArray rolesJson = getJson().getJSONArray("UserRoles");
            if (rolesJson != null && rolesJson.length() > 0) {
                for (int i = 0; i < rolesJson.length(); i++) {
                    _roles.add(rolesJson.getString(i));
                }
            }

            // isNull is true both for a missing key and for a JSON null, and both cases default
            // the flag to true.
            if (!getJson().isNull("UsesRestrictedPEOApplication")) {
                _usesRestrictedPEOApplication = getJson().getBoolean("UsesRestrictedPEOApplication");
            } else {
                _usesRestrictedPEOApplication = true;
            }

            if(!getJson().isNull("CanUseDefaultEnforcementProfile")){
                _canUseDefaultEnforcementProfile = getJson().getBoolean("CanUseDefaultEnforcementProfile");
            }else{
                _canUseDefaultEnforcementProfile = true;
            }
            Log.d("CanUseDefaultEnforcementProfile", String.valueOf(_canUseDefaultEnforcementProfile));

            // optString gives "" for a missing key, and fromJsonString turns that (and the text
            // "null") into null.
            _officerId = JsonResult.fromJsonString(getJson().optString("OfficerId"));

            _alternativeAccounts = new ArrayList<AlternativeAccount>();
            if (!getJson().isNull("AlternativeAccounts")) {

                JSONArray alternativeAccountsJson = getJson().getJSONArray("AlternativeAccounts");
                // An empty array adds nothing at all, not even the primary entry, so the list
                // stays empty.
                if (alternativeAccountsJson != null && alternativeAccountsJson.length() > 0) {
                    // The primary account comes first, followed by the alternatives
                    _alternativeAccounts.add(new AlternativeAccount(_sid, _expiresOn));
                    for (int i = 0; i < alternativeAccountsJson.length(); i++) {
                        _alternativeAccounts.add(new AlternativeAccount(alternativeAccountsJson.getJSONObject(i)));
                    }
                }
            }
        } catch (JSONException jSONException) {
            // A parse failure leaves the fields set so far and the rest at their defaults, except
            // that missing roles become an empty list.
            jSONException.printStackTrace();
            if (_roles == null) {
                _roles = new ArrayList<String>();
            }
        }
    }
}
