/*
 * Callback notified with the officer profile item whose checked state has changed.
 */
package com.syderia.enforcement.viewmodel;

public interface ProfileCheckedListener {
    public void onCheckedChanged(ProfileItem profileItem);
}
