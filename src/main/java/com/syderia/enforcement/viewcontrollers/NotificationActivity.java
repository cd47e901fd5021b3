/*
 * Each time this activity resumes, it shows an alert about new infringements and replaces any
 * dialog left from an earlier resume. Either button cancels system notification id 1, closes the
 * dialog, records on the current user whether jobs should be opened, and finishes.
 * MainMenuActivity.onResume reads that flag and opens jobs once.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewmodel.CustomDialog;

/**
 * Displays a notification to the user when onResume is called. Usually this would be because the user
 * clicked a notification.
 *
 */
public class NotificationActivity extends BaseActivity {

	CustomDialog _notificationDialog;
	
    @Override
    protected void onResume() {
        super.onResume();
        
        // Dismissing the earlier dialog keeps a second resume from stacking two alerts.
        if(_notificationDialog != null) {
        	_notificationDialog.dismiss();
        }

        _notificationDialog = new CustomDialog(this, "Alert");
		_notificationDialog.showTextView("New infringements found.");
		_notificationDialog.setPrimaryButton("View Jobs", new View.OnClickListener(){
			public void onClick(View v){
				dismissNotification(true);
			}
		});
		_notificationDialog.showSecondaryButton("Dismiss", new View.OnClickListener(){
			public void onClick(View v){
				dismissNotification(false);
			}
		});
		_notificationDialog.show();
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	private void dismissNotification(boolean getJobs) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1);
		
		_notificationDialog.dismiss();
		
		User.getCurrentUser().setShouldViewJobs(getJobs);
		
		finish();
	}
	
}
