/*
 * Lists the suppressions that may be applied to the current user's suppression job and writes the
 * user's choice back into that shared job object before finishing. onCreate chooses the full list
 * or only pre-applyable suppressions depending on the job's bay, marks the job's current
 * suppression as checked, and clears the job's details when that suppression is not offered.
 * Tapping a row runs onSuppressionItemSelected, which either stores the suppression's defaults at
 * once or opens a dialog to edit the reason and duration. The dialog's Done button writes to the
 * job only when the entered values pass its checks.
 */
package com.syderia.suppressions.viewcontrollers;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.Suppression;
import com.syderia.enforcement.model.SuppressionsManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewcontrollers.ActivityHelper;
import com.syderia.enforcement.viewcontrollers.BaseListActivity;
import com.syderia.enforcement.viewmodel.CheckedItemsAdapter;
import com.syderia.enforcement.viewmodel.SuppressionItem;
import com.syderia.suppressions.model.SuppressionJob;

import java.util.ArrayList;
import java.util.List;

public class SuppressionsActivity extends BaseListActivity
{
	/**
	 * Step in minutes that the time picker's minute value is snapped to.
	 */
	private static int MinuteIncrement = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(_canContinue)
		{
			_job = User.getCurrentUser().getCurrentSuppressionJob();
			_suppressionItems = new ArrayList<SuppressionItem>();
			List<Suppression> suppressions = new ArrayList<Suppression>();
			
			// A job without a frog is treated like one on an occupied bay and gets every
			// suppression.
			if(_job.getFrog() == null || _job.getFrog().getIsOccupied())
				// No frog or an occupied bay: use the full suppression list
				suppressions = SuppressionsManager.getCurrentInstance().getSuppressions();
			else
				// Job handled a vacant bay
				// Make sure the user can only pick "pre-applying" suppressions
				suppressions = SuppressionsManager.getCurrentInstance().getPreApplyableSuppressions();
			
			// With nothing to offer, a single non-clickable message row replaces the list;
			// settings are loaded first when absent because the row layout depends on night mode.
			if(suppressions == null || suppressions.isEmpty())
			{
				if (ApplicationSettings.getApplicationSettings() == null) {
					ApplicationSettings.load(this);
				}				
				// Bind no suppressions message and disable navigation
				final int itemResourceId = ApplicationSettings.getApplicationSettings().getUsesNightMode() ? R.layout.custom_list_item_night : R.layout.custom_list_item;
				
				this.setListAdapter(new ArrayAdapter<String>(this, itemResourceId, new ArrayList<String>(){{add("No suppressions available. Please add some on the website.");}}));
				
				ListView listAdapter = getListView();
				listAdapter.setCacheColorHint(0);
				listAdapter.requestFocus(0);
				listAdapter.setClickable(false);
				listAdapter.setOnItemClickListener(null);
			} else {
				boolean selectedSuppressionFound = false;
				int suppressionIdx = 0;
				
				for(Suppression s : suppressions)
				{
					SuppressionItem newItem = new SuppressionItem(s);
					// Positions count from 0 in the order the manager returned the suppressions.
					newItem.setPosition(suppressionIdx++);
					
					if(_job.getSuppression() != null && _job.getSuppression().getId().equalsIgnoreCase(s.getId()))
					{
						newItem.setIsChecked(true);
						selectedSuppressionFound = true;
					}
					
					_suppressionItems.add(newItem);				
				}
				
				// When the job's earlier suppression is not in this list, its details are wiped so
				// a choice that can no longer be shown is not kept.
				if(!selectedSuppressionFound)
					_job.setSuppressionDetails(null, 0, null);
				
				// Create a custom adapter this time to be able to manage selected item state
				_suppressionsAdapter = new CheckedItemsAdapter<SuppressionItem, Suppression>(this, _suppressionItems, new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						// The clicked view's tag carries the Integer index handed on to selection
						// handling.
						int i = (Integer)v.getTag();
						onSuppressionItemSelected(i);
					}
				});
				
				this.setListAdapter(_suppressionsAdapter);
			}
		}			
	}
	
	private CheckedItemsAdapter<SuppressionItem, Suppression> _suppressionsAdapter;
	private SuppressionJob _job;
	private List<SuppressionItem> _suppressionItems;
	/**
	 * Compared by reference to tell a re-tap of the same row from a switch to another suppression.
	 */
	private SuppressionItem _lastSelectedSuppressionItem;
	private String _suppressionReason = "";
	private int _minutesToSuppress = 0;
	
	private TimePicker.OnTimeChangedListener _timePickerChangedListener;
	private TimePicker.OnTimeChangedListener _timePickerNullChangedListener;
		
	private void onSuppressionItemSelected(int selectedItemIndex)
	{
		Log.d("SuppressJobActivity", String.format("Item selected at index %d", selectedItemIndex));
		SuppressionItem selectedSuppresionItem = _suppressionsAdapter.selectItemAtIndex(selectedItemIndex);

		// Re-tapping the same row keeps the reason and minutes entered before; picking another row
		// resets them to an empty reason and that suppression's default minutes.
		if(_lastSelectedSuppressionItem == null || _lastSelectedSuppressionItem != selectedSuppresionItem)
		{
			// Set default suppression details if we're switching suppressions
			_suppressionReason = "";
			_minutesToSuppress = selectedSuppresionItem.getItem().getMinutesToSuppress();
		}

		_lastSelectedSuppressionItem = selectedSuppresionItem;
		
		// Do we need to know anything else about the selected suppression?
		if(!selectedSuppresionItem.getItem().getCanCustomizeReason() && 
		   !selectedSuppresionItem.getItem().getCanCustomizeMinutesToSuppress())
		{
			// No, just close
			_suppressionReason = "";
			_minutesToSuppress = selectedSuppresionItem.getItem().getMinutesToSuppress();
			
			_job.setSuppressionDetails(selectedSuppresionItem.getItem(), _minutesToSuppress, _suppressionReason);
			finish();
		} else {			
			// Show pop-over to customize suppression
			final Dialog customDialog = new Dialog(this);
			
			// Setup dialog view
			customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			customDialog.setContentView(R.layout.custom_suppression);
			
			// Get references to view elements
			final EditText reasonEdit = (EditText)customDialog.findViewById(R.id.SuppressionReasonEditText);
			final LinearLayout timeLayout = (LinearLayout)customDialog.findViewById(R.id.SuppressionEditTimeControl);
			final TimePicker timePicker = (TimePicker)customDialog.findViewById(R.id.SuppressionEditTimeTimePicker);
			
			// Should we display any of the view elements?
			reasonEdit.setVisibility(selectedSuppresionItem.getItem().getCanCustomizeReason() ? View.VISIBLE : View.GONE);
			timeLayout.setVisibility(selectedSuppresionItem.getItem().getCanCustomizeMinutesToSuppress() ? View.VISIBLE : View.GONE);

			// Set values of view elements
			reasonEdit.setText(_suppressionReason);
			
			// Setup time picker stuff
			timePicker.setIs24HourView(true);
			// The duration is split for the 24-hour picker, so 95 minutes shows as 1:35.
			timePicker.setCurrentHour(_minutesToSuppress / 60);
			timePicker.setCurrentMinute(_minutesToSuppress % 60);
			
			// No-op listener used while the minute value is being adjusted
			_timePickerNullChangedListener = new TimePicker.OnTimeChangedListener() {
				
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute){ /* Do Nothing */ }
			};
			
			// Setup the time picker changed event listener that snaps the minute value to the increment
			timePicker.setOnTimeChangedListener(_timePickerChangedListener = new TimePicker.OnTimeChangedListener()
			{
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
				{
					int inc = SuppressionsActivity.MinuteIncrement;
					
					// The no-op listener is swapped in while setCurrentMinute runs so the snap
					// does not re-enter this handler, and the snapping listener is restored
					// afterwards.
					view.setOnTimeChangedListener(_timePickerNullChangedListener);
					
					// With inc 5: 37 rounds down to 35 and stays; 36 rounds to 35 but, being
					// exactly one above, becomes 40, so one step up from a snapped value moves to
					// the next increment, while 39 settles on 35.
					int newMinute = minute / inc * inc;
					if(minute - newMinute == 1) 
						newMinute += inc;
					
					// A step up from 55 yields 60, which wraps to 0.
					if(newMinute >= 60 || newMinute < 0)
						newMinute = 0;
					
					view.setCurrentMinute(newMinute);
					view.setOnTimeChangedListener(_timePickerChangedListener);
				}
			});			
			
			// Set click listener for 'Done' button
			final Button doneButton = (Button)customDialog.findViewById(R.id.DoneButton);
			doneButton.setOnClickListener(new View.OnClickListener()
			{				
				@Override
				public void onClick(View v)
				{
					if(selectedSuppresionItem.getItem().getCanCustomizeReason())
					{
						// Only the trimmed reason is kept, so text of spaces alone counts as
						// empty.
						_suppressionReason = reasonEdit.getText().toString().trim();
						
						// An empty reason clears the selection and closes the dialog without
						// writing details to the job.
						if(_suppressionReason.isEmpty())
						{
							// Invalid suppression reason. Suppression not selected
							_lastSelectedSuppressionItem = null;
							_suppressionsAdapter.selectItemAtIndex(-1);
							customDialog.dismiss();
							return;
						}
					}
					
					if(selectedSuppresionItem.getItem().getCanCustomizeMinutesToSuppress())
					{
						// Hours and minutes are combined back into minutes, so 1:30 gives 90.
						_minutesToSuppress = timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute();
						
						// A zero duration is rejected like an empty reason: the selection is
						// cleared with index -1, the dialog closes and the job is left untouched.
						if(_minutesToSuppress <= 0)
						{
							// Invalid suppression time. Suppression not selected
							_lastSelectedSuppressionItem = null;
							_suppressionsAdapter.selectItemAtIndex(-1);
							customDialog.dismiss();
							return;
						}
					}
					
					// Reaching here means every customizable value passed its check, and only then
					// are the details written and the activity finished.
					customDialog.dismiss();
					_job.setSuppressionDetails(selectedSuppresionItem.getItem(), _minutesToSuppress, _suppressionReason);
					finish(); 
				}
			});
			
			// Settings are loaded when absent before night mode is read for the dialog colours.
			if(ApplicationSettings.getApplicationSettings() == null)
				ApplicationSettings.load(this);
			
			// Outside night mode the dialog background and labels are forced to black on white.
			if(!ApplicationSettings.getApplicationSettings().getUsesNightMode())
			{
				((LinearLayout)customDialog
						.findViewById(R.id.CustomSuppressionLinearLayout))
						.setBackgroundColor(Color.WHITE);
				
				TextView textView = (TextView)customDialog.findViewById(R.id.titleTextView);
				textView.setBackgroundColor(Color.WHITE);
				textView.setTextColor(Color.BLACK);
				
				textView = (TextView)customDialog.findViewById(R.id.HoursTextView);
				textView.setBackgroundColor(Color.WHITE);
				textView.setTextColor(Color.BLACK);
				
				textView = (TextView)customDialog.findViewById(R.id.MinutesTextView);
				textView.setBackgroundColor(Color.WHITE);
				textView.setTextColor(Color.BLACK);
			}
			
			ActivityHelper.showAndScaleDialog(customDialog, true, false);
			
			if(selectedSuppresionItem.getItem().getCanCustomizeReason())
			{
				reasonEdit.setHint("Reason");
				// When the reason box gains focus the dialog window is told to keep the soft
				// keyboard visible.
				reasonEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{
						if(hasFocus)
						{
							customDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				});
			}
		}
	}			
}
