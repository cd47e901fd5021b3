/*
 * Callback that User invokes for each location fix it accepts.
 */
package com.syderia.enforcement.model;

public interface UserNotificationListener {

	void onLocationUpdated(User user);

}
