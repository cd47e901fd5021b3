/*
 * Base for server replies. loadJson parses a body that carries Success and Errors fields. When
 * Success is true it calls the onParse hook, and subclasses read their own fields there through
 * getJson. A JSONException ends loading silently and leaves whatever was set so far. Static
 * helpers turn raw JSON string values into Java types, mapping null, the empty string or the text
 * "null" to null, false or zero.
 */
package com.syderia.model.web;

import com.google.android.gms.maps.model.Polygon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResult<T>  {

    private String _jsonString;
    private JSONObject _json;
    private boolean _success;
    private ArrayList<JsonError> _errors;

    public void loadJson(String jsonString) {
        try {
            _jsonString = jsonString;

            _json = new JSONObject(_jsonString);
            // A missing or non-boolean Success throws and ends loading. _json has already been set
            // by then, but _errors has not.
            _success = _json.getBoolean("Success");

            _errors = new ArrayList<JsonError>();
            // A missing Errors array throws too, so onParse is skipped even when Success was true
            // and _errors stays an empty list.
            JSONArray errorsJson = _json.getJSONArray("Errors");
            if (errorsJson != null && errorsJson.length() > 0) {
                for (int i = 0; i < errorsJson.length(); i++) {
                    JSONObject errorJson = errorsJson.getJSONObject(i);
                    // Codes are read as long and narrowed to int.
                    _errors.add(new JsonError((int) errorJson.getLong("Code"), errorJson.getString("Message")));
                }
            }

            // onParse runs last, after Success and Errors have been read, so subclasses can rely
            // on both.
            if (_success) {
                onParse();
            }

        } catch (JSONException jSONException) {

        }
    }

    public String getJsonString() {
        return _jsonString;
    }

    public JSONObject getJson() {
        return _json;
    }

    public boolean getSuccess() {
        boolean success = false;
        // False when the body could not be parsed as a JSON object, or when Success was false.
        if (_json != null && _success) {
            success = true;
        }
        return success;
    }

    public ArrayList<JsonError> getErrors() {
        return _errors;
    }

    public JsonError getErrorByCode(int code) {
        // Null when loadJson stopped before it created the error list, for example on an
        // unparsable body.
        if (_errors == null) {
            return null;
        }
        for (JsonError error : _errors) {
            if (error.getCode() == code) {
                return error;
            }
        }
        return null;
    }

    public boolean hasErrorForCode(int code) {
        return getErrorByCode(code) != null;
    }

    /**
     * Hook for subclasses; it is only called from loadJson when Success is true.
     */
    protected void onParse() {

    }

    // json mapper helpers

    public static Date fromJsonDate(String date){

        if(date == null || date.equals("null") || date.isEmpty()){
            return null;
        }

        // Strips the wrapper, so "/Date(1500)/" becomes "1500". A value with a zone suffix such as
        // "1500+0100" then makes parseLong throw NumberFormatException.
        String onlyMilliseconds = date.replace("/Date(","").replace(")/","");

        return new Date(Long.parseLong(onlyMilliseconds));
    }

    public static String fromJsonString(String str){

        if(str == null || str.equals("null") || str.isEmpty()){
            return null;
        }

        return str;
    }

    public static Date fromLocalJsonDate(String date){
        if(date == null || date.equals("null") || date.isEmpty()){
            return null;
        }

        String onlyMilliseconds = date.replace("/Date(","").replace(")/","");

        Date newDate;

        // A "-" suffix subtracts the offset and a "+" suffix adds it. Only a value with no sign is
        // parsed as plain milliseconds.
        if(onlyMilliseconds.contains("-")){
            String[] dateStrings = onlyMilliseconds.split("-");
            // The first two digits are hours and the rest are minutes over 60. For example,
            // "1000+0130" gives (1 + 30/60) h = 5,400,000 ms, so the result is the Date at
            // 5,401,000 ms.
            Long offsetInMilliseconds = (long) ((Double.parseDouble(dateStrings[1].substring(0, 2)) + Double.parseDouble(dateStrings[1].substring(2)) / 60) * 60 * 60 * 1000);
            newDate = new Date(Long.parseLong(dateStrings[0]) - offsetInMilliseconds);
        }else if(onlyMilliseconds.contains("+")){
            String[] dateStrings = onlyMilliseconds.split("\\+");
            Long offsetInMilliseconds = (long) ((Double.parseDouble(dateStrings[1].substring(0, 2)) + Double.parseDouble(dateStrings[1].substring(2)) / 60) * 60 * 60 * 1000);
            newDate = new Date(Long.parseLong(dateStrings[0]) + offsetInMilliseconds);
        }else{
            newDate = new Date(Long.parseLong(onlyMilliseconds));
        }
        return newDate;
    }

    public static Date fromUTCJsonDate(String date){
        if(date == null || date.equals("null") || date.isEmpty()){
            return null;
        }

        String onlyMilliseconds = date.replace("/Date(","").replace(")/","");

        Date newDate = null;

        // Shifts the instant by the offset as fromLocalJsonDate does, formats it in GMT, then
        // parses that text back in the default time zone. The resulting Date's local fields
        // therefore show the shifted GMT time, with milliseconds dropped.
        if(onlyMilliseconds.contains("-")){
            String[] dateStrings = onlyMilliseconds.split("-");
            Long offsetInMilliseconds = (long) ((Double.parseDouble(dateStrings[1].substring(0, 2)) + Double.parseDouble(dateStrings[1].substring(2)) / 60) * 60 * 60 * 1000);
            try {

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                String dateFormatted = formatter.format(new Date(Long.parseLong(dateStrings[0]) - offsetInMilliseconds));
                SimpleDateFormat formatterToDate = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
                newDate = formatterToDate.parse(dateFormatted);

            } catch (Exception e) {
                e.printStackTrace();

            }

        }else if(onlyMilliseconds.contains("+")){
            String[] dateStrings = onlyMilliseconds.split("\\+");
            Long offsetInMilliseconds = (long) ((Double.parseDouble(dateStrings[1].substring(0, 2)) + Double.parseDouble(dateStrings[1].substring(2)) / 60) * 60 * 60 * 1000);
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                String dateFormatted = formatter.format(new Date(Long.parseLong(dateStrings[0]) + offsetInMilliseconds));
                SimpleDateFormat formatterToDate = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
                newDate = formatterToDate.parse(dateFormatted);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }else{
            newDate = new Date(Long.parseLong(onlyMilliseconds));
        }

        return newDate;
    }



    /**
     * Boolean.parseBoolean gives true only for "true", ignoring case; any other text is false.
     */
    public static boolean fromJsonBoolean(String bool){

        if(bool == null || bool.equals("null") || bool.isEmpty()){
            return false;
        }

        return Boolean.parseBoolean(bool);
    }

    public static double fromJsonDouble(String dbl){
        if(dbl == null || dbl.equals("null") || dbl.isEmpty()){
            return 0.0;
        }
        // Non-numeric text throws NumberFormatException instead of returning 0.0.
        return Double.parseDouble(dbl);
    }


    public static int fromJsonInteger(String integer){

        if(integer == null || integer.equals("null") || integer.isEmpty()){
            return 0;
        }

        return Integer.parseInt(integer);

    }

    public static long fromJsonLong(String value){

        if(value == null || value.equals("null") || value.isEmpty()){
            return 0;
        }

        return Long.parseLong(value);
    }

    public static Polygon fromJsonPolygon(String polygon){
        return null;
    }
}
