/*
 * Callback that receives the finished task once its result reaches the UI thread.
 */
package com.syderia.model.web;

public interface QueryServerAsyncTaskNotificationListener <TJsonResult extends JsonResult<TJsonResult>> {

    void onPostExecute(QueryServerAsyncTask<TJsonResult> task);

}
