/*
 * Sends the user's credentials to the service's Authorize endpoint on a background task. It turns
 * the reply into either a success or a user-facing error message for its listeners. authorize
 * starts the task; the base class receives the completion and calls onSuccessfulResult or
 * onFailedResult here. These methods set the result or the error text and then notify every
 * listener. A successful reply is still rejected when the account lacks the "peo" role.
 */
package com.syderia.enforcement.model;

import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.model.web.AuthorizeJsonResult;
import com.syderia.model.web.AuthorizeQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;

import org.json.JSONObject;

/**
 * Shared instance used for calling the Authorize web service method
 */
public class AuthorizeManager extends BaseWebServiceManager<AuthorizeJsonResult, AuthorizeManagerListener> {
    /**
     * Created by the first getCurrentInstance call and reused afterwards, so listeners and the
     * last result are shared app-wide.
     */
    private static AuthorizeManager _currentInstance;

    public static AuthorizeManager getCurrentInstance(){
        if (_currentInstance == null)
            _currentInstance = new AuthorizeManager();

        return _currentInstance;
    }

    public void authorize(String applicationId, String email, String hashedPassword){
        // Each value is passed through JSONObject.quote, so quotes or backslashes in an email or
        // password cannot break the JSON body.
        JsonRequest request = new JsonRequest(String.format("%s/Authorize", Config.getSyderiaParkingEnforcementServiceUrl()),
                                              String.format("{\"ApplicationId\":%s, \"UID\":%s, \"Password\":%s, \"ApplicationDetails\":%s}",
                                                            JSONObject.quote(applicationId),
                                                            JSONObject.quote(email),
                                                            JSONObject.quote(hashedPassword),
                                                            JSONObject.quote(Config.getApplicationDetails())));
        // Stores the task so the base class accepts only this task's completion; calling authorize
        // again replaces it, and the earlier task's reply is then ignored.
        _worker = (AuthorizeQueryServerAsyncTask) new AuthorizeQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(request);
    }

    //region QueryServerAsyncTaskNotificationListener implementation

	@Override
	protected void onSuccessfulResult(AuthorizeJsonResult jsonResult){
        Log.d(TAG, "onSuccessfulResult");

        // if successful, verify that the login details are appropriate
        if (jsonResult == null) {
            // A null reply is handled as a failure with the generic credentials message.
            onFailedResult(null);
            return;
        }

        // if the user doesn't have the required role, display that error message to the user
        if (!jsonResult.hasRole("peo")) {
            // The base class has already stored this reply in _result, so getResult still returns
            // it even though listeners receive a failure.
            _errorMessage = "Your username and password are correct but you are unable to log into this application with this account.";

            for (AuthorizeManagerListener listener : _listeners)
                listener.onFailedResult(this);
        } else {
            // success, user can now login
            _result = jsonResult;

            for (AuthorizeManagerListener listener : _listeners)
                listener.onSuccessfulResult(this);
        }
    }

    @Override
	protected void onFailedResult(AuthorizeJsonResult jsonResult) {
        Log.d(TAG, "onFailedResult");

        // The default message covers null replies and unrecognized error codes; the checks below
        // override it in order, and the first match wins.
        _errorMessage = "Please check your credentials and try again.";

        if (jsonResult != null) {
            // a successful result or an unauthorized error means the credentials matched
            if (jsonResult.getSuccess() || jsonResult.hasErrorForCode(10002))
                _errorMessage = "Your username and password are correct but you are unable to log into this application with this account.";
            else if (jsonResult.hasErrorForCode(11030))
                _errorMessage = "This account has not yet been activated. Please check your email and complete the activation process.";
            else if (jsonResult.hasErrorForCode(11031))
                _errorMessage = "It appears that your account has been locked. Please contact support to get your account enabled.";
        }

        for (AuthorizeManagerListener listener : _listeners)
            listener.onFailedResult(this);
    }
    //endregion
}
