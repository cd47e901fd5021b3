/*
 * Runs one JsonRequest on a background thread. It waits out the optional delay, opens an HTTP
 * connection with JSON content headers, writes the body when there is one and reads the whole
 * reply into a string. A new result of the given class is then created by reflection and filled
 * through loadJson. Any exception along the way yields a null result. Back on the UI thread, the
 * listener is given the task itself rather than the result.
 */
package com.syderia.model.web;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;

public class QueryServerAsyncTask <TJsonResult extends JsonResult<TJsonResult>> extends AsyncTask<JsonRequest, Integer, TJsonResult> {

    private QueryServerAsyncTaskNotificationListener<TJsonResult> _queryServerAsyncTaskListener;
    /**
     * The class is kept because the generic type is erased at runtime. It needs a public
     * no-argument constructor for newInstance in create.
     */
    private Class<TJsonResult> _TJsonResultClass;

    public QueryServerAsyncTask(Class<TJsonResult> TJsonResultClass) {
        super();
        _TJsonResultClass = TJsonResultClass;
    }

    public QueryServerAsyncTask<TJsonResult> setQueryServerAsyncTaskListener(QueryServerAsyncTaskNotificationListener<TJsonResult> listener) {
        _queryServerAsyncTaskListener = listener;
        return this;
    }

    @Override
    protected TJsonResult doInBackground(JsonRequest... jsonRequests) {

        // Only the first request is used; any others are ignored.
        JsonRequest jsonRequest = jsonRequests[0];

        try {
            if (jsonRequest.getDelayInMilliseconds() > 0) {
                Thread.sleep(jsonRequest.getDelayInMilliseconds());
            }

            HttpURLConnection APIConnection = (HttpURLConnection) jsonRequest.getURL().openConnection();

            APIConnection.setUseCaches(false);
            APIConnection.setRequestMethod(jsonRequest.getMethod());
            APIConnection.setRequestProperty("Content-Type", jsonRequest.ContentType());
            APIConnection.setRequestProperty("Accept", jsonRequest.ContentType());

            APIConnection.setAllowUserInteraction(false);
            APIConnection.setDoInput(true);
            // A null or empty body leaves output off, so nothing is written for GET requests.
            boolean hasBody = jsonRequest.getJsonBody() != null && jsonRequest.getJsonBody().length() > 0;
            if(hasBody){
                APIConnection.setDoOutput(true);
            }

            APIConnection.connect();

            // The body is written after connect and before the reply is read, as HttpURLConnection
            // expects.
            if(hasBody){
                DataOutputStream dataOutputStream  = new DataOutputStream (APIConnection.getOutputStream () );
                dataOutputStream .write (jsonRequest.getJsonBody().getBytes("UTF-8"));
                dataOutputStream .flush();
                dataOutputStream .close();
            }

            // For HTTP error statuses, getInputStream throws an IOException, so those calls end in
            // the catch and return null.
            BufferedInputStream bufferedInputStream = new BufferedInputStream( APIConnection.getInputStream() );
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[512];
            while ((nRead = bufferedInputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();
            byte[] byteArray = buffer.toByteArray();
            // Decodes with the platform's default charset, not a charset from the response
            // headers.
            String jsonString = new String(byteArray);

            return create(_TJsonResultClass, jsonString);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TJsonResult jsonResult) {
        if (_queryServerAsyncTaskListener != null) {
            // The listener is called before the base method and receives the task, not jsonResult.
            _queryServerAsyncTaskListener.onPostExecute(this);
        }

        super.onPostExecute(jsonResult);
    }

    /**
     * Returns null if the class cannot be instantiated. Parse failures inside loadJson do not
     * reach here because loadJson catches them itself.
     */
    public TJsonResult create(Class<TJsonResult> cls, String jsonString) {
        try {
            TJsonResult instance = cls.newInstance();
            instance.loadJson(jsonString);
            return instance;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
