/*
 * Describes one HTTP call for QueryServerAsyncTask: the URL, the method, an optional JSON body and
 * an optional delay before sending. The constructor decides the method, GET without a body and
 * POST with one. Static helpers build JSON fragments for request bodies: dates in the
 * "\/Date(ms)\/" form, string arrays, and times of day as "PT…H…M" spans.
 */
package com.syderia.model.web;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class JsonRequest {

    private URL _url;
    private String _method;
    private String _jsonBody;

    private long _delayInMilliseconds;

    /**
     * A malformed URL is swallowed, leaving both _url and _method null.
     */
    public JsonRequest(String url){
        try {
            _url = new URL(url);
            _method = "GET";
        } catch (MalformedURLException urlException) {

        }
    }

    public JsonRequest(String url, String jsonBody) {
        try {
            _url = new URL(url);
            _method = "POST";
            _jsonBody = jsonBody;
        } catch (MalformedURLException urlException) {

        }
    }

    public URL getURL() {
        return this._url;
    }

    public String getMethod() {
        return this._method;
    }

    public String getJsonBody() {
        return this._jsonBody;
    }

    public long getDelayInMilliseconds() {
        return _delayInMilliseconds;
    }

    /**
     * The delay is applied by QueryServerAsyncTask on its background thread before the connection
     * opens.
     */
    public void setDelayInMilliseconds(long _delayInMilliseconds) {
        this._delayInMilliseconds = _delayInMilliseconds;
    }

    public static String ContentType() {
        return "application/json; charset=utf-8";
    }

    public static String toJsonDate(long ms) {
        // The backslashes escape the slashes inside the JSON string. For example, 1500 ms gives
        // \/Date(1500)\/, which a JSON reader decodes to /Date(1500)/.
        return String.format("\\/Date(%d)\\/", ms);
    }

    public static String toJsonDateElement(String name, Date date) {
        String json = null;
        if (date != null) {
            json = String.format("\"%s\":\"%s\"", name, toJsonDate(date.getTime()));
        } else {
            // A null date becomes a JSON null instead of being left out, so the key is always
            // present.
            json = String.format("\"%s\":null", name);
        }
        return json;
    }

    /**
     * For name "tags" and list [a, b] the result is "tags":["a","b"]; an empty list gives
     * "tags":[].
     */
    public static String toJsonStringArrayElement(String name, List<String> array) {
        String json = null;
        if (array != null) {
            StringBuilder builder = new StringBuilder(String.format("\"%s\":[", name));
            boolean first = true;
            for (String value : array) {
                if (!first) {
                    builder.append(",");
                }
                builder.append(String.format("\"%s\"", value));
                first = false;
            }
            builder.append("]");
            json = builder.toString();
        } else {
            json = String.format("\"%s\":null", name);
        }
        return json;
    }

    public static String toJsonTimeSpan(Date date) {
        // Reads the hours and minutes in the default time zone and drops the seconds. For example,
        // 09:05:30 becomes PT9H5M.
        int hours = date.getHours();
        int minutes = date.getMinutes();

        return String.format("PT%dH%dM", hours, minutes);
    }

    public static String toJsonTimeSpanElement(String name, Date date) {
        String json = null;
        if (date != null) {
            json = String.format("\"%s\":\"%s\"", name, toJsonTimeSpan(date));
        } else {
            json = String.format("\"%s\":null", name);
        }
        return json;
    }
}
