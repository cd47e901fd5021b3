/*
 * Holds the code and message of one entry in a response's Errors array; it has no setters.
 */
package com.syderia.model.web;

public class JsonError {

    private int _code;
    private String _message;

    public JsonError(int code, String message) {
        _code = code;
        _message = message;
    }

    public int getCode() {
        return _code;
    }

    public String getMessage() {
        return _message;
    }
}
