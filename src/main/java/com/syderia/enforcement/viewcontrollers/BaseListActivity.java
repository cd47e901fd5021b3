/*
 * Base list screen that checks, on create and on every resume, that a current user with an
 * authorization result exists and that internet, GPS and, for users not on the restricted PEO
 * application, Bluetooth are available. Depending on flags that subclasses override, it either
 * finishes the screen or shows a notice. onResume also paints the list in night or day colours,
 * loading application settings first if needed. Result code 6 marks a logout and is passed back up
 * through onActivityResult. Subclasses fill up to six footer buttons, and showing any one of them
 * reveals the footer panel.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.User;

public class BaseListActivity extends ListActivity
{
	/**
	 * Set false when the user check fails and finish() has been called, and true otherwise; both
	 * onCreate and onResume set it, so it reflects the most recent check.
	 */
	protected boolean _canContinue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout supplies the list, the footerButtonPanel and the button1 to button6 ids that
		// the footer helpers below look up.
		setContentView(R.layout.custom_listactivity);
		
		if(getShouldFinishIfNoUser() && (User.getCurrentUser() == null
				|| User.getCurrentUser().getAuthorizationResult() == null))
		{
			_canContinue = false;
			ActivityHelper.onLogout();
			// Result code 6 reaches the caller's onActivityResult; if the caller is also a base
			// screen, it sets 6 and finishes too, so the stack unwinds one screen at a time.
			setResult(6);
			finish();
		}
		else
		{
			_canContinue = true;
			
			//keep screen from going to sleep
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    	
	    	// getShouldCheckForBluetooth dereferences the authorization result, which the user
	    	// check above leaves non-null only while getShouldFinishIfNoUser returns true.
	    	// Example: with Bluetooth off and checking on, the first branch finishes; for a
	    	// restricted PEO user, Bluetooth is ignored and the screen stays if internet and GPS
	    	// are up.
	    	if(getShouldCheckForBluetooth() && getShouldFinishIfNoServices() // we aren't a PEO/RCA app but still need services
		    		&& (!ActivityHelper.hasInternet(this) || !ActivityHelper.hasGPS(this) || !ActivityHelper.hasBluetooth(this)))
	    	{
	    		//close this screen and don't continue to call the web service or Google Maps API
	    		finish();
	    	}
	    	else if(getShouldFinishIfNoServices() && (!ActivityHelper.hasInternet(this) || !ActivityHelper.hasGPS(this)))
	    	{
	    		//close this screen and don't continue to call the web service or Google Maps API
	    		finish();	    		
	    	}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Repeats the onCreate user check on each resume, so a logout that happened while another
		// screen was in front is caught on return; no result code is set on this path.
		if(getShouldFinishIfNoUser() && (User.getCurrentUser() == null
				|| User.getCurrentUser().getAuthorizationResult() == null))
		{
			_canContinue = false;
			ActivityHelper.onLogout();
			finish();
		}
		else
		{
			_canContinue = true;
			
	    	// Restricted PEO users skip Bluetooth, so only internet and GPS are weighed here.
	    	if(!getShouldCheckForBluetooth())
	    	{
	    		if(!getShouldFinishIfNoServices())
	    		{
	    			// With finishing turned off, exactly one notice is chosen: the combined one if
	    			// both are missing, else the internet one, else the GPS one.
	    			if(!ActivityHelper.hasInternet(this) && !ActivityHelper.hasGPS(this))
	    				ActivityHelper.notifyIfHaveNoGPSAndInternet(this);
	    			else if(!ActivityHelper.hasInternet(this))
	    				ActivityHelper.notifyIfHaveNoInternet(this);
	    			else ActivityHelper.notifyIfHaveNoGPS(this);
	    		}
	    		else if(!ActivityHelper.hasInternet(this) || !ActivityHelper.hasGPS(this))
	    		{
	    			finish();
	    		}
	    		else
	    		{
	    			// Even with every service present, the screen closes when the user should view
	    			// jobs and the subclass keeps getShouldCloseOnNotification true.
	    			if(User.getCurrentUser().getShouldViewJobs() && getShouldCloseOnNotification())
	    				finish();
	    		}
	    	}
	    	else
	    	{
	    		if(!getShouldFinishIfNoServices())
	    		{
	    			// When two or three services are missing, the general notice is shown; when
	    			// only one is missing, its own notice is shown. Example: internet and
	    			// Bluetooth off with GPS on fails the first two tests and matches this third
	    			// one, which gives notifyIfHaveNoServices.
	    			if(!ActivityHelper.hasInternet(this) && !ActivityHelper.hasGPS(this) && !ActivityHelper.hasBluetooth(this))
	    			{
	    				ActivityHelper.notifyIfHaveNoServices(this);
	    			}
	    			else if(!ActivityHelper.hasInternet(this) && !ActivityHelper.hasGPS(this))
	    			{
	    				ActivityHelper.notifyIfHaveNoServices(this);
	    			}
	    			else if(!ActivityHelper.hasInternet(this) && !ActivityHelper.hasBluetooth(this))
	    			{
	    				ActivityHelper.notifyIfHaveNoServices(this);
	    			}
	    			else if(!ActivityHelper.hasGPS(this) && !ActivityHelper.hasBluetooth(this))
	    			{
	    				ActivityHelper.notifyIfHaveNoServices(this);
	    			}
	    			else if(!ActivityHelper.hasInternet(this))
	    				ActivityHelper.notifyIfHaveNoInternet(this);
	    			else if(!ActivityHelper.hasGPS(this))
	    				ActivityHelper.notifyIfHaveNoGPS(this);
	    			else ActivityHelper.notifyIfHaveNoBluetooth(this);
	    		}
	    		else if(!ActivityHelper.hasInternet(this) || !ActivityHelper.hasGPS(this) || !ActivityHelper.hasBluetooth(this))
	    		{
	    			finish();
	    		}
	    		else
	    		{
	    			if(User.getCurrentUser().getShouldViewJobs() && getShouldCloseOnNotification())
	    				finish();
	    		}
	    	}
		}

		// Settings load on first use so the night-mode lookup below has an object to read; this
		// runs even when finish() was called above.
		if(ApplicationSettings.getApplicationSettings() == null)
			ApplicationSettings.load(this);

		boolean darkColorTheme = ApplicationSettings.getApplicationSettings().getUsesNightMode();

		if(darkColorTheme)
		{
			// Night mode uses a black list and content root with a dark grey divider; day mode
			// uses white with a light grey divider.
			getListView().setBackgroundColor(0xFF000000);
			ColorDrawable divider = new ColorDrawable(0xFF444444);
			getListView().setDivider(divider);
			findViewById(android.R.id.content).setBackgroundColor(0xFF000000);
		}
		else
		{
			getListView().setBackgroundColor(0xFFFFFFFF);
			ColorDrawable divider = new ColorDrawable(0xFFCCCCCC);
			getListView().setDivider(divider);
			findViewById(android.R.id.content).setBackgroundColor(0xFFFFFFFF);
		}

		// Must follow setDivider, which resets the divider height to the drawable's intrinsic
		// height, and a ColorDrawable has none.
		getListView().setDividerHeight(1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Setting 6 again passes the logout up to this screen's own caller.
		if(resultCode == 6 && getShouldFinishIfNoUser())
		{
			// pass the result on to the previous activity
			setResult(resultCode);
			finish();
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
	    int action = event.getAction();
	    int keyCode = event.getKeyCode();
	        // Both volume keys are consumed on press and release, so they never reach the default
	        // volume handling; only on release in a dev build do they open the send-alert dialog.
	        switch (keyCode)
	        {
		        case KeyEvent.KEYCODE_VOLUME_UP:
		            if (action == KeyEvent.ACTION_UP)
		            {
		            	if(Config.isDev()) // only do this when testing
		            	{
		            		Log.d("Send alert", "tick");
		            		ActivityHelper.showSendAlertDialog(this);
		            	}
		            }
		            return true;
		        case KeyEvent.KEYCODE_VOLUME_DOWN:
		        	if (action == KeyEvent.ACTION_UP)
		        	{
		        		if(Config.isDev()) // only do this when testing
		            	{
		            		Log.d("Send alert", "tick");
		            		ActivityHelper.showSendAlertDialog(this);
		            	}
		        	}
		        	return true;
	    }

	    return super.dispatchKeyEvent(event);
	}
	
	protected boolean getShouldCheckForBluetooth()
	{
		// True unless the authorization marks the user as on the restricted PEO application.
		return !User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication();
	}
	
	/**
	 * 
	 * @return set to true if the activity should close when network, GPS or Bluetooth services are missing
	 */
	protected boolean getShouldFinishIfNoServices()
	{
		// Overriding this to return false makes onCreate and onResume show notices instead of
		// finishing.
		return true;
	}
	
	/**
	 * @return set to true if the activity should close after detecting there is no User data
	 */
	protected boolean getShouldFinishIfNoUser()
	{
		// Returning false skips both user checks and also stops onActivityResult from forwarding
		// code 6.
		return true;
	}
	
	/**
	 * @return set to true to close this activity on resume when the user should view jobs
	 */
	protected boolean getShouldCloseOnNotification()
	{
		return true;
	}
	
	/**
	 * Each numbered show/enable pair drives the button with the matching id; the panel appears
	 * only after some show call.
	 */
	protected void showFooterButton1(String text, OnClickListener onClick)
	{
		showButton(R.id.button1, text, onClick);
	}
	
	protected void setFooterButton1Enabled(boolean isEnabled)
	{
		setButtonEnabled(R.id.button1, isEnabled);
	}
	
	protected void showFooterButton2(String text, OnClickListener onClick)
	{
		showButton(R.id.button2, text, onClick);
	}
	
	protected void setFooterButton2Enabled(boolean isEnabled)
	{
		setButtonEnabled(R.id.button2, isEnabled);
	}
	
	protected void showFooterButton3(String text, OnClickListener onClick)
	{
		showButton(R.id.button3, text, onClick);
	}
	
	protected void setFooterButton3Enabled(boolean isEnabled)
	{
		setButtonEnabled(R.id.button3, isEnabled);
	}
	
	protected void showFooterButton4(String text, OnClickListener onClick)
	{
		showButton(R.id.button4, text, onClick);
	}
	
	protected void setFooterButton4Enabled(boolean isEnabled)
	{
		setButtonEnabled(R.id.button4, isEnabled);
	}
	
	protected void showFooterButton5(String text, OnClickListener onClick)
	{
		showButton(R.id.button5, text, onClick);
	}
	
	protected void setFooterButton5Enabled(boolean isEnabled)
	{
		setButtonEnabled(R.id.button5, isEnabled);
	}
	
	protected void showFooterButton6(String text, OnClickListener onClick)
	{
		showButton(R.id.button6, text, onClick);
	}
	
	protected void setFooterButton6Enabled(boolean isEnabled)
	{
		setButtonEnabled(R.id.button6, isEnabled);
	}
	
	private void showButton(int buttonId, String text, OnClickListener onClick)
	{
		// The cast assumes the id resolves to a Button in the current layout.
		Button button = (Button)findViewById(buttonId);
		button.setText(text);
		button.setOnClickListener(onClick);
		button.setVisibility(Button.VISIBLE);
		showFooterButtonPanel();
	}
	
	private void setButtonEnabled(int buttonId, boolean isEnabled)
	{
		Button button = (Button)findViewById(buttonId);
		button.setEnabled(isEnabled);
	}
	
	private void showFooterButtonPanel()
	{
		LinearLayout buttonPanel = (LinearLayout)findViewById(R.id.footerButtonPanel);
		buttonPanel.setVisibility(LinearLayout.VISIBLE);
	}
}
