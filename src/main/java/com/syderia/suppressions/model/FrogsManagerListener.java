/*
 * Callbacks a FrogsManager raises when a frog update starts, succeeds or fails.
 */
package com.syderia.suppressions.model;

public interface FrogsManagerListener {
	void onFrogsUpdating(FrogsManager frogsManager);
	void onSuccessfulResult(FrogsManager frogsManager);
	void onFailedResult(FrogsManager frogsManager);
}
