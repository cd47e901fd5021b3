/*
 * Base for the app's screens. It requires a signed-in user, checks internet, GPS and optionally
 * Bluetooth, and sets the day or night background. It also provides footer-button and
 * waiting-dialog helpers. Subclasses tune this by overriding the boolean getShould hooks and must
 * check _canContinue after calling super.onCreate. Result code 6 marks a logout and is passed up
 * the activity stack.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.User;

public class BaseActivity extends Activity
{	
	/**
	 * False only when no user or authorization result is present; set in both onCreate and
	 * onResume. Finishing for missing services leaves it true.
	 */
	protected boolean _canContinue;
	private ProgressDialog _waitingDialog;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (getShouldFinishIfNoUser() && (User.getCurrentUser() == null || User.getCurrentUser().getAuthorizationResult() == null))
		{
			_canContinue = false;
			ActivityHelper.onLogout();
			// Result 6 makes the caller's onActivityResult finish it too, so a missing user
			// unwinds the stack.
			setResult(6);
			finish();
		}
		else
		{
			_canContinue = true;
			
			// Keeps the screen on while this activity's window is shown.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			// Missing services end the activity here only when getShouldFinishIfNoServices is
			// true; Bluetooth counts only when getShouldCheckForBluetooth is also true.
			if (getShouldCheckForBluetooth() && getShouldFinishIfNoServices())
			{
				if (!ActivityHelper.hasInternet(this) || !ActivityHelper.hasGPS(this) || !ActivityHelper.hasBluetooth(this))
				{
					finish();
				}
			}
			else if (getShouldFinishIfNoServices())
			{
				if (!ActivityHelper.hasInternet(this) || !ActivityHelper.hasGPS(this))
				{
					finish();
				}
			}
		}
	}
	
	protected void onResume()
	{
		super.onResume();
		
		// Same user check as onCreate, repeated on every resume, but without setting result 6.
		if (getShouldFinishIfNoUser() && (User.getCurrentUser() == null || User.getCurrentUser().getAuthorizationResult() == null))
		{
			_canContinue = false;
			ActivityHelper.onLogout();
			finish();
		}
		else
		{
			_canContinue = true;
			
			// The two hooks give four cases: notify-only or finish, each with or without
			// Bluetooth. In the finish cases, having all services still finishes when the user
			// should view jobs and getShouldCloseOnNotification allows it.
			if (!getShouldCheckForBluetooth())
			{			
				if (!getShouldFinishIfNoServices())
				{
					// The last branch runs even when both are present, calling notifyIfHaveNoGPS.
					if (!ActivityHelper.hasInternet(this) && !ActivityHelper.hasGPS(this))
					{
						ActivityHelper.notifyIfHaveNoGPSAndInternet(this);
					}
					else if (!ActivityHelper.hasInternet(this))
					{
						ActivityHelper.notifyIfHaveNoInternet(this);
					}
					else
					{
						ActivityHelper.notifyIfHaveNoGPS(this);
					}
				}
				else if (ActivityHelper.hasInternet(this) && ActivityHelper.hasGPS(this))
				{
					if (User.getCurrentUser().getShouldViewJobs() && getShouldCloseOnNotification())
					{
						finish();
					}
				}
				else
				{
					finish();
				}
			}
			else if (!getShouldFinishIfNoServices())
			{
				// Two or more missing services give the combined notice, and exactly one gives its
				// own notice. For example, internet off with GPS and Bluetooth on matches no pair
				// and reaches notifyIfHaveNoInternet. With all three present, the last branch
				// calls notifyIfHaveNoBluetooth.
				if ((!ActivityHelper.hasInternet(this) && !ActivityHelper.hasGPS(this) && !ActivityHelper.hasBluetooth(this)) || (!ActivityHelper.hasInternet(this) && !ActivityHelper.hasGPS(this)) || (!ActivityHelper.hasInternet(this) && !ActivityHelper.hasBluetooth(this)) || (!ActivityHelper.hasGPS(this) && !ActivityHelper.hasBluetooth(this)))
				{			
					ActivityHelper.notifyIfHaveNoServices(this);
				}
				else if (!ActivityHelper.hasInternet(this))
				{
					ActivityHelper.notifyIfHaveNoInternet(this);
				}
				else if (!ActivityHelper.hasGPS(this))
				{
					ActivityHelper.notifyIfHaveNoGPS(this);
				}
				else
				{
					ActivityHelper.notifyIfHaveNoBluetooth(this);
				}
			}
			else if (ActivityHelper.hasInternet(this) && ActivityHelper.hasGPS(this) && ActivityHelper.hasBluetooth(this))
			{
				if (User.getCurrentUser() != null && User.getCurrentUser().getShouldViewJobs() && getShouldCloseOnNotification())
				{
					finish();
				}
			}
			else
			{
				finish();
			}
			
			// Settings are loaded lazily so the night-mode flag can pick black or white for the
			// content background.
			if (ApplicationSettings.getApplicationSettings() == null)
			{
				ApplicationSettings.load(this);
			}
			
			if (ApplicationSettings.getApplicationSettings().getUsesNightMode())
			{
				findViewById(android.R.id.content).setBackgroundColor(Color.BLACK);
			}
			else
			{
				findViewById(android.R.id.content).setBackgroundColor(Color.WHITE);
			}
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// A child that finished for logout returned 6; passing it on makes each user-bound
		// activity in the chain finish in turn.
		if (resultCode == 6 && getShouldFinishIfNoUser())
		{
			setResult(resultCode);
			finish();
		}
	}
	
	protected boolean getShouldCheckForBluetooth()
	{
		boolean shouldCheckForBluetooth = true;
		
		try
		{
			// Bluetooth is required unless the authorization result marks a restricted
			// application; any exception, such as a missing user, falls back to requiring it.
			shouldCheckForBluetooth = !User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication();
		}
		catch (Exception ex)
		{
			shouldCheckForBluetooth = true;
		}
		
		return shouldCheckForBluetooth;
	}
	
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		
	    // Both volume keys are always consumed, on down and up, so they never change volume on
	    // these screens. Only the key-up opens the send-alert dialog, and only on a dev build with
	    // the hook allowing it.
	    switch (keyCode)
	    {
	    	case KeyEvent.KEYCODE_VOLUME_UP:
	    	case KeyEvent.KEYCODE_VOLUME_DOWN:
	    	{	 
	    		if (action == KeyEvent.ACTION_UP)
			    {
	    			if (getShouldShowSendAlertDialog() && Config.isDev())
			    	{
	    				Log.d("Send alert", "tick");
	    				ActivityHelper.showSendAlertDialog(this);
			    	}
			    }
	    		
			    return true;
	    	}
	
	        default:
	        {
	            return super.dispatchKeyEvent(event);
	        }
	    }
	}
	
	/**
	 * Each footer pair targets a fixed button id. The layout must contain button1 to button6 and
	 * footerButtonPanel, since the lookups are cast and used without a null check.
	 */
	protected void showFooterButton1(String text, View.OnClickListener clickListener)
	{
		showButton(R.id.button1, text, clickListener);
	}
	
	protected void setFooterButton1Enabled(boolean enabled)
	{
		setButtonEnabled(R.id.button1, enabled);	
	}
	
	protected void showFooterButton2(String text, View.OnClickListener clickListener)
	{
		showButton(R.id.button2, text, clickListener);
	}
	
	protected void setFooterButton2Enabled(boolean enabled)
	{
		setButtonEnabled(R.id.button2, enabled);	
	}
	
	protected void showFooterButton3(String text, View.OnClickListener clickListener)
	{
		showButton(R.id.button3, text, clickListener);
	}
	
	protected void setFooterButton3Enabled(boolean enabled)
	{
		setButtonEnabled(R.id.button3, enabled);	
	}
	
	protected void showFooterButton4(String text, View.OnClickListener clickListener)
	{
		showButton(R.id.button4, text, clickListener);
	}
	
	protected void setFooterButton4Enabled(boolean enabled)
	{
		setButtonEnabled(R.id.button4, enabled);	
	}
	
	protected void showFooterButton5(String text, View.OnClickListener clickListener)
	{
		showButton(R.id.button5, text, clickListener);
	}
	
	protected void setFooterButton5Enabled(boolean enabled)
	{
		setButtonEnabled(R.id.button5, enabled);	
	}
	
	protected void showFooterButton6(String text, View.OnClickListener clickListener)
	{
		showButton(R.id.button6, text, clickListener);
	}
	
	protected void setFooterButton6Enabled(boolean enabled)
	{
		setButtonEnabled(R.id.button6, enabled);	
	}
	
	protected void dismissWaitingDialog()
	{
		if (_waitingDialog != null)
        {
        	_waitingDialog.dismiss();
        }
	}
	
	/**
	 * Any earlier dialog is dismissed first, so only one is tracked. The dialog is indeterminate
	 * and cancellable with back, which calls cancelListener, but touching outside it does not
	 * cancel it.
	 */
	protected ProgressDialog showWaitingDialog(DialogInterface.OnCancelListener cancelListener)
	{
		dismissWaitingDialog();
		
		_waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, cancelListener);
		_waitingDialog.setCanceledOnTouchOutside(false);
		
		return _waitingDialog;
	}
	
	/**
	 * Hooks with defaults; subclasses override them to change the user, service, notification and
	 * alert-dialog behaviour.
	 */
	protected boolean getShouldCloseOnNotification()
	{
		return true;
	}
	
	protected boolean getShouldFinishIfNoServices()
	{
		return true;
	}
	
	protected boolean getShouldFinishIfNoUser()
	{
		return true;
	}
	
	protected boolean getShouldShowSendAlertDialog()
	{
		return true;
	}
	
	private void showButton(int id, String text, View.OnClickListener clickListener)
	{
		Button button = (Button)findViewById(id);
		button.setText(text);
		button.setOnClickListener(clickListener);
		button.setVisibility(View.VISIBLE);
		
		// Showing any button also reveals the panel that holds it.
		showFooterButtonPanel();
	}
	
	private void setButtonEnabled(int buttonId, boolean enabled)
	{
		Button button = (Button)findViewById(buttonId);
		button.setEnabled(enabled);
	}
	
	private void showFooterButtonPanel()
	{
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.footerButtonPanel);
		linearLayout.setVisibility(View.VISIBLE);
	}
}
