/*
 * Shows the current user's printer ticket with a Print Ticket button and a status row, and sends
 * the ticket's printer bytes to a paired Bluetooth printer through a PrinterAsyncTask. The task's
 * progress and result messages are written into the status row through the listener callbacks.
 * Only one job runs at a time: _printWorker is set when a job starts and cleared when its result
 * arrives. Footer buttons open printer setup, can ask the opener for a new ticket with result 7,
 * or clear the user's tickets and finish with result 1; the back button does nothing.
 */
package com.syderia.enforcement.viewcontrollers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.UploadManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.UserApplicationSettings;
import com.syderia.enforcement.model.printing.PrintJob;
import com.syderia.enforcement.model.printing.PrinterAsyncTask;
import com.syderia.enforcement.model.printing.PrinterAsyncTaskNotificationListener;
import com.syderia.enforcement.model.printing.PrinterResult;
import com.syderia.enforcement.model.printing.PrinterUpdate;
import com.syderia.enforcement.model.printing.Ticket;
import com.syderia.enforcement.viewmodel.ButtonRowItem;
import com.syderia.enforcement.viewmodel.CustomDialog;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.enforcement.viewmodel.TextRowItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PrintTicketActivity extends BaseListActivity implements PrinterAsyncTaskNotificationListener {
		
	/**
	 * Holds, in order, the Print Ticket button and the status text row.
	 */
	private List<RowItem> _rowItems;
	
	/**
	 * Taken from the user in onCreate; the user's copy is cleared only in returnToTicketMenu,
	 * right before finishing.
	 */
	private Ticket _ticket;
	
	private TextRowItem _printerTextRowItem;
	
	private PrinterAsyncTask _printWorker;
	
	/**
	 * When true, an "Issue New Ticket" footer button is added.
	 */
	public static String IntentExtra_CanIssueNewTicket = "com.syderia.enforcement.viewcontrollers.PrintTicketActivity.CanIssueNewTicket";
	
	public PrintTicketActivity() {
		super();
		
		_rowItems = new ArrayList<RowItem>();		
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(_canContinue) {
			_ticket = User.getCurrentUser().getCurrentPrinterTicket();
						
			if(Config.isDev()) {
				User.getCurrentUser().getCurrentPrinterTicket().getPrinterBytes();
			}
			
			// The bay name goes into the title only when it is present and non-empty.
			if(_ticket.getBayName() != null && !_ticket.getBayName().isEmpty()) {
				
				setTitle(String.format("Print Ticket - %s", _ticket.getBayName()));
				
			}			
			
			_printerTextRowItem = new TextRowItem("");							
			
			View.OnClickListener printTicketListener = new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					onPrintTicket();					
				}
			};
			
			_rowItems.add(new ButtonRowItem("Print Ticket", printTicketListener));
			_rowItems.add(_printerTextRowItem);
			
			RowItemsAdapter adapter = new RowItemsAdapter(this, _rowItems);
			setListAdapter(adapter);		
			
			initializeFooterButtons();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();		
		
		if(_canContinue) {
			if(_printerTextRowItem != null) {
				// Cleared on every resume, so messages from an earlier attempt do not stay after
				// returning from the printer screen.
				_printerTextRowItem.setText("");
			}
		}
		
		// Runs whether or not _canContinue is true: the upload manager is created if missing and
		// started on each resume with the auto-upload setting, which requires ApplicationSettings
		// to be loaded.
		if(UploadManager.getCurrentInstance() == null) {
			UploadManager.setCurrentInstance(new UploadManager(this, User.getCurrentUser()));
		}
		
		UploadManager.getCurrentInstance().start(ApplicationSettings.getApplicationSettings().getUseAutoUpload());	
	}
	
	@Override
	public void onPrinterUpdate(PrinterUpdate update) {		
		// Each progress message replaces the previous status text rather than adding to it.
		_printerTextRowItem.setText(update.getMessage());
	}

	@Override
	public void onPrinterResult(PrinterResult result) {		
		_printerTextRowItem.setText(result.getMessage());
		// Clearing the worker lets the next Print Ticket click start a new job.
		_printWorker = null;
	}
	
	private void initializeFooterButtons() {
		showFooterButton1("Printer", onPrinterButtonClicked());
		
		if(getIntent().getBooleanExtra(IntentExtra_CanIssueNewTicket, false)) {
			showFooterButton2("Issue New Ticket", onIssueNewTicketButtonClicked());
		}
		
		showFooterButton3("Done", onDoneClicked());
	}
	
	private View.OnClickListener onPrinterButtonClicked() {
		return new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				goToPrinterActivity();				
			}
		};
	}
	
	private void goToPrinterActivity() {
		startActivity(new Intent(this, PrinterActivity.class));
	}
	
	private View.OnClickListener onIssueNewTicketButtonClicked() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showIssueNewTicketDialog();				
			}
		};
	}
	
	private void showIssueNewTicketDialog() {
		final CustomDialog customDialog = new CustomDialog(this, "Issue New Ticket?");
		customDialog.showTextView("Are you sure you want to issue a new ticket?\n\nThe current ticket's vehicle details will be copied over to the new ticket.");
		
		customDialog.setPrimaryButton("Yes", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				// Result 7 separates this exit from Done, which returns 1.
				setResult(7);
				finish();
			}
		});
		
		customDialog.showSecondaryButton("No", null);
				
		customDialog.show();
	}
	
	private View.OnClickListener onDoneClicked() {
		return new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				returnToTicketMenu();				
			}
		};
	}
	
	private void returnToTicketMenu() {
		User.getCurrentUser().clearCurrentPrinterTicket(); // Clear out the current printer ticket.
		User.getCurrentUser().clearWebTicket();
				
		// The printer and web tickets are cleared before result 1 is returned, so the ticket
		// cannot be printed again after leaving.
		setResult(1);
		finish();
	}
	
	private void onPrintTicket() {		
		// Check for ongoing print worker
		if(_printWorker == null && _ticket != null) {
			_printerTextRowItem.setText("");
			
			String printerName = UserApplicationSettings.getUserApplicationSettings().getPrinterName();
			
			if(printerName.isEmpty()) {
				// An empty printer name is reported in the status row through the same path as a
				// finished job.
				onPrinterResult(new PrinterResult(false, "No printer selected. Please select a valid printer and try again."));
				return;
			}
		
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();	
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
			BluetoothDevice btDevice = null;
			
			
			for(BluetoothDevice device : pairedDevices) {				
				// Names are compared ignoring case, so a saved name "myprinter" matches a paired
				// device named "MyPrinter"; if nothing matches, btDevice stays null.
				if(device.getName().compareToIgnoreCase(printerName) == 0) {
					btDevice = device;
					break;
				}
			}
			
			// The model check and the printer-bytes check each show a dialog and return before a
			// job is created.
			if(UserApplicationSettings.getUserApplicationSettings().getPrinterType() == null) {
				ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please select your printer model.");
				return;
			}
			
			if(_ticket.getPrinterBytes() == null) {
				ActivityHelper.displayBasicCustomDialog(this, "Oops", "Printer type not yet supported.");
				return;
			}			
			
			// Create the job, and execute
			PrintJob printJob = new PrintJob(btDevice, _ticket.getPrinterBytes());						
			
			// AsyncTask.execute returns the task itself; keeping it blocks further clicks until
			// onPrinterResult clears it.
			_printWorker = (PrinterAsyncTask)new PrinterAsyncTask().setPrinterListener(this).execute(printJob);	
			
			
		}
		
	}
	
	/**
	 * Back is ignored, so leaving only happens through Done or Issue New Ticket, each of which
	 * sets a result code.
	 */
	@Override
	public void onBackPressed() {		
		// Do nothing/disable back button.
	}
}
