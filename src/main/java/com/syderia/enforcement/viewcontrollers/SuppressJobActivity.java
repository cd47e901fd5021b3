/*
 * Lets the user pick one suppression from a checked list and suppress the current user's current
 * job with it. onCreate wraps each suppression from SuppressionsManager in a SuppressionItem.
 * Tapping a row goes to onSuppressionItemSelected, which either takes the suppression's preset
 * reason and minutes or opens a dialog to edit them. The Save button, or the dialog's Done button,
 * runs onSuppressJob, which checks the values, stores a SuppressionJob on the user and starts
 * SuppressInfringementManager with this activity as listener. The fields _suppressionReason and
 * _minutesToSuppress carry the chosen values from selection to save.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.Job;
import com.syderia.enforcement.model.JobsManager;
import com.syderia.enforcement.model.Suppression;
import com.syderia.enforcement.model.SuppressionsManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewmodel.CheckedItemsAdapter;
import com.syderia.enforcement.viewmodel.CustomDialog;
import com.syderia.enforcement.viewmodel.SuppressionItem;
import com.syderia.suppressions.model.SuppressInfringementManager;
import com.syderia.suppressions.model.SuppressInfringementManagerListener;
import com.syderia.suppressions.model.SuppressionJob;

import java.util.ArrayList;
import java.util.List;

public class SuppressJobActivity extends BaseListActivity implements SuppressInfringementManagerListener
{
    /**
     * Rows in the same order as SuppressionsManager's list, each with its index as position, so a
     * row's index finds its item here.
     */
    private List<SuppressionItem> _suppressionItems;
    private Job _job;
    /**
     * Reason sent with the suppression: typed in the dialog, or the preset reason when the
     * suppression can't be customized. It is reset to empty whenever a different row is selected.
     */
    private String _suppressionReason = "";
    /**
     * Minutes to suppress, loaded from the suppression's default on selection; when customizable,
     * it must be above zero before a save goes ahead.
     */
    private int _minutesToSuppress = 0;
    private CheckedItemsAdapter<SuppressionItem, Suppression> _suppressionsAdapter;
    /**
     * Step, in minutes, that the dialog's minute picker snaps to.
     */
    private static int MinuteIncrement = 5;
    /**
     * Listener that does nothing, swapped in while _timePickerChangedListener sets the minute
     * itself, so that set does not run the snapping again.
     */
    private OnTimeChangedListener _timePickerNullChangedListener;
    private OnTimeChangedListener _timePickerChangedListener;
    /**
     * Row picked last, used to tell a re-tap of the same row (keep the entered values) from a new
     * choice (reset them).
     */
    private SuppressionItem _lastSelectedSuppressionItem;

    /**
     * Progress dialog shown while the suppression request runs; it can be cancelled, which stops
     * the manager.
     */
    private ProgressDialog _waitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the base class clears _canContinue, none of the list or buttons is set up.
        if (_canContinue)
        {
            _job = User.getCurrentUser().getCurrentJob();
            this.setTitle(String.format("Suppress Job - %s", _job.getBayName()));

            _suppressionItems = new ArrayList<SuppressionItem>();

            int position = 0;

            for (Suppression suppression : SuppressionsManager.getCurrentInstance().getSuppressions())
            {
                SuppressionItem item = new SuppressionItem(suppression);
                item.setPosition(position);
                _suppressionItems.add(item);
                position++;
            }

            _suppressionsAdapter = new CheckedItemsAdapter<SuppressionItem, Suppression>(this, _suppressionItems, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The row view's tag is read as its Integer index into _suppressionItems.
                    final int index = (Integer)view.getTag();
                    onSuppressionItemSelected(index);
                }
            });

            setListAdapter(_suppressionsAdapter);

            this.initializeFooterButtons();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (_waitingDialog != null)
        {
            _waitingDialog.dismiss();
        }

        // Pairs with addListener in onSuppressJob, so results don't reach this activity while it
        // is paused.
        SuppressInfringementManager.getCurrentInstance().removeListener(this);
    }

    // SuppressInfringementManagerListener methods

    public void onSuccessfulResult(SuppressInfringementManager sender)
    {
        if (_waitingDialog != null)
        {
            _waitingDialog.dismiss();
        }

        onSuccessfullySuppressedJob();
    }

    public void onFailedResult(SuppressInfringementManager sender)
    {
        onFailedToSuppressJob();
    }

    // End of SuppressInfringementManagerListener methods

    private void initializeFooterButtons()
    {
        this.showFooterButton1("Save", onSaveButtonClicked());
    }

    // Button listeners

    private OnClickListener onSaveButtonClicked()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onSuppressJob();
            }
        };
    }

    // End of button listeners

    private void onSuppressJob()
    {
        // Only the first checked row is used.
        Suppression suppressionSelected = null;

        for (SuppressionItem item : _suppressionItems)
        {
            if (item.getIsChecked())
            {
                suppressionSelected = item.getItem();
                break;
            }
        }

        if (suppressionSelected == null)
        {
            ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please select a suppression.");
            return;
        }

        // A non-customizable suppression always uses its own reason, replacing any typed text; a
        // customizable one needs the dialog's text to be non-empty.
        if (!suppressionSelected.getCanCustomizeReason())
        {
            _suppressionReason = suppressionSelected.getReason();
        }
        else
        {
            if (_suppressionReason.isEmpty())
            {
                ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please enter a suppression reason.");
                return;
            }
        }

        // Same rule for minutes: preset value, or a customized value that must be above zero.
        if (!suppressionSelected.getCanCustomizeMinutesToSuppress())
        {
            _minutesToSuppress = suppressionSelected.getMinutesToSuppress();
        }
        else
        {
            if (_minutesToSuppress <= 0)
            {
                ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please enter the minutes to suppress.");
                return;
            }
        }

        // Cancelling the progress dialog stops the running suppression request.
        _waitingDialog = ProgressDialog.show(this, null, this.getString(R.string.ProgressDialogMessage), true, true, new OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                SuppressInfringementManager.getCurrentInstance().stop();
            }
        });

        _waitingDialog.setCanceledOnTouchOutside(false);

        // The job with its suppression, minutes and reason is stored on the current user before
        // the manager is started.
        SuppressionJob currentSuppressionJob = new SuppressionJob(_job);
        currentSuppressionJob.setSuppressionDetails(suppressionSelected, _minutesToSuppress, _suppressionReason);

        User.getCurrentUser().setCurrentSuppressionJob(currentSuppressionJob);

        // The listener is added before the request starts, so the result callback reaches this
        // activity.
        SuppressInfringementManager.getCurrentInstance().addListener(this);
        SuppressInfringementManager.getCurrentInstance().suppressInfringement();
    }

    private void onSuccessfullySuppressedJob()
    {
        Log.d("SuppressJobActivity", "Successfully suppressed job");

        // Hides every job with this job's id and clears the user's current job before telling the
        // user.
        JobsManager.getCurrentInstance().hideJobsWithId(_job.getId());

        User.getCurrentUser().clearCurrentJob();

        final CustomDialog dlg = new CustomDialog(this, "Success");
        dlg.showTextView("The job has been suppressed.");

        dlg.setPrimaryButton("Ok", new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dlg.dismiss();

                // Result code 1 reports to the caller that the job was suppressed.
                setResult(1);
                finish();
            }
        });

        dlg.show();
    }

    private void onFailedToSuppressJob()
    {
        Log.d("SuppressJobActivity", "Failed to suppress job");

        ActivityHelper.displayBasicCustomDialog(this, "Oops", "An error occurred - the action was not completed. Please try again.");
    }

    private void onSuppressionItemSelected(int index)
    {
        Log.d("SuppressJobActivity", String.format("Item selected at index %d", index));

        // selectItemAtIndex returns the row that is now selected.
        final SuppressionItem suppressionItem = _suppressionsAdapter.selectItemAtIndex(index);

        // A different row starts from an empty reason and its default minutes; re-tapping the same
        // row keeps earlier values so the dialog shows them again.
        if (_lastSelectedSuppressionItem == null || _lastSelectedSuppressionItem != suppressionItem)
        {
            _suppressionReason = "";
            _minutesToSuppress = suppressionItem.getItem().getMinutesToSuppress();
        }

        _lastSelectedSuppressionItem = suppressionItem;

        // With nothing to customize, no dialog opens; the preset values are kept and Save starts
        // the suppression.
        if (!suppressionItem.getItem().getCanCustomizeReason() && !suppressionItem.getItem().getCanCustomizeMinutesToSuppress())
        {
            _suppressionReason = "";
            _minutesToSuppress = suppressionItem.getItem().getMinutesToSuppress();
        }
        else
        {
            // The dialog shows only the fields this suppression lets the user edit.
            final Dialog dialog = new Dialog(SuppressJobActivity.this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_suppression);

            final EditText reasonEditText = (EditText)dialog.findViewById(R.id.SuppressionReasonEditText);
            final LinearLayout linearLayout = (LinearLayout)dialog.findViewById(R.id.SuppressionEditTimeControl);
            final TimePicker editMinutesTimePicker = (TimePicker)dialog.findViewById(R.id.SuppressionEditTimeTimePicker);

            reasonEditText.setVisibility(suppressionItem.getItem().getCanCustomizeReason() ? View.VISIBLE : View.GONE);
            linearLayout.setVisibility(suppressionItem.getItem().getCanCustomizeMinutesToSuppress() ? View.VISIBLE : View.GONE);

            reasonEditText.setText(_suppressionReason);

            editMinutesTimePicker.setIs24HourView(true);
            // Total minutes split for the 24-hour picker, e.g. 95 minutes shows as hour 1, minute
            // 35.
            editMinutesTimePicker.setCurrentHour(_minutesToSuppress / 60);
            editMinutesTimePicker.setCurrentMinute(_minutesToSuppress % 60);

            _timePickerNullChangedListener = new OnTimeChangedListener()
            {
                @Override
                public void onTimeChanged(TimePicker view, int hour, int minute)
                {
                }
            };
            _timePickerChangedListener = new OnTimeChangedListener()
            {
                @Override
                public void onTimeChanged(TimePicker view, int hour, int minute)
                {
                    // The no-op listener is in place while setCurrentMinute runs, then this
                    // listener is restored.
                    view.setOnTimeChangedListener(_timePickerNullChangedListener);
                    // Rounds down to a multiple of 5, but a minute exactly 1 past it, as from one
                    // picker step up, jumps to the next multiple. For example, 6 gives 10 and 9
                    // gives 5. 56 gives 60, which wraps to 0.
                    int halfMinute = (minute / MinuteIncrement) * MinuteIncrement;
                    if (minute - halfMinute == 1)
                        halfMinute += MinuteIncrement;
                    if (halfMinute >= 60 || halfMinute < 0)
                        halfMinute = 0;

                    view.setCurrentMinute(halfMinute);
                    view.setOnTimeChangedListener(_timePickerChangedListener);
                }
            };

            editMinutesTimePicker.setOnTimeChangedListener(_timePickerChangedListener);

            final Button doneButton = (Button)dialog.findViewById(R.id.DoneButton);
            doneButton.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // Done reads the edited values; an empty reason or zero time clears the row
                    // selection through selectItemAtIndex(-1) before onSuppressJob runs.
                    if (suppressionItem.getItem().getCanCustomizeReason())
                    {
                        _suppressionReason = reasonEditText.getText().toString().trim();

                        // Unselect suppression item if reason not provided.

                        if (_suppressionReason.isEmpty())
                        {
                            _lastSelectedSuppressionItem = null;
                            _suppressionsAdapter.selectItemAtIndex(-1);
                        }
                    }

                    if (suppressionItem.getItem().getCanCustomizeMinutesToSuppress())
                    {
                        // Hours and minutes back to total minutes, e.g. 1:35 gives 95.
                        _minutesToSuppress = (editMinutesTimePicker.getCurrentHour() * 60) + editMinutesTimePicker.getCurrentMinute();

                        // Unselect suppression item if minutes not provided.

                        if (_minutesToSuppress <= 0)
                        {
                            _lastSelectedSuppressionItem = null;
                            _suppressionsAdapter.selectItemAtIndex(-1);
                        }
                    }

                    // Done goes straight on to the same save path as the Save button.
                    dialog.dismiss();

                    // Start the suppression process.

                    onSuppressJob();
                }
            });

            // Settings are loaded on demand if nothing has loaded them yet.
            if (ApplicationSettings.getApplicationSettings() == null) ApplicationSettings.load(this);

            // Without night mode, the dialog and its labels are recoloured to black text on white.
            if (!ApplicationSettings.getApplicationSettings().getUsesNightMode())
            {
                ((LinearLayout)dialog.findViewById(R.id.CustomSuppressionLinearLayout)).setBackgroundColor(Color.WHITE);
                ((TextView)dialog.findViewById(R.id.titleTextView)).setBackgroundColor(Color.WHITE);
                ((TextView)dialog.findViewById(R.id.titleTextView)).setTextColor(Color.BLACK);
                ((TextView)dialog.findViewById(R.id.HoursTextView)).setBackgroundColor(Color.WHITE);
                ((TextView)dialog.findViewById(R.id.HoursTextView)).setTextColor(Color.BLACK);
                ((TextView)dialog.findViewById(R.id.MinutesTextView)).setBackgroundColor(Color.WHITE);
                ((TextView)dialog.findViewById(R.id.MinutesTextView)).setTextColor(Color.BLACK);
            }

            // The dialog is shown first; the hint and focus listener below are set on the shown
            // dialog.
            ActivityHelper.showAndScaleDialog(dialog, true, false);

            if (suppressionItem.getItem().getCanCustomizeReason())
            {
                reasonEditText.setHint("Reason");
                reasonEditText.setOnFocusChangeListener(new OnFocusChangeListener()
                {
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        // Keeps the soft keyboard visible while the reason field has focus.
                        if (hasFocus) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                });
            }
        }
    }
}
