/*
 * Pairs a success flag with a string value; the constructor that takes only the flag sets the
 * value to an empty string rather than null.
 */
package com.syderia.enforcement.viewmodel;

public class CheckRequiredStringResult {
    private boolean _success;
    private String _value;

    public CheckRequiredStringResult(boolean success) {
        _success = success;
        _value = "";
    }

    public CheckRequiredStringResult(boolean success, String value) {
        _success = success;
        _value = value;
    }

    public boolean getSuccess() { return _success; }

    public String getValue() { return _value; }
}
