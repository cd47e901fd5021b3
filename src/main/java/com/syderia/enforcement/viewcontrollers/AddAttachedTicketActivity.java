/*
 * Collects a ticket number and an optional numeric value from two editable list rows and appends a
 * new AttachedTicket to the current user's current job. The append runs when the Add button is
 * pressed or the keyboard's Done action fires. onCreate builds the rows, and onAdd validates the
 * input, returns RESULT_OK and closes; invalid input keeps the screen open and shows a dialog.
 */
package com.syderia.enforcement.viewcontrollers;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.syderia.enforcement.model.AttachedTicket;
import com.syderia.enforcement.model.Job;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewmodel.ButtonRowItem;
import com.syderia.enforcement.viewmodel.EditableRowItem;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;

import java.util.ArrayList;
import java.util.List;

public class AddAttachedTicketActivity extends BaseListActivity
{
	private Job _job;
	private EditableRowItem _ticketNumber;
	private EditableRowItem _ticketValue;
	private List<RowItem> _rowItems = new ArrayList<RowItem>();

	
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// _canContinue is false when the base class has already finished for lack of a signed-in
		// user, so User is not touched then.
		if (_canContinue)
		{
			_job = User.getCurrentUser().getCurrentJob();			
			this.setTitle(String.format("Attached Ticket for Job - %s", _job.getBayName()));
			
			_rowItems.add(new RowItem("Ticket"));
			
			TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
			{		
				// Returning true only for the Done action consumes it; other actions return false
				// and are left to the default editor handling.
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean isEnterHit = false;
					
					if (actionId == EditorInfo.IME_ACTION_DONE)
					{
						onAdd();
						isEnterHit = true;
					}
					
					return isEnterHit;
				}
			};
			
			_ticketNumber = new EditableRowItem("Ticket Number", editorActionListener);
			_ticketValue = new EditableRowItem("Ticket Value", editorActionListener).setAllowNumbersOnly(true);
			
			_rowItems.add(_ticketNumber);
			_rowItems.add(_ticketValue);
			_rowItems.add(new ButtonRowItem("Add", new View.OnClickListener()
			{				
				public void onClick(View v)
				{
					onAdd();
				}
			}));
			
			this.setListAdapter(new RowItemsAdapter(this, _rowItems));
		}
	}
	
	private void onAdd()
	{		
		ActivityHelper.dismissSoftKeyboard(this, _ticketNumber.getEditText());
		
		String ticketNumber = _ticketNumber.getEditText().getText().toString().trim();
		String ticketValueText = _ticketValue.getEditText().getText().toString().trim();
		
		// Stays null when the value field is blank, so a ticket can be stored without a value;
		// e.g. "12.50" becomes 12.5, while "1.2.3" throws NumberFormatException and shows the
		// second dialog.
		Double ticketValue = null;
		
		if (ticketNumber.isEmpty())
		{
			ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please enter a ticket reference code and try again.");
		}
		else
		{
			try
			{
				if (!ticketValueText.isEmpty())
				{
					ticketValue = Double.parseDouble(ticketValueText);
				}
				
				AttachedTicket ticket = new AttachedTicket(ticketNumber,ticketValue);
				// The ticket is added only after parsing succeeds, so a bad value leaves the job
				// unchanged.
				_job.getAttachedTickets().add(ticket);
				
				setResult(RESULT_OK);
				finish();				
			}
			catch (NumberFormatException ex)
			{
				ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please enter a valid ticket value and try again.");
			}
		}
	}
}
