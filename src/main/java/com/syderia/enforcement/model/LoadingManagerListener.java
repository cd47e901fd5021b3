package com.syderia.enforcement.model;

/**
 * Single callback receiving the LoadingManager that produced a successful result.
 */
public interface LoadingManagerListener {
    void onSuccessfulResult(LoadingManager loadingManager);
}
