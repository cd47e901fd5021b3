/*
 * Takes a ticket reference code, typed or scanned as a barcode, and posts a GetTicket JSON request
 * to open the matching ticket for upgrade. The editor enter key, the Search button and a scan
 * result all call onSearchTicket, which shows a progress dialog and runs a
 * GetTicketQueryServerAsyncTask with this activity as its listener. onPostExecute acts only when
 * the finished task is still _worker, since cancelling the dialog clears that field so a late
 * result is dropped. It then calls onSuccessfulSearch, which stores the ticket on the current user
 * and opens the time or general ticket screen, or it calls onFailedSearch with a message.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.WebTicket;
import com.syderia.enforcement.model.web.GetTicketJsonResult;
import com.syderia.enforcement.model.web.GetTicketQueryServerAsyncTask;
import com.syderia.enforcement.viewmodel.ButtonRowItem;
import com.syderia.enforcement.viewmodel.EditableRowItem;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.model.web.JsonError;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.regions.model.EnforcementRegionsManager;
import com.google.android.gms.vision.barcode.Barcode;
import com.notbytes.barcode_reader.BarcodeReaderActivity;

import java.util.ArrayList;
import java.util.List;

public class TicketSearchActivity extends BaseListActivity implements QueryServerAsyncTaskNotificationListener<GetTicketJsonResult>
{
	/**
	 * Matched in onActivityResult to recognise results coming back from the barcode reader.
	 */
	private static final int BARCODE_READER_ACTIVITY_REQUEST = 1208;
	
    private List<RowItem> _rowItems = new ArrayList<RowItem>();
    
    /**
     * These rows are built once in loadDetails and then reused whenever the list is rebuilt.
     */
    private EditableRowItem _referenceCodeEditText;
	private ButtonRowItem _scanBarcodeButton;
    private ButtonRowItem _searchTicketButton;
	
    /**
     * The request in flight; null when there is none or when the user cancelled the dialog.
     */
    private GetTicketQueryServerAsyncTask _worker;
    private ProgressDialog _waitingDialog;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(_canContinue)
		{
			loadDetails();
			setListAdapter(new RowItemsAdapter(this, _rowItems));
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		if(_canContinue)
		{
			// Clearing on every resume means that coming back from an upgrade screen does not
			// carry the previous web ticket forward.
			User.getCurrentUser().clearCurrentPrinterTicket();
			User.getCurrentUser().clearWebTicket();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    if (resultCode == RESULT_OK) {
	        // The scanned raw value is put in the field and searched straight away, the same as
	        // tapping Search.
	        if (requestCode == BARCODE_READER_ACTIVITY_REQUEST && data != null) {
	        	Barcode barcode = data.getParcelableExtra(BarcodeReaderActivity.KEY_CAPTURED_BARCODE);
				_referenceCodeEditText.setEditTextValue(barcode.rawValue);
		        Toast.makeText(this, barcode.rawValue, Toast.LENGTH_SHORT).show();
		        onSearchTicket();
	        }
	        
	    } else
	        Toast.makeText(this, "error in  scanning", Toast.LENGTH_SHORT).show();

	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The reference field takes focus again each time the window's focus changes.
		if(_referenceCodeEditText != null && _referenceCodeEditText.getEditText() != null) 
		{
			_referenceCodeEditText.getEditText().requestFocus();
		}
	}
	
	///////////////////////
	// QueryServerAsyncTaskNotificationListener
	///////////////////////
	@Override
	public void onPostExecute(QueryServerAsyncTask<GetTicketJsonResult> worker) 
	{
		// A result is dropped unless it belongs to the current worker; a cancelled search has set
		// _worker to null, so its late result is ignored.
		if(_worker != null && worker == _worker)
		{
			_waitingDialog.dismiss();

			try
			{
				// The field is cleared before get() so that a new search can begin right away.
				_worker = null;
				GetTicketJsonResult result = worker.get();		
				
				if(result != null)
				{
					Log.d("GetTicketJsonResult", result.getJsonString());
					
					if(result.getSuccess())
					{
						// A ticket whose frog details are set is refused as not upgradable; any
						// other ticket moves on to the upgrade screen.
						if(result.getTicket().getFrogDetails() == null)
							onSuccessfulSearch(result);	
						else
							onFailedSearch("You cannot upgrade this type of ticket.");	
					}
					else
					{
						ArrayList<JsonError> errors = result.getErrors();
						
						// Each error in the list raises its own dialog. Codes 11006, 11007 and
						// 11032 map to fixed messages; any other error that has a message gets a
						// generic text with its code; an error with an unlisted code and no
						// message shows nothing.
						for(JsonError je : errors)
						{
							if(je.getCode() == 11006)
							{
								onFailedSearch("This ticket has already been upgraded.");
							}
							else if(je.getCode() == 11007)
							{
								onFailedSearch("A ticket with this reference number does not exist.");
							}
							else if(je.getCode() == 11032)
							{
								onFailedSearch("This ticket was issued in another zone. Please select the correct zone to continue with this ticket.");
							}
							else if(je.getMessage() != null)
							{
								onFailedSearch(String.format("An error (%s) occurred - the action was not completed. Please try again.", String.valueOf(je.getCode())));
							}
						}
					}
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	private void loadDetails()
	{
		if(_referenceCodeEditText == null)
		{
	        TextView.OnEditorActionListener callback = new TextView.OnEditorActionListener() 
	        {
	            @Override
	            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) 
	            {
	                // If triggered by an enter key, this is the event; otherwise, this is null.
	                if (actionId == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) 
	                {
	                	onSearchTicket();
	                    return true; // filter out original listener
	                }
	                return false;
	            }
	        };
	        
			_referenceCodeEditText = new EditableRowItem("Ticket Reference Code", callback)
				.setSuggestionsDisabled(true)
				.setInitialValue(Config.getInitialTicketSearchValue())
				.setIsFinalEditText();
			
			// Outside the dev configuration, the field accepts digits only.
			if(!Config.isDev())
			{
				_referenceCodeEditText.setAllowNumbersOnly(true);
			}
		}
		
		if(_searchTicketButton == null)
		{
			View.OnClickListener searchClickListener  = new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					onSearchTicket();
				}
			};
			
			_searchTicketButton = new ButtonRowItem("Search", searchClickListener);
		}
		
		if(_scanBarcodeButton == null)
		{
			View.OnClickListener scanbarcodeListener  = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onScanBarcode();
				}
			};

			_scanBarcodeButton = new ButtonRowItem("Scan Barcode", scanbarcodeListener);
		}

		// The list is cleared and refilled so the order is always: header, field, Search, Scan
		// Barcode.
		_rowItems.clear();
		_rowItems.add(new RowItem("Upgrade Ticket"));
		_rowItems.add(_referenceCodeEditText);
		_rowItems.add(_searchTicketButton);
		_rowItems.add(_scanBarcodeButton);
	}

	private void onScanBarcode() {
		if(isCameraAvailable()) {
			Intent intent = BarcodeReaderActivity.getLaunchIntent(TicketSearchActivity.this, true, false);
			startActivityForResult(intent, BARCODE_READER_ACTIVITY_REQUEST);
		} else
			Toast.makeText(this, "Camera Unavailable", Toast.LENGTH_SHORT).show();
	}

	private void onSearchTicket()
	{
		// An empty field shows a dialog and sends no request.
		if(!_referenceCodeEditText.getEditText().getText().toString().isEmpty())
		{
			Log.d("TicketSearchActivity", "Searching for ticket...");
			
			_waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, 
				new DialogInterface.OnCancelListener() 
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						_worker = null;
					}
				});
			
			_waitingDialog.setCanceledOnTouchOutside(false);

			// Either empty or a JSON fragment that starts with a comma and is added to the end of
			// the body; a region id of R1 gives , "RegionId":"R1".
			String regionId = "";
			if(EnforcementRegionsManager.getCurrentInstance() != null && EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion() != null && 
					EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getId() != null)
			{
				regionId = String.format(", \"RegionId\":\"%s\"", EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getId());
			}
			
			String url = String.format("%s/GetTicket", Config.getSyderiaParkingEnforcementServiceUrl());
			// The reference code passes through Constants.unformatReferenceCode before it is
			// placed in the body.
			String jsonBody = String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"TicketReferenceCode\":\"%s\"%s}", 
					User.getCurrentUser().getAuthorizationResult().getSID(), Config.getApplicationDetails(), Constants.unformatReferenceCode(_referenceCodeEditText.getEditText().getText().toString()), regionId);

			JsonRequest request = new JsonRequest(url, jsonBody);
			
			Log.d("TicketSearchActivity", String.valueOf(request.getURL()));
			
			// The cast is needed because the chained execute call returns the base task type.
			_worker = (GetTicketQueryServerAsyncTask) new GetTicketQueryServerAsyncTask()
				.setQueryServerAsyncTaskListener(this)
				.execute(request);
		}
		else
		{
			ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please enter a reference code.");
		}
	}
	
	private void onSuccessfulSearch(GetTicketJsonResult result)
	{		
		Log.d("TicketSearchActivity", "Successfully completed ticket search");
		
		WebTicket ticket = result.getTicket();
		
		// A ticket that has a parking time zone id opens the time ticket screen; any other ticket
		// opens the general ticket screen.
		Intent intent = ticket.getParkingTimeZoneId() != null ? new Intent(TicketSearchActivity.this, TicketTimeActivity.class) : new Intent(TicketSearchActivity.this, TicketActivity.class);
		
		// The ticket is set before the next screen starts, and onResume clears it again when the
		// user comes back.
		User.getCurrentUser().setWebTicket(ticket);
				
		startActivityForResult(intent, 1);		
	}
	
	private void onFailedSearch(String errorMessage)
	{
		Log.d("TicketSearchActivity", "Failed to complete ticket search");
		ActivityHelper.displayBasicCustomDialog(this, "Oops", errorMessage);
	}

	private boolean isCameraAvailable()
	{
		PackageManager pm = getPackageManager();
		// This feature flag reports whether the device has a back-facing camera.
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

}
