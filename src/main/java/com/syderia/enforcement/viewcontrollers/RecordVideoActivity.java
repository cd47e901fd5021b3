/*
 * Shows the camera preview for recording videos that are attached to the current user's printer
 * ticket, with a strip of four thumbnail buttons paged by prev/next arrows. The record button
 * toggles recording through CamcorderView, which reports finished clips back through onVideoSaved
 * and onMaxDurationReached. A saved clip is added to the ticket with a thumbnail, and the strip
 * scrolls to show it. The photo and audio buttons release the recorder and camera, then finish
 * this screen and open the matching capture screen; they ignore taps while recording.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.MediaFile;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.printing.Ticket;
import com.syderia.enforcement.model.video.CamcorderView;
import com.syderia.enforcement.model.video.VideoSavedListener;

import java.util.ArrayList;

public class RecordVideoActivity extends BaseActivity implements VideoSavedListener{
	private CamcorderView _camcorderView;
	private ImageButton _recordVideoButton;
	private boolean _isRecording;
	private Ticket _ticket;
	private Button _photoButton;
	private Button _videoButton;
	private Button _audioButton;
	private ProgressDialog _waitingDialog;
	/**
	 * The four thumbnail slots in layout order; slot i shows the ticket's video at position i +
	 * _offset.
	 */
	private ArrayList<ImageButton> _buttons = new ArrayList<ImageButton>();
	private ImageButton _prevVideoButton;
	private ImageButton _nextVideoButton;
	/**
	 * Position of the first video shown in the strip; updateButtons resets it to 0 when it is
	 * negative or when every video fits in the slots.
	 */
	private int _offset = 0;
	/**
	 * True only for the updateButtons call inside onCreate, so that call disables every slot and
	 * arrow instead of reading the ticket's videos.
	 */
	private boolean _firstRun = true;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set-up runs only when the base activity's _canContinue flag is set; onResume checks the
		// same flag, and onPause checks for null fields instead.
		if (_canContinue)
		{
			setContentView(R.layout.record_video);
			
			_camcorderView = (CamcorderView) findViewById(R.id.camcorderView);
			_camcorderView.addVideoSavedListener(this);
			_camcorderView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					_camcorderView.autoFocus();					
				}
			});
			_isRecording = false;
			// Read once here; onVideoSaved adds each recorded clip to this ticket.
			_ticket = User.getCurrentUser().getCurrentPrinterTicket();
			
			_prevVideoButton = (ImageButton) findViewById(R.id.prevVideoButton);
			_prevVideoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					_offset--;				
					updateButtons();
				}
			});

			_buttons.add( (ImageButton) findViewById(R.id.video1Button));
			_buttons.add( (ImageButton) findViewById(R.id.video2Button));
			_buttons.add( (ImageButton) findViewById(R.id.video3Button));
			_buttons.add( (ImageButton) findViewById(R.id.video4Button));
			
			_nextVideoButton = (ImageButton) findViewById(R.id.nextVideoButton);
			_nextVideoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					_offset++;
					
					updateButtons();					
				}
			});
			
			_recordVideoButton = (ImageButton) findViewById(R.id.recordVideoButton);
			_recordVideoButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (_isRecording)
					{
						stopRecording();
					}
					else
					{
						// Recording starts only if the recorder could be prepared; otherwise the
						// state stays idle and the failure is only logged.
						if (_camcorderView.prepareMediaRecorder())
						{
							// The mode buttons are made unclickable so their touch handlers ignore
							// taps until stopRecording restores them; the null checks guard the
							// fields that are assigned later in onCreate.
							if (_photoButton != null)
							{
								_photoButton.setClickable(false);
							}
							if (_audioButton != null)
							{
								_audioButton.setClickable(false);
							}
							_camcorderView.startRecording();
							_isRecording = true;
							_recordVideoButton.setSelected(true);
							// LightingColorFilter multiplies each color channel, so the 0xFF0000
							// multiplier keeps only red and tints the button red; stopRecording's
							// 0xFFFFFF multiplier restores the normal colors.
							_recordVideoButton.getBackground().setColorFilter(new LightingColorFilter(0xFF0000, 0));
							Toast.makeText(RecordVideoActivity.this, "Recording...", Toast.LENGTH_LONG).show();
						}
						else
						{
							Log.d("Camera","Failed");
						}
					}
				}
			});
			
			// Runs while _firstRun is still true, so all slots and arrows start disabled; later
			// calls, such as from onWindowFocusChanged, fill them in.
			updateButtons();
			_firstRun = false;
			
			_photoButton = (Button) findViewById(R.id.PhotoButton);
			_photoButton.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Acts only on finger release and only while clickable, which is false during
					// recording.
					if (event.getAction() == MotionEvent.ACTION_UP && v.isClickable())
					{
						_videoButton.setPressed(false);
						_photoButton.setSelected(true);
						_photoButton.setPressed(true);
						// The dialog cannot be cancelled by the user; onPause dismisses it as this
						// activity finishes.
						_waitingDialog = ProgressDialog.show(RecordVideoActivity.this, null, getString(R.string.ProgressDialogMessage), true, false);
						// Recorder and camera are released before switching so the next screen can
						// open them.
						_camcorderView.releaseMediaRecorder();
						_camcorderView.releaseCamera();
						
						Intent intent = new Intent(RecordVideoActivity.this, CapturePhotoActivity.class);					
						finish();
						overridePendingTransition(R.anim.hold, android.R.anim.fade_out);
						startActivity(intent);
						return true;
					}	
					return false;
				}
			});
			
			_videoButton = (Button) findViewById(R.id.VideoButton);
			// Video is the current mode, so its button is shown pressed and ignores clicks;
			// onResume applies this again.
			_videoButton.setClickable(false);
			_videoButton.setPressed(true);

			_audioButton = (Button) findViewById(R.id.AudioButton);
			_audioButton.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP && v.isClickable())
					{
						_videoButton.setPressed(false);
						_audioButton.setSelected(true);
						_audioButton.setPressed(true);
						_waitingDialog = ProgressDialog.show(RecordVideoActivity.this, null, getString(R.string.ProgressDialogMessage), true, false);
						_camcorderView.releaseMediaRecorder();
						_camcorderView.releaseCamera();
						Intent intent = new Intent(RecordVideoActivity.this, RecordAudioActivity.class);						
						finish();
						overridePendingTransition(R.anim.hold, android.R.anim.fade_out);
						startActivity(intent);
						return true;
					}	
					return false;
				}
			});
			
		}
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    	if (_canContinue)
    	{
			// The preview is restarted on every resume because onPause releases the camera.
			_camcorderView.startPreview();
			
			if (_videoButton != null)
			{
				_videoButton.setClickable(false);
				_videoButton.setPressed(true);
			}
    	}
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		if (_waitingDialog != null)
			_waitingDialog.dismiss();
		// An active recording is stopped before the release so the button tint and mode buttons
		// are reset.
		if (_isRecording)
		{
			stopRecording();
		}
		if (_camcorderView != null)
		{
			_camcorderView.releaseMediaRecorder();
			_camcorderView.releaseCamera();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		updateButtons();
	}	

	@Override
	public void onVideoSaved(String videoPath, String ticket) {
		Log.d("RecordVideoActivity", String.format("onVideoSaved %s %s", videoPath, ticket));
		if (_ticket != null)
		{
			// Index just past the last "/Syderia/" segment; with no match lastIndexOf gives
			// -1, so start equals the segment length minus one and the check below rejects it.
			int start = videoPath.lastIndexOf("/Syderia/") + "/Syderia/".length();
			// Only paths under a Syderia directory are stored, as the relative remainder, e.g.
			// "/sdcard/Syderia/a.mp4" becomes "a.mp4".
			if (start >= "/Syderia/".length())
			{
				// The thumbnail is built from the full path, while the ticket stores only the
				// relative name.
				Bitmap videoThumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);				
				_ticket.addMediaFile(new MediaFile(videoPath.substring(start), MediaFile.MediaType.Video, videoThumb));
				
				
				// If the newest video lies past the last visible slot, the strip scrolls so the
				// last four show: with 7 videos and offset 0, 0 + 4 < 7, so the offset becomes 3
				// and slots show videos 3 to 6.
				if (_offset + _buttons.size() < User.getCurrentUser().getCurrentPrinterTicket().getMediaFiles(MediaFile.MediaType.Video, false).size())
				{
					_offset = User.getCurrentUser().getCurrentPrinterTicket().getMediaFiles(MediaFile.MediaType.Video, false).size() - _buttons.size();
				}			
				updateButtons();
			}		
		}
	}

	@Override
	public void onMaxDurationReached() {
		Log.d("RecordVideoActivity.onMaxDurationReached", "tick");
		// Stops as if the user had pressed the record button, resetting the recording flag and
		// button state.
		stopRecording();		
	}
	
	private void updateButtons()
	{
		if (_firstRun)
		{
			for(ImageButton button: _buttons)
			{
				button.setEnabled(false);
			}
			
			_prevVideoButton.setEnabled(false);
			_nextVideoButton.setEnabled(false);
		}
		else
		{
			int count = User.getCurrentUser().getCurrentPrinterTicket().getMediaFiles(MediaFile.MediaType.Video, false).size();
			
			// With 3 videos and 4 slots the offset is forced to 0, so the strip always starts at
			// the first video.
			if (_offset < 0 || count <= _buttons.size())
			{
				_offset = 0;
			}
			
			for(int index = 0; index < _buttons.size(); index++)
			{
				// Slots past the last video, or holding a null entry, are disabled and show the
				// generic movie icon.
				if (_ticket.getMediaFiles(MediaFile.MediaType.Video, false).size() > (index+_offset))
				{
					if (_ticket.getMediaFiles(MediaFile.MediaType.Video, false).get(index+_offset) != null)
					{								
						setupButton(index, true);
						setButtonImage(_buttons.get(index), index + _offset);
					}
					else
					{
						setupButton(index, false);
						_buttons.get(index).setImageResource(R.drawable.ic_menu_movie_file);
					}
				}
				else
				{
					setupButton(index, false);
					_buttons.get(index).setImageResource(R.drawable.ic_menu_movie_file);
				}
			}
			
			
			// With 6 videos and 4 slots the offset runs from 0 to 2: prev is enabled at offsets 1
			// and 2, next at offsets 0 and 1 because offset + 4 < 6.
			if (count > _buttons.size() && _offset > 0)
			{
				_prevVideoButton.setEnabled(true);
			}
			else
			{
				_prevVideoButton.setEnabled(false);
			}
			
			if (count > _buttons.size() && (_offset + _buttons.size() < count))
			{
				_nextVideoButton.setEnabled(true);
			}
			else
			{
				_nextVideoButton.setEnabled(false);
			}
		}		
	}
	
	private void setupButton(int number, boolean isEnabled)
	{
		// The video position is captured when the listener is set; updateButtons sets a new
		// listener on every slot at each refresh, so a click opens the video shown then.
		final int imageOffset = _offset + number;
		if (number < 4)
			_buttons.get(number).setEnabled(isEnabled);
		_buttons.get(number).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent launchActivity = new Intent(RecordVideoActivity.this, ViewVideoActivity.class);
				launchActivity.putExtra("com.syderia.enforcement.viewcontrollers.ViewVideoActivity.VideoPos", imageOffset);
				launchActivity.putExtra("com.syderia.enforcement.viewcontrollers.ViewVideoActivity.VideoFileName", _ticket.getMediaFiles(MediaFile.MediaType.Video, false).get(imageOffset).getFilename());
				RecordVideoActivity.this.startActivity(launchActivity);
			}
		});
	}
	
	private void setButtonImage(ImageButton button, int index)
	{
		button.setImageBitmap(_ticket.getMediaFiles(MediaFile.MediaType.Video, false).get(index).getThumbnail());		
	}
	
	private void stopRecording()
	{
		// Called from the record toggle, onPause and onMaxDurationReached; it clears the flag and
		// red tint and makes the mode buttons clickable again.
		_camcorderView.stopRecording(true);
		_isRecording = false;
		_recordVideoButton.setSelected(false);
		_recordVideoButton.getBackground().setColorFilter(new LightingColorFilter(0xFFFFFF, 0));			
		if (_photoButton != null)
		{
			_photoButton.setClickable(true);
		}
		if (_audioButton != null)
		{
			_audioButton.setClickable(true);
		}	
	}

}
