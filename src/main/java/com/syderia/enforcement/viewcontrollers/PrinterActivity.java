package com.syderia.enforcement.viewcontrollers;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.UserApplicationSettings;
import com.syderia.enforcement.model.printing.PrintJob;
import com.syderia.enforcement.model.printing.PrinterAsyncTask;
import com.syderia.enforcement.model.printing.PrinterAsyncTaskNotificationListener;
import com.syderia.enforcement.model.printing.PrinterResult;
import com.syderia.enforcement.model.printing.PrinterUpdate;
import com.syderia.enforcement.model.printing.Ticket;
import com.syderia.enforcement.viewmodel.BluetoothDeviceItem;
import com.syderia.enforcement.viewmodel.CheckedItemsAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists the device's paired Bluetooth devices and opens a printer settings dialog when one is
 * picked. The dialog can print the current user's printer ticket, and it reports progress and
 * results in a status text view.
 */
public class PrinterActivity extends BaseListActivity implements PrinterAsyncTaskNotificationListener
{
	private List<BluetoothDeviceItem> _bluetoothDeviceItems;
	private CheckedItemsAdapter<BluetoothDeviceItem, BluetoothDevice> _bluetoothDevicesAdapter;
	
	// Handler and boolean required to handle task scheduling to check paired devices
	private Handler _btEnabledHandler = new Handler();
	private boolean _wasEnabled;
	
	// Views
	private TextView _printerTextView;
	private Button _selectPrinterTypeButton;
	
	// Printer worker task
	private PrinterAsyncTask _printWorker;
	
	// Runnable that handles task scheduling to check paired devices.
	private Runnable _btEnabledRunnable = new Runnable() {
        // Polls every 10 seconds, so the list picks up Bluetooth being switched on or off while
        // the screen is open.
        public void run() 
        {
        	// Update the list of BluetoothDevices
        	updateBluetoothDeviceList(false);
        	
        	// re-execute the timer 10 seconds later
        	_btEnabledHandler.removeCallbacks(this);
        	_btEnabledHandler.postDelayed(this, 10000);
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(_canContinue)
        {
			// Initialize view
			_bluetoothDeviceItems = new ArrayList<BluetoothDeviceItem>();
			
			// Update the bluetooth device list and apply our OnClickListener.
			updateBluetoothDeviceList(true);
			setListAdapter(_bluetoothDevicesAdapter = new CheckedItemsAdapter<BluetoothDeviceItem, BluetoothDevice>(this, _bluetoothDeviceItems, 
					new View.OnClickListener() 
					{
			            public void onClick(View view) 
			            {
			                // The tag holds the row's index in _bluetoothDeviceItems, which must
			                // be an Integer for this cast to work.
			                int position = (Integer)view.getTag();
			                onBluetoothDeviceSelected(position);
			            }
			        }));
			
			// Remove and add the callback to the handler
			_btEnabledHandler.removeCallbacks(_btEnabledRunnable);
			_btEnabledHandler.postDelayed(_btEnabledRunnable, 10000);
        }
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(!_canContinue)
			return;
		
		// Update the printer settings label.
		updatePrinterTypeLabel();
	}
	
	@Override
	protected void onDestroy()
	{
		// Stop the paired devices check from rescheduling itself.
		_btEnabledHandler.removeCallbacks(_btEnabledRunnable);
		super.onDestroy();
	}

	/**
	 * Writes to _printerTextView, which exists only after a device has been selected and the
	 * dialog has been built.
	 */
	@Override
	public void onPrinterUpdate(PrinterUpdate update) 
	{
		// Output update to text view.
		_printerTextView.setText(update.getMessage());
	}

	@Override
	public void onPrinterResult(PrinterResult result)
	{
		// Output the result to text view.
		_printerTextView.setText(result.getMessage());
		
		// Reset the worker object.
		_printWorker = null;
	}
	
	private void updatePrinterTypeLabel()
	{
		// Validate the _selectPrinterTypeButton exists.
		if(_selectPrinterTypeButton != null)
		{
			// Determine the printer type label value.
			String printerLabelValue = (UserApplicationSettings.getUserApplicationSettings().getPrinterType() == null ? "N/A" : UserApplicationSettings.getUserApplicationSettings().getPrinterType().toString());
			
			// Update the printer type label.
			_selectPrinterTypeButton.setText("Set Printer Type: " + printerLabelValue);
		}
	}
	
	private void updateBluetoothDeviceList(boolean clear)
	{
		// Retrieve the BluetoothAdapter.
		BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();

		// Determine if bluetooth is enabled on the device.
		if (bta.isEnabled())
		{
			// A device list is built only on the transition from disabled to enabled. The
			// 10-second poll therefore does not append duplicate entries while Bluetooth stays on.
			if (!_wasEnabled)
			{
				// Add all of the device's paired BT devices to the list.
				Set<BluetoothDevice> pairedDevices = bta.getBondedDevices();
				int pos = 0;
				String printName = UserApplicationSettings.getUserApplicationSettings().getPrinterName();

				// Add the device to the device list.
				for (BluetoothDevice bluetoothDevice : pairedDevices)
				{
					BluetoothDeviceItem item = new BluetoothDeviceItem(bluetoothDevice);
					item.setPosition(pos++);
					// The row whose name matches the saved printer name, ignoring case, starts
					// checked. If the saved name is null, no row matches.
					if (bluetoothDevice.getName().equalsIgnoreCase(printName))
						item.setIsChecked(true);
					_bluetoothDeviceItems.add(item);
				}

				_wasEnabled = true;
			}
		}
		else if (clear || _wasEnabled)
		{
			// On the first call from onCreate the list already exists. The null check covers any
			// call made before it is created.
			if (_bluetoothDeviceItems != null)
				_bluetoothDeviceItems.clear();
			_wasEnabled = false;
		}
	}
	
	/**
	 * Saves the chosen device name as the printer right away, before the dialog is shown.
	 * Dismissing the dialog does not undo the choice.
	 */
	private void onBluetoothDeviceSelected(int position)
	{
		// Update the selected items list.
		BluetoothDeviceItem item = _bluetoothDevicesAdapter.selectItemAtIndex(position);
		
		// Retrieve the selected device's name.
		String printerName = item.getItem().getName();
		
		// Set the printer name in the UserApplicationSettings.
		UserApplicationSettings.getUserApplicationSettings().setPrinterName(printerName);
		UserApplicationSettings.save(this);
		
		// Create the printer settings dialog.
        final Dialog printerSettings = new Dialog(this);
        printerSettings.requestWindowFeature(Window.FEATURE_NO_TITLE);
        printerSettings.setContentView(R.layout.printer_settings);

        // Prepare the printer dialog elements
        _printerTextView = (TextView)printerSettings.findViewById(R.id.PrintStatusTextView);
        Button printTicketButton = (Button)printerSettings.findViewById(R.id.PrintButton);
        Button doneButton = (Button)printerSettings.findViewById(R.id.DoneButton);
        // Kept as a field so onResume can refresh its label after returning from
        // SelectPrinterTypeActivity.
        _selectPrinterTypeButton = (Button) printerSettings.findViewById(R.id.SelectPrinterTypeButton);
        
        // Initialize the printer text messaging field.
        _printerTextView.setText("Select an option (please ensure that you have correctly set the printer type)");
        
        // Add click handlers for the buttons.
        printTicketButton.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				// Print the ticket.
				onPrintTicket();
			}
		});
        
        doneButton.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				// Dismiss the print settings dialog.
				printerSettings.dismiss();
			}
		});
        
        _selectPrinterTypeButton.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				// Select the printer type.
				onSelectPrinterType();
			}
		});
        
        // Update the printer type label.
        updatePrinterTypeLabel();
        
        // Validate the ApplicationSettings are properly set.
        if(ApplicationSettings.getApplicationSettings() == null)
        {
        	ApplicationSettings.load(this);
        }
        
        // Validate if the user has disabled night mode.
        if(!ApplicationSettings.getApplicationSettings().getUsesNightMode())
        {
        	// Set the dialog's background color to white.
        	LinearLayout llayout = (LinearLayout)printerSettings.findViewById(R.id.PrinterSettingsDialog);
        	llayout.setBackgroundColor(Color.WHITE);
        	 
        	// Update the dialog's title.
        	TextView titleText = (TextView)printerSettings.findViewById(R.id.titleTextView);
        	titleText.setBackgroundColor(Color.WHITE);
        	titleText.setTextColor(Color.BLACK);
        	 
         	// Update the printer text.
    		_printerTextView.setBackgroundColor(Color.WHITE);
    		_printerTextView.setTextColor(Color.BLACK);
        }
        
        // Force the dialog to fit on all screen sizes.
        ActivityHelper.showAndScaleDialog(printerSettings, true, false);
	}
	
	private void onPrintTicket()
	{
		// Retrieve the current ticket.
		Ticket pt = User.getCurrentUser().getCurrentPrinterTicket();

		// Validate we have everything we need to print a ticket.
		if(_printWorker != null || pt == null)
			return;
		
		// Retrieve the selected printer's name.
		String printName = UserApplicationSettings.getUserApplicationSettings().getPrinterName();
		
		// Validate a printer was selected.
		if(printName.isEmpty())
		{
			// Report a printer result with false set.
			onPrinterResult(new PrinterResult(false, "No printer selected. Please select a valid printer and try again."));
			return;
		}
		
		// Retrieve the device from the paired devices (based on the printer name).
		BluetoothDevice connectedPrinterDevice = null;
		
		// Retrieve all of the device's paired BT devices.
		Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

		// Determine if any of the paired devices match the printName.
		for (BluetoothDevice bluetoothDevice : pairedDevices)
		{
			// The name match ignores case, the same way the list marks the saved printer as
			// checked.
			if(bluetoothDevice.getName().compareToIgnoreCase(printName) == 0)
			{
				connectedPrinterDevice = bluetoothDevice;
				break;
			}
		}
		
		// Check if the user selected the printer type
		if (UserApplicationSettings.getUserApplicationSettings().getPrinterType() == null)
		{
			// Ask the user to select the printer model.
			ActivityHelper.displayBasicCustomDialog(PrinterActivity.this, "Oops", "Please select your printer model.");
			
			// Stop here
			return;
		}
		
		if(pt.getPrinterBytes() == null)
		{
			// Inform the user that the printer is not supported.
			ActivityHelper.displayBasicCustomDialog(PrinterActivity.this, "Oops", "Printer type not yet supported.");
			
			// Stop here
			return;
		}
		
		// Create the job to print.
		PrintJob pj = new PrintJob(connectedPrinterDevice, pt.getPrinterBytes());
		
		// Create and start a new printer worker object.
		_printWorker = (PrinterAsyncTask) new PrinterAsyncTask().setPrinterListener(this).execute(pj);
	}
	
	private void onSelectPrinterType()
	{
		// Redirect to the Select Printer Type Activity screen.
		Intent nextScreen = new Intent(PrinterActivity.this, SelectPrinterTypeActivity.class);
    	startActivity(nextScreen);
	}
}
