/*
 * Callbacks receive the finished GetFrogManager; read its result or error message.
 */
package com.syderia.enforcement.model;

public interface GetFrogManagerListener {
    void onSuccessfulResult(GetFrogManager getFrogManager);
    void onFailedResult(GetFrogManager getFrogManager);
}
