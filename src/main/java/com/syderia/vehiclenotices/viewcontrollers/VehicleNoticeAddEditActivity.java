/*
 * Runs a form screen for creating a hot list item or editing the one currently held by the shared
 * VehicleNoticesManager. The form has a title row, a license plate field and a reason field.
 * onCreate chooses the mode and pre-fills the fields. Save validates both fields, shows a
 * cancellable progress dialog, registers this activity on the shared Add or Edit manager singleton
 * (creating it when absent) and starts the request. That manager's success or failure callback
 * then dismisses the dialog and reports the outcome. Listeners are detached in onPause, and a
 * successful save finishes with result code 8.
 */
package com.syderia.vehiclenotices.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.syderia.enforcement.R;
import com.syderia.enforcement.viewcontrollers.ActivityHelper;
import com.syderia.enforcement.viewcontrollers.BaseListActivity;
import com.syderia.enforcement.viewmodel.CustomDialog;
import com.syderia.enforcement.viewmodel.EditableRowItem;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.vehiclenotices.model.AddVehicleNoticeManager;
import com.syderia.vehiclenotices.model.AddVehicleNoticeManagerListener;
import com.syderia.vehiclenotices.model.EditVehicleNoticeManager;
import com.syderia.vehiclenotices.model.EditVehicleNoticeManagerListener;
import com.syderia.vehiclenotices.model.VehicleNotice;
import com.syderia.vehiclenotices.model.VehicleNoticesManager;

import java.util.ArrayList;
import java.util.List;

public class VehicleNoticeAddEditActivity extends BaseListActivity implements AddVehicleNoticeManagerListener, EditVehicleNoticeManagerListener {

    /**
     * Intent extra keys; both are read in onCreate, and the editing flag is also read in
     * onBackPressed to word the confirmation message.
     */
    public static String IntentExtra_IsEditing = "com.syderia.vehiclenotices.viewcontrollers.VehicleNoticeAddActivity.IsEditing";
    public static String IntentExtra_LicensePlate = "com.syderia.vehiclenotices.viewcontrollers.VehicleNoticeAddActivity.LicensePlate";

    /**
     * Rows backing the list adapter, in display order: the title row, then the plate row, then the
     * reason row.
     */
    private List<RowItem> _rowItems = new ArrayList<RowItem>();
    private EditableRowItem _licensePlateEditableRowItem;
    private EditableRowItem _reasonEditableRowItem;

    /**
     * True only when the shared manager supplied a current notice and the intent's editing extra
     * is true; saveVehicleNotice uses it to choose between the Edit and Add managers.
     */
    private boolean _isEditingVehicleNotice;
    /**
     * Current notice taken from the shared manager in onCreate; its id identifies the item on
     * edit, and in add mode its plate still pre-fills the form.
     */
    private VehicleNotice _vehicleNotice;

    /**
     * Progress dialog for the running request; each callback and onPause dismiss it.
     */
    private ProgressDialog _waitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class leaves _canContinue false, no rows are built and the field row
        // references stay null, which onWindowFocusChanged guards against.
        if (_canContinue) {

            initializeFooterButtons();

            // The extra plate is only a fallback, because a current notice overrides it: with
            // extra "ABC123" and a current notice for "XYZ9", the form shows XYZ9.
            String licensePlate = getIntent().getStringExtra(IntentExtra_LicensePlate);
            if (VehicleNoticesManager.getCurrentInstance() != null) {
                _vehicleNotice = VehicleNoticesManager.getCurrentInstance().getCurrentVehicleNotice();
            }

            // The reason stays empty in add mode, even when a current notice supplies the plate.
            String reason = "";
            if (_vehicleNotice != null) {
                licensePlate = _vehicleNotice.getLicensePlate();
                _isEditingVehicleNotice = getIntent().getBooleanExtra(IntentExtra_IsEditing, false);
                if (_isEditingVehicleNotice) {
                    reason = _vehicleNotice.getReasonForNotice();
                }
            }

            if (_isEditingVehicleNotice) {

                setTitle("Edit Hot List Item");
                _rowItems.add(new RowItem("Edit Hot List Item"));

            } else {

                setTitle("Add Hot List Item");
                _rowItems.add(new RowItem("Add Hot List Item"));

            }

            _licensePlateEditableRowItem = new EditableRowItem("License Plate", null);
            // saveVehicleNotice upper-cases the plate again before sending, so the submitted value
            // is in capitals however it was entered.
            _licensePlateEditableRowItem.setInitialValue(licensePlate);
            _licensePlateEditableRowItem.setCapsOnly(true);

            _reasonEditableRowItem = new EditableRowItem("Reason", null);
            _reasonEditableRowItem.setInitialValue(reason);
            _reasonEditableRowItem.setCapSentences(true);

            _rowItems.add(_licensePlateEditableRowItem);
            _rowItems.add(_reasonEditableRowItem);

            RowItemsAdapter adapter = new RowItemsAdapter(this, _rowItems);
            this.setListAdapter(adapter);

        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both managers are detached because this screen may have registered with either one; they
        // are shared singletons that outlive the activity.
        if (AddVehicleNoticeManager.getCurrentInstance() != null) {
            AddVehicleNoticeManager.getCurrentInstance().removeAddVehicleNoticeManagerListener(this);
        }

        if (EditVehicleNoticeManager.getCurrentInstance() != null) {
            EditVehicleNoticeManager.getCurrentInstance().removeEditVehicleNoticeManagerListener(this);
        }

        // Dismissing on pause keeps the dialog from staying attached to a window that may be going
        // away.
        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }

    }

    @Override
    public void onBackPressed() {

        // Back never leaves the screen directly. A confirmation dialog appears, and its Yes button
        // finishes without setting result 8, so the caller does not treat the leave as a save.
        final CustomDialog customDialog = new CustomDialog(this, "Cancel Hot List Item?");

        String message = "";
        // The message wording follows the intent extra alone, without checking whether a current
        // notice exists.
        boolean isEditingVehicleNotice = getIntent().getBooleanExtra(IntentExtra_IsEditing, false);
        if (isEditingVehicleNotice) {
            message = "Going back will cancel all changes made to this hot list item.";
        } else {
            message = "Going back will cancel this new hot list item.";
        }

        message += " Are you sure you want to go back?";

        customDialog.showTextView(message);

        customDialog.setPrimaryButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                customDialog.dismiss();

                VehicleNoticeAddEditActivity.this.finish();

            }
        });

        customDialog.showSecondaryButton("No", null);
        customDialog.show();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // This runs on every focus gain, including after a dialog closes, and moves the cursor
        // back to the reason field; the null check covers a screen whose setup was skipped.
        if (_reasonEditableRowItem != null) {

            _reasonEditableRowItem.getEditText().requestFocus();

        }

    }

    /**
     * Result 8 is the code that VehicleNoticeListActivity passes on to its own caller before
     * finishing itself.
     */
    @Override
    public void onSuccessfulAddVehicleNotice(AddVehicleNoticeManager addVehicleNoticeManager) {

        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }

        final CustomDialog dialog = new CustomDialog(this, "Success");
        dialog.showTextView("Successfully added new hot list item.");
        // The screen closes only after the user acknowledges the dialog, so the success message
        // stays visible.
        dialog.setPrimaryButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                VehicleNoticeAddEditActivity.this.setResult(8);
                VehicleNoticeAddEditActivity.this.finish();
            }
        });
        dialog.show();

    }

    /**
     * On failure the form stays filled, so the user can press Save again; the add path shows a
     * fixed message.
     */
    @Override
    public void onFailedAddVehicleNotice(AddVehicleNoticeManager addVehicleNoticeManager) {

        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }

        ActivityHelper.displayBasicCustomDialog(this, "Oops", "There was a problem creating the hot list item. Please try again.");

    }

    @Override
    public void onSuccessfulEditVehicleNotice(EditVehicleNoticeManager editVehicleNoticeManager) {

        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }

        final CustomDialog dialog = new CustomDialog(this, "Success");
        dialog.showTextView("Successfully updated hot list item.");
        dialog.setPrimaryButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                VehicleNoticeAddEditActivity.this.setResult(8);
                VehicleNoticeAddEditActivity.this.finish();
            }
        });
        dialog.show();

    }

    @Override
    public void onFailedEditVehicleNotice(EditVehicleNoticeManager editVehicleNoticeManager) {

        if (_waitingDialog != null) {
            _waitingDialog.dismiss();
        }

        // The edit path shows whatever error text the edit manager reports.
        ActivityHelper.displayBasicCustomDialog(this, "Oops", editVehicleNoticeManager.getErrorMessage());

    }

    private void initializeFooterButtons() {
        showFooterButton1("Save", onSaveButtonClicked());
    }

    private View.OnClickListener onSaveButtonClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVehicleNotice();
            }
        };
    }

    /**
     * Validation order matters: the plate is checked before the reason, so when both are empty
     * only the plate message appears. The plate is trimmed at the ends and upper-cased (" abc 12 "
     * becomes "ABC 12"); the reason is only trimmed.
     */
    private void saveVehicleNotice() {

        String licensePlate = _licensePlateEditableRowItem.getEditText().getText().toString().trim().toUpperCase();
        String reason = _reasonEditableRowItem.getEditText().getText().toString().trim();

        if (licensePlate != null && !licensePlate.isEmpty()) {

            if (reason != null && !reason.isEmpty()) {

                if (_isEditingVehicleNotice) {

                    // The dialog can be cancelled with Back but not by an outside touch, and
                    // cancelling stops the edit manager's request.
                    _waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (EditVehicleNoticeManager.getCurrentInstance() != null) {
                                EditVehicleNoticeManager.getCurrentInstance().stop();
                            }
                        }
                    });
                    _waitingDialog.setCanceledOnTouchOutside(false);

                    // The manager is created lazily and then reused. The listener is added before
                    // the request starts, so even a quick reply reaches this activity.
                    if (EditVehicleNoticeManager.getCurrentInstance() == null) {
                        EditVehicleNoticeManager.setCurrentInstance(new EditVehicleNoticeManager());
                    }

                    EditVehicleNoticeManager.getCurrentInstance().addEditVehicleNoticeManagerListener(this);
                    // _vehicleNotice is non-null here, because editing mode is only set when
                    // onCreate found a current notice.
                    EditVehicleNoticeManager.getCurrentInstance().editVehicleNotice(_vehicleNotice.getId(), licensePlate, reason);

                } else {

                    // The add path mirrors the edit path but sends no id, because the server
                    // request creates a new item.
                    _waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (AddVehicleNoticeManager.getCurrentInstance() != null) {
                                AddVehicleNoticeManager.getCurrentInstance().stop();
                            }
                        }
                    });
                    _waitingDialog.setCanceledOnTouchOutside(false);

                    if (AddVehicleNoticeManager.getCurrentInstance() == null) {
                        AddVehicleNoticeManager.setCurrentInstance(new AddVehicleNoticeManager());
                    }

                    AddVehicleNoticeManager.getCurrentInstance().addAddVehicleNoticeManagerListener(this);
                    AddVehicleNoticeManager.getCurrentInstance().addVehicleNotice(licensePlate, reason);

                }

            } else {

                ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please enter a reason.");

            }

        } else {

            ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please enter a license plate.");

        }

    }
}
