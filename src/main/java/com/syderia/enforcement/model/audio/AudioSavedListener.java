/*
 * Callback receiving the full path and file name of a saved recording.
 */
package com.syderia.enforcement.model.audio;

public interface AudioSavedListener {
	public void onAudioSaved(String audioFilePath, String audioFileName);
}
