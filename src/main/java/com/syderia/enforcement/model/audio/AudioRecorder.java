/*
 * Records microphone audio to a uniquely named file in the media directory and announces the saved
 * file to registered listeners. start creates the file name, then configures and starts a
 * MediaRecorder; stop(boolean) stops it and, only when asked to save and the stop succeeded,
 * notifies each listener with the path and name. Calling stop(true) without start finds no
 * recorder, so the stop counts as clean and listeners receive a null path and name.
 */
package com.syderia.enforcement.model.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;
import android.widget.Toast;

import com.syderia.enforcement.viewcontrollers.FileHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AudioRecorder {
	private MediaRecorder _recorder;
	private String _filePathAndName;
	private String _fileName;
	/**
	 * Reset by stop() and read immediately afterwards by stop(boolean); true only when the last
	 * stop threw.
	 */
	private boolean _stopFailed;
    Context _context;
	private List<AudioSavedListener> _listeners = new ArrayList<AudioSavedListener>();
	
	public AudioRecorder(final Context context) {
		_context = context;
	}

	public void start()  {
		try {
			File mediaDir = FileHelper.getMediaDirWithSubDir();
			// A failed directory creation only shows a toast; setup still continues, and any
			// exception it then raises reaches the catch below.
			if (mediaDir.exists() == false && !mediaDir.mkdirs()){
				Log.d("RecordingCapturedHandler", String.format("Can't create directory to save recording: %s", mediaDir.getAbsolutePath()));
				Toast.makeText(_context, "Can't create directory to save recording.", Toast.LENGTH_LONG).show();
			}

			_fileName = String.format("%s.mp3", UUID.randomUUID().toString());
			_filePathAndName = String.format("%s%s%s", mediaDir.getPath(), File.separator,
			_fileName);
            Log.d("Audio File Path", _filePathAndName);
			_recorder = new MediaRecorder();											
			_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);				
			_recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);			
			_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);			
			_recorder.setOutputFile(_filePathAndName);

			// Optional settings, applied only where the platform provides them
			Method[] methods = _recorder.getClass().getMethods();
			// Matches public recorder methods by name and requests a 12200 bit rate and 8000 Hz
			// sampling; a failing invocation is printed and skipped so the remaining setup still
			// runs.
			for (Method m : methods) {
				try {
					if (m.getName().equals("setAudioEncodingBitRate"))
						m.invoke(_recorder, 12200);
					else if (m.getName().equals("setAudioSamplingRate"))
						m.invoke(_recorder, 8000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			_recorder.prepare();
			_recorder.start();
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any setup failure stops and releases the recorder without saving, which logs the
			// file name and shows the could-not-be-saved toast.
			stop(false);
		}
	}
	
	public void stop() {
		_stopFailed = false;
		try {
			if (_recorder != null) {
				_recorder.stop();
				_recorder.reset();   // set state to idle
				_recorder.release();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			_stopFailed = true;
		}
	}
	
	/**
	 * Listeners are told about the file only when isSave is true and the recorder stopped cleanly;
	 * otherwise the file name is kept for the log and no notification is sent.
	 */
	public void stop(boolean isSave) {
		stop();
    
		if(isSave && !_stopFailed) {
			Toast.makeText(_context, "New recording saved", Toast.LENGTH_LONG).show();
			onAudioSaved(_filePathAndName, _fileName);
		}
		else {
			Log.d("RecordingCapturedHandler", "Recording: " + _fileName + " not saved.");
			Toast.makeText(_context, "Recording could not be saved.", Toast.LENGTH_LONG).show();
		}
	}
	
	public void addAudioSavedListener(AudioSavedListener listener) {
		// A listener equal to one already registered is not added again, so it is notified once
		// per save.
		if (_listeners.contains(listener) == false) {
			_listeners.add(listener);
		}
	} 
	
	private void onAudioSaved(String audioFilePath, String audioFileName) {
		for (AudioSavedListener photoListener : _listeners) {
			photoListener.onAudioSaved(audioFilePath, audioFileName);
		}
	}
}
