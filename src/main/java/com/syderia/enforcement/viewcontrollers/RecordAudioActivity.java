/*
 * Records audio clips for the current user's current printer ticket and shows them four at a time
 * on numbered buttons, each of which opens a playback screen. The record button either stops a
 * recording in progress through onStopRecording or starts a new one. onPause also calls
 * onStopRecording. When the recorder reports a saved file, onAudioSaved trims the path, adds it to
 * the ticket as a recording and moves the paging window so the new clip is visible. updateButtons
 * pages through the ticket's recordings using _offset, and only fills the slots once onCreate has
 * cleared _firstRun. The photo and video buttons finish this screen and open the matching capture
 * screen.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.MediaFile;
import com.syderia.enforcement.model.MediaFile.MediaType;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.audio.AudioRecorder;
import com.syderia.enforcement.model.audio.AudioSavedListener;
import com.syderia.enforcement.model.printing.Ticket;

import java.util.ArrayList;

public class RecordAudioActivity extends BaseActivity implements AudioSavedListener 
{
	/**
	 * Shown when leaving for the photo or video screen, and dismissed in onPause so the dialog
	 * does not stay up once this screen is paused.
	 */
	private ProgressDialog _waitingDialog;

	// View
	private Button _audioButton;
	/**
	 * The photo and video buttons are looked up after the record listener is attached, so that
	 * listener and onStopRecording check them for null.
	 */
	private Button _photoButton;
	private Button _videoButton;
	private TextView _recordingTextView;
	
	/**
	 * The four recording slots in display order; a slot's index in this list is the buttonOffset
	 * passed to setupButton.
	 */
	private ArrayList<Button> _buttons = new ArrayList<Button>();
	private ImageButton _recordRecordingButton;
	private ImageButton _nextRecordingButton;
	private ImageButton _prevRecordingButton;
	
	/**
	 * Index of the recording shown in the first slot. The arrows change it by one, and
	 * updateButtons resets it to 0 when it is negative or when every recording fits in the slots.
	 */
	private int _offset = 0;
	/**
	 * While true, updateButtons disables every slot and both arrows without reading the ticket;
	 * onCreate sets it to false right after the first call.
	 */
	private boolean _firstRun = true;
	
	// State
	private boolean _isRecording;
	/**
	 * Registered with this activity as its save listener, so onAudioSaved is called with the
	 * stored file.
	 */
	private AudioRecorder _audioRecorder;
	
	private Chronometer _chronometer;
	
	// Model
	private Ticket _ticket;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if(_canContinue)
        {
		    setContentView(R.layout.record_audio);
		    
		    _isRecording = false;
		    
		    _audioRecorder = new AudioRecorder(this);
		    _audioRecorder.addAudioSavedListener(this);
		    
		    _chronometer = (Chronometer)findViewById(R.id.chronometer);
		    
		    _recordingTextView = (TextView)findViewById(R.id.recordingTextView);
		    
		    // Read once here, but updateButtons and onAudioSaved also ask the user for the current
		    // ticket when they count recordings.
		    _ticket = User.getCurrentUser().getCurrentPrinterTicket();
		    
		    _prevRecordingButton = (ImageButton)findViewById(R.id.prevRecordingButton);
		    _prevRecordingButton.setOnClickListener(new View.OnClickListener()
		    {
				public void onClick(View v)
				{
					// May drop below zero; updateButtons clamps it back to 0.
					_offset--;
					updateButtons();
				}
		    });
		    
		    // Set up the list of recording buttons.
		    _buttons.add((Button)findViewById(R.id.recording1Button));
		    _buttons.add((Button)findViewById(R.id.recording2Button));
		    _buttons.add((Button)findViewById(R.id.recording3Button));
		    _buttons.add((Button)findViewById(R.id.recording4Button));
		    
		    _nextRecordingButton = (ImageButton)findViewById(R.id.nextRecordingButton);
		    _nextRecordingButton.setOnClickListener(new View.OnClickListener()
		    {
				public void onClick(View v) 
				{
					_offset++;
					updateButtons();
				}
		    });
		    
		    _recordRecordingButton = (ImageButton)findViewById(R.id.recordRecordingButton);		    
		    _recordRecordingButton.setOnClickListener(new View.OnClickListener()
		    {
				// onStopRecording returns true only if it stopped a recording, so taps alternate
				// between stopping and starting. While recording, the photo and video buttons stay
				// unclickable until onStopRecording makes them clickable again.
				public void onClick(View v)
				{
					//stop recording, and if not recording at all start it
					if(!onStopRecording())
					{
						//were not recording, so lets begin!
						if(_photoButton != null)
						{
							_photoButton.setClickable(false);
						}
						if(_videoButton != null) {
							_videoButton.setClickable(false);
						}
						_audioRecorder.start();
						_recordingTextView.setText("Recording");
						_isRecording = true;
						_recordRecordingButton.setSelected(true);
						_recordRecordingButton.setImageResource(R.drawable.mic_on);
						
						
						//start timer
						_chronometer.setBase(SystemClock.elapsedRealtime());
						// The base was just set to the current elapsed time, so the displayed time
						// counts up from zero for each new recording.
						_chronometer.start();
						
					}
				}
		    });
		    
		    // Runs while _firstRun is still true, so everything starts disabled;
		    // onWindowFocusChanged fills the slots later.
		    updateButtons();
		    
		    _firstRun = false;
		    
		    // Settings are loaded if they are not yet in memory, because the night-mode check
		    // below reads them.
		    if (ApplicationSettings.getApplicationSettings() == null)
			{
				ApplicationSettings.load(this);
			}

			if (ApplicationSettings.getApplicationSettings().getUsesNightMode())
			{
				_recordRecordingButton.setBackgroundColor(Color.BLACK);
			}
			else
			{
				_recordRecordingButton.setBackgroundColor(Color.WHITE);

				_recordingTextView.setTextColor(Color.BLACK);
				_chronometer.setTextColor(Color.BLACK);
			}
						
			_photoButton = (Button)findViewById(R.id.PhotoButton);
			// Only a finger lift navigates away; other touch events return false and are not
			// consumed here.
			_photoButton.setOnTouchListener(new View.OnTouchListener() 
			{
		        public boolean onTouch(View v, MotionEvent event) 
		        {
		    		if (event.getAction() == MotionEvent.ACTION_UP)
		    		{
		    			// _audioButton is assigned at the end of onCreate, which has finished
		    			// before any touch can arrive.
		    			_audioButton.setPressed(false);
		    			_photoButton.setPressed(true);
		    			
		    			// Show a dialog that a photo data is being loaded.
		    			_waitingDialog = ProgressDialog.show(RecordAudioActivity.this, null, getString(R.string.ProgressDialogMessage), true, false);

		    			// Begin an intent to capture a reason photo.
		    			Intent nextScreen = new Intent(RecordAudioActivity.this, CapturePhotoActivity.class);
		    	            	
		    			// Start the next activity.
		    			finish();
		    			// This screen is finished first, the fade-out transition is set, and then
		    			// the photo screen is started.
		    			overridePendingTransition(R.anim.hold, android.R.anim.fade_out);
		    			startActivity(nextScreen);
		    		
		    			return true;
		    		}
		    			
		    		return false;
		        }
		    });
		    
			_videoButton = (Button)findViewById(R.id.VideoButton);
			_videoButton.setOnTouchListener(new View.OnTouchListener() 
			{
		        public boolean onTouch(View v, MotionEvent event) 
		        {
		    		if (event.getAction() == MotionEvent.ACTION_UP)
		    		{
		    			_audioButton.setPressed(false);
		    			_videoButton.setPressed(true);
		    			
		    			// Show a dialog that video data is being loaded.
		    			_waitingDialog = ProgressDialog.show(RecordAudioActivity.this, null, getString(R.string.ProgressDialogMessage), true, false);

		    			// Begin an intent to capture a reason video.
		    			Intent nextScreen = new Intent(RecordAudioActivity.this, RecordVideoActivity.class);
		    	            	
		    			// Start the next activity.
		    			finish();
		    			overridePendingTransition(R.anim.hold, android.R.anim.fade_out);
		    			startActivity(nextScreen);
		    		
		    			return true;
		    		}
		    			
		    		return false;
		        }
		    });
			
			_audioButton = (Button) findViewById(R.id.AudioButton);
			// The audio tab is shown as pressed and made unclickable to mark it as the current
			// screen; onResume applies the same state again.
			_audioButton.setClickable(false);
			_audioButton.setPressed(true);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Resetting the base makes the chronometer show zero on return.
		if (_canContinue)
		{
			//Initialize the chronometer.
			_chronometer.setBase(SystemClock.elapsedRealtime());

			if (_audioButton != null)
			{
				_audioButton.setClickable(false);
				_audioButton.setPressed(true);
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Dismiss the waiting dialog.
		if(_waitingDialog != null)
		{
			_waitingDialog.dismiss();
		}
		
		// Ends any recording in progress when the screen is paused; the returned flag is not
		// needed here.
		onStopRecording();
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
    	// Refreshes the slots whenever focus changes, such as when this screen first gets focus
    	// after onCreate or when returning from the playback screen.
    	updateButtons();
    }

	@Override
	public void onAudioSaved(String fileName, String filePath)
	{
		Log.d("RecordAudioActivity", String.format("onAudioSaved %s %s", fileName, filePath));

		if(_ticket != null)
		{
			// Only the part after "/Syderia/" is stored. The marker's length is skipped, so
			// "/x/Syderia/a.3gp" saves "a.3gp". Paths without the marker are not added to the
			// ticket.
			int splitIndex = fileName.lastIndexOf("/Syderia/");
			if(splitIndex >= 0)
			{
				//dont need to have the full path substring form after the "/Syderia/" and account for that string size
				splitIndex+="/Syderia/".length();
				String fileNameToSave = fileName.substring(splitIndex);
				MediaFile m = new MediaFile(fileNameToSave, MediaType.Recording, null);
				_ticket.addMediaFile(m);
				
				//increase the offset if were adding a recording and we can add another recording
				if(_offset + _buttons.size() >= User.getCurrentUser().getCurrentPrinterTicket().getMediaFiles(MediaType.Recording, false).size())
				{
				}
				else
				{
					//set the offset to be only after new recording matches offset
					_offset = User.getCurrentUser().getCurrentPrinterTicket().getMediaFiles(MediaType.Recording, false).size() - _buttons.size();
				}
				
				// Offset example with 4 slots and offset 0: after a save that brings the count to
				// 6, 0 + 4 < 6, so offset becomes 6 - 4 = 2 and the slots show recordings 3 to 6
				// with the newest last. With 3 recordings the offset stays as it is.
				updateButtons();
			}
		}
	}
	
	private void updateButtons()
	{
		if (_firstRun)
		{
		     for (Button b : _buttons)
		     {
		    	 b.setEnabled(false);
		     }
		     _prevRecordingButton.setEnabled(false);
		     _nextRecordingButton.setEnabled(false);
		}
		else
		{
		     // The count comes from the user's current ticket, while the slot loop below reads
		     // _ticket.
		     int count = User.getCurrentUser().getCurrentPrinterTicket().getMediaFiles(MediaType.Recording, false).size();

		     // Example: 3 recordings and 4 slots force the offset to 0, so all three show.
		     if (_offset < 0 || count <= _buttons.size())
		     {
		    	 _offset = 0;
		     }
		     
		     //fill all the buttons with valid recordings, and then disable the rest
		     for (int index = 0; index < _buttons.size(); index++)
		     {
		    	// A slot whose offset + index is past the end of the list, or whose entry is null,
		    	// is disabled and left blank.
		    	if(_ticket.getMediaFiles(MediaType.Recording, false).size() > (_offset + index))
		    	{
		    		MediaFile currentMedia = _ticket.getMediaFiles(MediaType.Recording, false).get(_offset + index);
		    		//setup it enabled
		    		if(currentMedia != null)
		    		{
		    			setupButton(index, true);
		    		}
		    		else
		    		{
		    			setupButton(index, false);
		    		}
		    	}
		    	else
				{
		    		setupButton(index, false);
				}
		     }
		     
		     // Example: count 6 and offset 2 enable prev (2 > 0) and disable next, since 2 + 4 is
		     // not less than 6.
		     if (count > _buttons.size() && _offset > 0)
		     {
		    	_prevRecordingButton.setEnabled(true);
		     }
		     else
		     {
		    	 _prevRecordingButton.setEnabled(false);
		     }
		     if (count > _buttons.size() && _offset + _buttons.size() < count)
		     {
		    	 _nextRecordingButton.setEnabled(true);
		     }
		     else
		     {
		    	 _nextRecordingButton.setEnabled(false);
		     }
		}
	}
	
	private void setupButton(int buttonOffset, boolean enabled)
	{
		// The absolute recording index, captured for the click handler. Button text is
		// 1-based: offset 2 with button 0 shows "3".
		final int recordingIndex = _offset + buttonOffset;
		// Only the first four slots get their enabled state and text set; onCreate adds exactly
		// four buttons.
		if(buttonOffset < 4)
		{			
			_buttons.get(buttonOffset).setEnabled(enabled);
			_buttons.get(buttonOffset).setText(((enabled)?String.valueOf(recordingIndex + 1):""));
		}
		// A listener is attached even to disabled buttons. It reads the recording at
		// recordingIndex only when clicked.
		_buttons.get(buttonOffset).setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v)
			{
				Intent nextScreen = new Intent(RecordAudioActivity.this, ViewRecordingActivity.class);
				nextScreen.putExtra("com.syderia.enforcement.viewcontrollers.ViewRecordingActivity.RecordingPos", recordingIndex);
				nextScreen.putExtra("com.syderia.enforcement.viewcontrollers.ViewRecordingActivity.RecordingFileName", _ticket.getMediaFiles(MediaType.Recording, false).get(recordingIndex).getFilename());
        		startActivity(nextScreen);
			}
	    });
	}
	
	/**
	 * Returns true only when a recording was in progress and stop completed. Exceptions are
	 * printed and swallowed, so the result stays false. If stop itself throws, _isRecording
	 * remains true.
	 */
	private boolean onStopRecording()
	{
		boolean result = false;
		try
		{
			if(_isRecording)
			{
				_audioRecorder.stop(true);
				_recordingTextView.setText("Not Recording");
				_isRecording = false;
				_recordRecordingButton.setSelected(false);
				_recordRecordingButton.setImageResource(R.drawable.mic_off);
				result = true;
				_chronometer.stop();

				// Reenable the menu buttons.
				if (_photoButton != null)
				{
					_photoButton.setClickable(true);
				}
				if (_videoButton != null)
				{
					_videoButton.setClickable(true);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return result;
	}
}
