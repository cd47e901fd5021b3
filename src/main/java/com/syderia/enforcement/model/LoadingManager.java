/*
 * Passes loading results on to an optional child manager and records a running flag. With no child
 * set, neither callback changes the flag.
 */
package com.syderia.enforcement.model;

public class LoadingManager implements ILoadingManager {
    private ILoadingManager _child;
    protected boolean _isRunning;

    public void setChild(ILoadingManager loadingManager) {
        _child = loadingManager;
    }

    public void onLoadingFinished() {
        if (_child != null) {
            // Success marks the manager as running, and failure marks it as stopped.
            _isRunning = true;
            _child.onLoadingFinished();
        }
    }

    public void onLoadingFailed() {
        if (_child != null) {
            _isRunning = false;
            _child.onLoadingFailed();
        }
    }

    public boolean isRunning() {
        return _isRunning;
    }
}
