package com.syderia.enforcement.model;

/**
 * Base interface for web service manager listeners
 */
public interface BaseWebServiceManagerListener {
}
