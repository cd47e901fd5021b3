package com.syderia.enforcement.viewcontrollers;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.User;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.List;

/**
 * Shared base for map screens. On create and on every resume it closes the activity if there is no
 * signed-in user or no authorization result, or if required services are missing. Subclasses can
 * relax this by overriding the getShould... methods.
 */
public class BaseFragmentActivity extends FragmentActivity
{
	/**
	 * True once the user check has passed in the latest onCreate or onResume. False means finish()
	 * has already been requested, so subclasses should stop their own setup.
	 */
	protected boolean _canContinue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The user check runs first. Every later call to getShouldCheckForBluetooth() reads the
		// current user's authorization result, which the check has just proved is present.
		if(getShouldFinishIfNoUser() && (User.getCurrentUser() == null
			  || User.getCurrentUser().getAuthorizationResult() == null))
		{
			_canContinue = false;
			ActivityHelper.onLogout();
			// Result code 6 is the logout signal. onActivityResult in each base activity forwards
			// it, so every activity in the back stack that requires a user closes in turn.
			setResult(6);
			finish();
		}
		else
		{
			_canContinue = true;
			
			//keep screen from going to sleep
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    	
	    	// Bluetooth is required only when the user does not use the restricted PEO
	    	// application. The second branch covers that case, where only internet and GPS are
	    	// needed.
	    	if(getShouldCheckForBluetooth() && getShouldFinishIfNoServices() // we aren't a PEO/RCA app but still need services
	    		&& (!ActivityHelper.hasInternet(this) || !ActivityHelper.hasGPS(this) || !ActivityHelper.hasBluetooth(this)))
	    	{
	    		//close this screen and don't continue to call the web service or Google Maps API
	    		finish();
	    	}
	    	else if(getShouldFinishIfNoServices()
	    		&& (!ActivityHelper.hasInternet(this) || !ActivityHelper.hasGPS(this)))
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
			
			// Without finishing on missing services, the user is only notified. With finishing
			// enabled, any missing service closes the screen. When everything is available and the
			// user should view jobs, the screen closes so the jobs screen can take over.
			if(!getShouldCheckForBluetooth())
			{
				if(!getShouldFinishIfNoServices())
		    	{
		    		// The final else reaches notifyIfHaveNoGPS even when both services are
		    		// available. It is called in that case too.
		    		if(!ActivityHelper.hasInternet(this) && !ActivityHelper.hasGPS(this))
		    			ActivityHelper.notifyIfHaveNoGPSAndInternet(this);
		    		else if(!ActivityHelper.hasInternet(this))
		    			ActivityHelper.notifyIfHaveNoInternet(this);
		    		else ActivityHelper.notifyIfHaveNoGPS(this);
		    	}
		    	else if(!ActivityHelper.hasInternet(this) || !ActivityHelper.hasGPS(this)) // can't continue without both these services
		    	{
		    		finish();
		    	}
		    	else
		    	{
		    		if(User.getCurrentUser().getShouldViewJobs() && getShouldCloseOnNotification())
		    			finish();
		    	}
			}
			else
			{
		    	// Any two or three missing services share the generic notice. A single missing
		    	// service gets its own notice, checked in the order internet, GPS, Bluetooth.
		    	if(!getShouldFinishIfNoServices())
		    	{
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
		    	//can't continue if we can't talk to the mothership, are flying without a GPS, or still have no bluetooth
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
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only screens that require a user pass the logout code back. A screen that overrides
		// getShouldFinishIfNoUser() to false stops the chain here.
		if(resultCode == 6 && getShouldFinishIfNoUser())
		{
			// pass the result on to the previous activity
			setResult(resultCode);
			finish();
		}
	}
	
	/**
	 * Multiplies by the screen density. For example, at density 2.0 an input of 2 returns 4.0.
	 */
	protected float convertDpToPixels(float dp)
	{
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return dp * metrics.density;
	}
	
	protected float convertDpToPixels(int dp)
	{
		return convertDpToPixels((float)dp);
	}
	
	protected float convertDpToPixels(double dp)
	{
		return convertDpToPixels((float)dp);
	}
	
	protected PolygonOptions createPolygon(List<LatLng> points)
	{
		// Fill alpha 51 is about 20 percent opacity and stroke alpha 153 is about 60 percent, both
		// on the same blue. The stroke width is 2 scaled by density.
		PolygonOptions polygon = new PolygonOptions()
			.fillColor(Color.argb(51, 0, 0, 204))
			.strokeWidth(convertDpToPixels(2))
			.strokeColor(Color.argb(153, 0, 0, 204));
		
		// Points are added in list order, which sets the outline. An empty list gives options with
		// no vertices.
		for(LatLng point : points)
			polygon.add(point);
		
		return polygon;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
	    int action = event.getAction();
	    int keyCode = event.getKeyCode();
	        // Both volume keys are consumed on down and up alike, so the system volume never
	        // changes while this screen has focus. In dev builds only, releasing either key opens
	        // the send-alert dialog.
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
	
	/**
	 * Requires a current user with an authorization result. Calling this before the user check
	 * passes would dereference null.
	 */
	protected boolean getShouldCheckForBluetooth()
	{
		return !User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication();
	}
	
	/**
	 *
	 * @return set to true if the activity should close when network, GPS or Bluetooth services are missing
	 */
	protected boolean getShouldFinishIfNoServices()
	{
		return true;
	}
	
	/**
	 * @return set to true if the activity should close after detecting there is no User data
	 */
	protected boolean getShouldFinishIfNoUser()
	{
		return true;
	}
	
	/**
	 * @return set to true to close this activity on resume when the user should view jobs
	 */
	protected boolean getShouldCloseOnNotification()
	{
		return true;
	}
}
