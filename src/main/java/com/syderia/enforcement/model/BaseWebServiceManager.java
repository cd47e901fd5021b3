/*
 * Shared base for managers that run one background server query at a time and pass its typed
 * outcome to listeners. A subclass starts a task and stores it in _worker. onPostExecute checks
 * the finished task against _worker, stores the reply and calls the subclass's success or failure
 * handler. stop clears _worker, so a later completion is ignored.
 */
package com.syderia.enforcement.model;

import android.util.Log;

import com.syderia.model.web.JsonResult;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseWebServiceManager<TJsonResult extends JsonResult<TJsonResult>, TListener extends BaseWebServiceManagerListener> implements QueryServerAsyncTaskNotificationListener<TJsonResult> {
	protected String TAG = this.getClass().getSimpleName();
    protected QueryServerAsyncTask<TJsonResult> _worker;
    protected List<TListener> _listeners = new ArrayList<TListener>();
    protected TJsonResult _result;
    protected String _errorMessage;

    public BaseWebServiceManager(){}

    public void addListener(TListener o){
        // Duplicates are skipped, so each listener is notified at most once per outcome.
        if (!_listeners.contains(o))
            _listeners.add(o);
    }

    public void removeListener(TListener o){
        _listeners.remove(o);
    }

    public void stop() {
        Log.d(TAG, "stop");
        // The task itself keeps running; only its completion is ignored, because onPostExecute no
        // longer matches it.
        _worker = null;
    }

    //region QueryServerAsyncTaskNotificationListener implementation

    /**
     * Handles the finished task unless it was stopped
     */
    @Override
    public void onPostExecute(QueryServerAsyncTask<TJsonResult> task) {
        // The identity check drops completions of stopped or replaced tasks.
        if (_worker != null && _worker == task) {
            _worker = null;
            TJsonResult jsonResult = null;
            try {
                // An interrupted or failed task leaves jsonResult null, which is then handled as a
                // failure.
                jsonResult = task.get();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (jsonResult == null) {
                // Passes null to the failure handler and leaves the previous _result in place.
                onFailedResult(null);
                return;
            } else {
                _result = jsonResult;
            }

            Log.d(TAG, jsonResult.getJsonString());
            if (jsonResult.getSuccess())
                onSuccessfulResult(jsonResult);
            else
                onFailedResult(jsonResult);
        }
    }
    //endregion

    // make it easy for implementing classes to clear the result object
    protected void clearResult() {
        _result = null;
    }

    public TJsonResult getResult() {
        return _result;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    protected abstract void onSuccessfulResult(TJsonResult jsonResult);
    protected abstract void onFailedResult(TJsonResult jsonResult);
}
