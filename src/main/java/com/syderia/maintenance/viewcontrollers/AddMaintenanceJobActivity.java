/*
 * Screen for filing a new maintenance job against the bay held in MaintenanceFrog's static current
 * slot. onCreate builds a list of row items (four task checkboxes, a reference code, a street-name
 * button and a description field), and onResume copies the bay's street name onto that button.
 * Save validates the input, shows a cancelable progress dialog, builds the JSON body by hand and
 * starts an AddMaintenanceJobQueryServerAsyncTask with this activity as listener. _worker serves
 * as the in-flight marker: saves are ignored while it is set, and onPostExecute acts only on the
 * task it still holds.
 */
package com.syderia.maintenance.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewcontrollers.ActivityHelper;
import com.syderia.enforcement.viewcontrollers.BaseListActivity;
import com.syderia.enforcement.viewmodel.ButtonRowItem;
import com.syderia.enforcement.viewmodel.CheckedRowItem;
import com.syderia.enforcement.viewmodel.CustomDialog;
import com.syderia.enforcement.viewmodel.EditableRowItem;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.maintenance.model.MaintenanceFrog;
import com.syderia.maintenance.model.web.AddMaintenanceJobJsonResult;
import com.syderia.maintenance.model.web.AddMaintenanceJobQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddMaintenanceJobActivity extends BaseListActivity implements QueryServerAsyncTaskNotificationListener<AddMaintenanceJobJsonResult>
{
	// --------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Setup runs only when the base activity's _canContinue flag is set; onResume checks the
		// same flag, because _frog and the row items exist only after this block.
		if(_canContinue)
		{
			initializeFooterButtons();
			
			// A bay must be selected before this screen starts; with none set, getBayName on the
			// next line fails.
			_frog = MaintenanceFrog.getCurrentMaintenanceFrog();
			setTitle(String.format("Maintenance Job - %s", _frog.getBayName()));
			
			// One listener serves both text rows: the Done action hides the keyboard (always for
			// the description field's EditText) and consumes the event, while any other action
			// returns false so default handling continues.
			OnEditorActionListener onEditorActionListener = new OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean handled = false;
					
					if(actionId == EditorInfo.IME_ACTION_DONE)
					{
						ActivityHelper.dismissSoftKeyboard(AddMaintenanceJobActivity.this, _comment.getEditText());
						handled = true;
					}
					
					return handled;
				}
			};
			
			_referenceCode = new EditableRowItem("Reference code", onEditorActionListener);
			_replacementRequired = new CheckedRowItem("Sensor Replacement Required", false);
			_bayNameReplacementRequired = new CheckedRowItem("Space Name Replacement Required", false);
			// This "Repair Required" row supplies the CleaningRequired flag in the request.
			_cleaningRequired = new CheckedRowItem("Repair Required", false);
			_incorrectParkingTimeZone = new CheckedRowItem("Incorrect Parking Time Zone", false);
			_comment = new EditableRowItem("Description of issue", onEditorActionListener).setCapSentences(true);
			
			// Add order is display order: "Tasks" header, four checkboxes, "Details" header,
			// reference code, then the street name button and description added below.
			_rowItems.add(new RowItem("Tasks"));
			_rowItems.add(_replacementRequired);
			_rowItems.add(_bayNameReplacementRequired);
			_rowItems.add(_cleaningRequired);
			_rowItems.add(_incorrectParkingTimeZone);
			_rowItems.add(new RowItem("Details"));
			_rowItems.add(_referenceCode);
			
			OnClickListener onButtonRowClicked = new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onEditStreetName();
				}
			};
			
			_editStreetNameButton = new ButtonRowItem("Street Name", onButtonRowClicked).setStyleForLeftAlignment(true);
			_rowItems.add(_editStreetNameButton);
			
			_rowItems.add(_comment);
			setListAdapter(new RowItemsAdapter(this, _rowItems));
		}
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(_canContinue)
		{
			// Also runs on return from the street-name screen, so a name set on the bay since
			// onCreate replaces the button text; with none set the button keeps its "Street Name"
			// label.
			if(_frog.getStreetName() != null)
				_editStreetNameButton.setButtonName(_frog.getStreetName().getName());
		}
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onPostExecute(QueryServerAsyncTask<AddMaintenanceJobJsonResult> task)
	{
		// A null or different worker means the user cancelled the progress dialog, so a late result is ignored.
		if(_worker != null && task == _worker)
		{
			_waitingDialog.dismiss();
			
			try
			{
				// Cleared before the result is read, so a new save is possible whatever the
				// outcome, including an exception.
				_worker = null;
				AddMaintenanceJobJsonResult jsonResult = task.get();
				// A null result gets the same generic message as an exception.
				if(jsonResult != null)
				{
					if(jsonResult.getSuccess())
						onSuccessfullyAddedMaintenanceJob();
					else
						onFailedToAddMaintenanceJob(jsonResult);
				}
				else
					onFailedToAddMaintenanceJob(null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				onFailedToAddMaintenanceJob(null);
			}
		}
	}
	
	// --------------------------------------------------------------------------------------------------------------------------------
	private List<RowItem> _rowItems = new ArrayList<RowItem>();
	private MaintenanceFrog _frog;
	private ButtonRowItem _editStreetNameButton;
	private EditableRowItem _referenceCode;
	private CheckedRowItem _replacementRequired;
	private CheckedRowItem _bayNameReplacementRequired;
	private CheckedRowItem _cleaningRequired;
	private CheckedRowItem _incorrectParkingTimeZone;
	private EditableRowItem _comment;
	/**
	 * Created by each accepted save; its cancel listener clears _worker.
	 */
	private ProgressDialog _waitingDialog;
	/**
	 * Null when idle or after the progress dialog is cancelled; onPostExecute compares the
	 * finished task to it by reference.
	 */
	private AddMaintenanceJobQueryServerAsyncTask _worker;
	
	// --------------------------------------------------------------------------------------------------------------------------------
	private void initializeFooterButtons()
	{
		// Save is the only footer button and calls saveJob.
		showFooterButton1("Save", onSaveButtonClicked());
	}
	
	private OnClickListener onSaveButtonClicked()
	{
		return new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveJob();
			}
		};
	}
	
	private void onEditStreetName()
	{
		// No result is requested; onResume rereads the bay's street name when this screen returns.
		Intent intent = new Intent(this, MaintenanceStreetNamesActivity.class);
		startActivity(intent);
	}
	
	private void onSuccessfullyAddedMaintenanceJob()
	{
		final CustomDialog customDialog = new CustomDialog(this, "Success");
		customDialog.showTextView("The maintenance job has been added.");
		customDialog.setPrimaryButton("Ok", new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				customDialog.dismiss();
				// Clearing the selection and returning result code 2 happen only after the user
				// taps Ok, not when the save succeeds.
				MaintenanceFrog.clearCurrentMaintenanceFrog();
				setResult(2);
				finish();
			}
		});
		customDialog.show();
	}
	
	private void onFailedToAddMaintenanceJob(AddMaintenanceJobJsonResult jsonResult)
	{
		// Used for null results, exceptions and any error code not matched below.
		String description = "An error occurred - the action was not completed. Please try again.";
		if(jsonResult != null)
		{
			// 113151 is checked before 113150, so when a result carries both, only the street-name
			// message is shown.
			if(jsonResult.getErrorByCode(113151) != null)
				description = "Please select a street name.";
			else if(jsonResult.getErrorByCode(113150) != null)
				description = "Please enter a description of the issue.";
		}
		
		ActivityHelper.displayBasicCustomDialog(this, "Oops", description);
	}
	
	// Escapes user text for embedding inside a JSON string literal
	private static String escapeJson(CharSequence value)
	{
		// JSONObject.quote escapes quotes, backslashes and control characters and adds surrounding
		// quotes, which the substring removes: a"b becomes "a\"b" and then a\"b; null or empty
		// input yields an empty string.
		String quoted = JSONObject.quote(value == null ? null : value.toString());
		return quoted.substring(1, quoted.length() - 1);
	}
	
	private void saveJob()
	{
		// Taps while a request is pending do nothing.
		if(_worker == null)
		{
			// With no task checked, an empty description (after trim) gets the general prompt and
			// a non-empty one gets "select a task"; once any task is checked the job is sent, even
			// with a blank description.
			if(!_replacementRequired.getIsChecked() && !_bayNameReplacementRequired.getIsChecked() &&
					!_cleaningRequired.getIsChecked() && !_incorrectParkingTimeZone.getIsChecked() &&
					_comment.getEditText().getText().toString().trim().length() == 0)
				ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please enter some maintenance job details.");
			else if(!_replacementRequired.getIsChecked() && !_bayNameReplacementRequired.getIsChecked() &&
					!_cleaningRequired.getIsChecked() && !_incorrectParkingTimeZone.getIsChecked())
				ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please select a task.");
			else
			{
				// Arguments make the dialog indeterminate and cancelable; cancelling only nulls
				// _worker so the late result is ignored, and the request keeps running.
				_waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, new OnCancelListener()
				{
					public void onCancel(DialogInterface arg0)
					{
						_worker = null;
					}
				});
				
				// Touches outside do not dismiss it; only the back key cancels.
				_waitingDialog.setCanceledOnTouchOutside(false);
				
				// LocationNameId is added only when a street name is set, with its leading comma
				// so it sits after Comment inside the closing brace.
				String postArgs = "";
				if(_frog.getStreetName() != null)
					postArgs = String.format(", \"LocationNameId\":\"%s\"", _frog.getStreetName().getId());
				
				// Only the reference code and description go through escapeJson; the booleans
				// format as bare true or false, giving JSON literals, e.g.
				// "ReplacementRequired":true, "CleaningRequired":false.
				JsonRequest jsonRequest = new JsonRequest(String.format("%s/AddMaintenanceJob", Config.getSyderiaMaintenanceServiceUrl()),
						String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"FrogId\":\"%s\", \"ReferenceCode\":\"%s\", \"ReplacementRequired\":%s, \"BayNameReplacementRequired\":%s, \"CleaningRequired\":%s, \"IncorrectParkingTimeZone\":%s, \"Comment\":\"%s\"%s}",
								User.getCurrentUser().getAuthorizationResult().getSID(), Config.getApplicationDetails(), _frog.getId(), escapeJson(_referenceCode.getEditText().getText()),
								_replacementRequired.getIsChecked(), _bayNameReplacementRequired.getIsChecked(), _cleaningRequired.getIsChecked(),
								_incorrectParkingTimeZone.getIsChecked(), escapeJson(_comment.getEditText().getText()), postArgs));
				
				// Storing the started task blocks further saves and lets onPostExecute recognise
				// this request's result.
				_worker = (AddMaintenanceJobQueryServerAsyncTask) new AddMaintenanceJobQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).
						execute(jsonRequest);
			}
		}
	}
}
