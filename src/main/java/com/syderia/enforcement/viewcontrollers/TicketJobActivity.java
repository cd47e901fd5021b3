/*
 * Runs the screen where an officer completes a ticket for the user's current parking job. It
 * builds a list of row items from the job, the app configuration and any prefilled web ticket,
 * checks what was entered, and posts a LogFrogTicket JSON request on a background task. The Ticket
 * made in onCreate is shared with other screens as the user's current printer ticket, and
 * loadDetails rebuilds the list from it each time the screen resumes. The hot-list and
 * ticket-history buttons start searches on shared manager singletons, which report back to this
 * class as a listener. A ten-minute session timer, set in onCreate and re-armed in onResume,
 * closes the screen when it runs out.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.AttachedTicket;
import com.syderia.enforcement.model.AttachedTicketReason;
import com.syderia.enforcement.model.AttachedTicketReasonState;
import com.syderia.enforcement.model.AttachedTicketState;
import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.CustomField;
import com.syderia.enforcement.model.GetTicketsManager;
import com.syderia.enforcement.model.GetTicketsManagerListener;
import com.syderia.enforcement.model.Job;
import com.syderia.enforcement.model.JobTicketReason;
import com.syderia.enforcement.model.JobsManager;
import com.syderia.enforcement.model.MediaFile;
import com.syderia.enforcement.model.StreetName;
import com.syderia.enforcement.model.StreetNamesManager;
import com.syderia.enforcement.model.TicketReason;
import com.syderia.enforcement.model.TicketServedMethod;
import com.syderia.enforcement.model.TicketServedMethodsManager;
import com.syderia.enforcement.model.UploadManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.VehicleBrand;
import com.syderia.enforcement.model.VehicleColor;
import com.syderia.enforcement.model.VehicleDetailsManager;
import com.syderia.enforcement.model.VehicleType;
import com.syderia.enforcement.model.WebTicket;
import com.syderia.enforcement.model.printing.Ticket;
import com.syderia.enforcement.model.web.LogFrogTicketJsonResult;
import com.syderia.enforcement.model.web.LogFrogTicketQueryServerAsyncTask;
import com.syderia.enforcement.viewmodel.ButtonRowItem;
import com.syderia.enforcement.viewmodel.CheckBoxRowItem;
import com.syderia.enforcement.viewmodel.CheckRequiredStringResult;
import com.syderia.enforcement.viewmodel.CustomDatePicker;
import com.syderia.enforcement.viewmodel.CustomDialog;
import com.syderia.enforcement.viewmodel.CustomFieldEditableRowItem;
import com.syderia.enforcement.viewmodel.DoubleButtonRowItem;
import com.syderia.enforcement.viewmodel.EditableRowItem;
import com.syderia.enforcement.viewmodel.EditableWithButtonRowItem;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.enforcement.viewmodel.SpinnerRowItem;
import com.syderia.model.web.JsonError;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.regions.model.EnforcementRegionsManager;
import com.syderia.vehiclenotices.model.GetVehicleNoticesManager;
import com.syderia.vehiclenotices.model.GetVehicleNoticesManagerListener;
import com.syderia.vehiclenotices.model.MappedVehicleNotices;
import com.syderia.vehiclenotices.model.VehicleNotice;
import com.syderia.vehiclenotices.model.VehicleNoticesManager;
import com.syderia.vehiclenotices.viewcontrollers.VehicleNoticeAddEditActivity;
import com.syderia.vehiclenotices.viewcontrollers.VehicleNoticeListActivity;
import com.syderia.vehiclenotices.viewcontrollers.VehicleNoticeViewActivity;
import com.syderia.vehiclenotices.web.GetVehicleNoticesJsonResult;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the listener for four sources: the LogFrogTicket task, the vehicle-notice search, the
 * ticket-history search, and touches on the list view. The two searches share the one
 * _waitingDialog, so only one of these operations is expected to run at a time.
 */
public class TicketJobActivity extends BaseListActivity implements QueryServerAsyncTaskNotificationListener<LogFrogTicketJsonResult>,
        GetVehicleNoticesManagerListener,
        View.OnTouchListener,
        GetTicketsManagerListener{

    /**
     * The session length, measured on SystemClock.elapsedRealtime: 600000 ms is ten minutes from
     * onCreate. This clock keeps counting while the device sleeps, so time spent on other screens
     * or with the screen off still counts.
     */
    private final static int TimeOutInMilliseconds = 600000;

    /**
     * The rows shown by the list adapter. It is cleared and refilled on every loadDetails call,
     * while the row item fields below are kept between calls so that entered text and spinner
     * choices survive a rebuild.
     */
    private List<RowItem> _rowItems = new ArrayList<RowItem>();
    /**
     * The LogFrogTicket request that is running, or null when none is. saveTicket sends only while
     * this is null, and onPostExecute acts only on the task it still holds, so a cancelled or
     * replaced task's result is ignored.
     */
    private LogFrogTicketQueryServerAsyncTask _worker;
    /**
     * One progress dialog shared by the hot-list search, the ticket-history search and the save
     * request. Each success or failure callback dismisses it.
     */
    private ProgressDialog _waitingDialog;

    private Job _job;
    /**
     * The ticket being built. It is also set as the user's current printer ticket, so changes made
     * on the reasons, brand, street, attachment and dropdown screens that go through that shared
     * reference show up here when loadDetails runs again.
     */
    private Ticket _ticket;
    /**
     * The ticket that onResume restores into _ticket and into the user's current printer ticket.
     * It is assigned in onCreate and again before the ticket history screen opens, so the
     * in-progress ticket comes back after any screen that replaced the user's printer ticket.
     */
    private Ticket _currentTicket;
    /**
     * A ticket held by the user before this screen opened, or null. When present it prefills the
     * plate, vehicle type, brand, colour, street, served method, custom fields and both expiry
     * dates, and its reference code becomes the ticket's previous reference code.
     */
    private WebTicket _webTicket;

    /**
     * Rows for the ticket number and value come in pairs. The non-restricted app shows the fixed
     * RowItem versions with computed values, and the restricted PEO app shows the EditableRowItem
     * versions so the officer types them in. Only one of each pair is created.
     */
    private RowItem _fixedTicketNumber;
    private EditableRowItem _editableTicketNumber;
    private RowItem _fixedTicketValue;
    private EditableRowItem _editableTicketValue;

    /**
     * Rows showing the first JobTicketReason on the ticket, as its code and a lower-to-upper time
     * range. They are added to the list only when such a reason exists.
     */
    private RowItem _fixedFrogTicketReasonCode;
    private RowItem _fixedFrogTicketReasonDetail;

    private CheckBoxRowItem _warningTicketCheckBox;

    private EditableWithButtonRowItem _vehicleRegistration;
    private ButtonRowItem _checkForTicketButton;
    private DoubleButtonRowItem _editTicketReasonsButton;

    private ButtonRowItem _editStreetNameButton;
    private SpinnerRowItem<VehicleType> _vehicleType;
    private ButtonRowItem _editVehicleBrandButton;
    private SpinnerRowItem<VehicleColor> _vehicleColor;
    private EditableRowItem _notes;
    private SpinnerRowItem<TicketServedMethod> _servedMethod;
    private ButtonRowItem _wofButton;
    private ButtonRowItem _regoButton;
    private ButtonRowItem _addAttachmentButton;

    /**
     * Set after the first pass of loadDetails over the configured custom fields. Later passes then
     * reuse the lists below and do not add the same dropdown rows again or reset values the
     * officer has entered.
     */
    private boolean _hasLoadedCustomFieldRowItems = false;
    /**
     * Editable ticket custom fields, each wrapping a copy of the configured field. Their text is
     * checked and written back in saveTicket.
     */
    private List<CustomFieldEditableRowItem> _editableCustomFieldRowItems = new ArrayList<CustomFieldEditableRowItem>();
    /**
     * Ticket custom fields that cannot be edited. They are shown read-only and, if printable,
     * copied onto the ticket when saving.
     */
    private List<CustomField> _nonEditableCustomFields = new ArrayList<CustomField>();
    /**
     * Button rows for dropdown custom fields. Each button name starts as the field name, and
     * saveTicket uses that name to look the field up. loadDetails then replaces the label with the
     * chosen value once the ticket holds one.
     */
    private List<ButtonRowItem> _dropdownCustomFields = new ArrayList<ButtonRowItem>();

    /**
     * Expiry dates chosen on the date pickers, or taken from the web ticket. Null means none was
     * set, and each is then sent as whatever JsonRequest.toJsonDateElement writes for a null date.
     */
    private Date _wofDate;
    private Date _regoDate;

    /**
     * The timeout timer. _expiryTime is the elapsedRealtime deadline, and _handler with _runnable
     * posts doOnTimeOut for the time remaining while the screen is in front.
     */
    private Handler _handler;
    private Runnable _runnable;
    private long _expiryTime;

    /**
     * The elapsedRealtime of the last accepted Save tap, used to ignore repeated taps within one
     * second.
     */
    private long _lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // _canContinue comes from BaseListActivity. When it is false, no ticket, rows or timer are
        // set up here.
        if (_canContinue) {
            // Stops the shared upload manager while this ticket is being prepared.
            UploadManager.getCurrentInstance().stop();

            _job = User.getCurrentUser().getCurrentJob();
            // A new Ticket for the current job, using the configured reference code fragment. It
            // is published at once as the user's printer ticket so that child screens edit this
            // same object.
            _ticket = new Ticket(_job, User.getCurrentUser().getApplicationConfiguration().getTicketReferenceCodeFragment());
            User.getCurrentUser().setCurrentPrinterTicket(_ticket);

            // When a web ticket exists, the new ticket records its reference code as the previous
            // one, and the expiry dates are copied in before loadDetails builds the date buttons.
            if (User.getCurrentUser().hasWebTicket()){
                _webTicket = User.getCurrentUser().getWebTicket();
                _ticket.setPreviousReferenceCode(_webTicket.getReferenceCode());
                _wofDate = _webTicket.getWofExpiry();
                _regoDate = _webTicket.getRegistrationExpiry();
            }

            // Both the manager instance and its current region can be null. The ticket gets a
            // region only when both exist, and the Zone row and RegionId element depend on that.
            if (EnforcementRegionsManager.getCurrentInstance() != null && EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion() != null){
                _ticket.setEnforcementRegion(EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion());
            }

            _currentTicket = _ticket;

            setTitle(String.format("Ticket Job - %s", _job.getBayName()));

            initializeFooterButtons();

            loadDetails();

            // Starts the deadline, for example 10,000 ms of uptime plus 600,000 gives 610,000.
            // onResume compares against this value and never pushes it later, so the whole session
            // is limited however often the screen is left and reopened.
            _expiryTime = SystemClock.elapsedRealtime() + TimeOutInMilliseconds;

        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        long currentTime = SystemClock.elapsedRealtime();

        // An expired session shows the timeout dialog without reloading the form or re-arming the
        // timer.
        if (currentTime >= _expiryTime){
            doOnTimeOut();
        }
        else{
            if (_canContinue){
                // Put back the in-progress ticket as the user's printer ticket, then rebuild the
                // rows. This picks up reasons, brand, street, attachments and dropdown values
                // chosen on the screen that just closed. It also runs right after onCreate, so the
                // first display loads the details twice.
                _ticket = _currentTicket;
                User.getCurrentUser().setCurrentPrinterTicket(_ticket);
                loadDetails();
            }

            if (_handler == null){
                _handler = new Handler();
            }

            if (_runnable == null){
                _runnable = new Runnable() {
                    @Override
                    public void run() {
                        doOnTimeOut();
                    }
                };
            }

            // Clears any timeout still pending from an earlier resume before posting a new one, so
            // only one is queued. For example, resumed at 400,000 with a deadline of 610,000, it
            // fires after 210,000 ms.
            _handler.removeCallbacksAndMessages(null);
            _handler.postDelayed(_runnable, _expiryTime - currentTime);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();

        // Listeners are removed while the screen is hidden, so a search that finishes in the
        // background does not call this activity. The pending timeout is cancelled too, and
        // onResume checks the deadline again on return.
        if (GetVehicleNoticesManager.getCurrentInstance() != null){
            GetVehicleNoticesManager.getCurrentInstance().removeGetVehicleNoticesManagerListener(this);
        }

        if (GetTicketsManager.getCurrentInstance() != null){
            GetTicketsManager.getCurrentInstance().removeGetTicketsManagerListener(this);
        }

        if (_handler != null){
            _handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 1 is passed back up and this screen closes. Print, ticket-history and
        // success paths all use it, so completing the flow further down closes every screen in the
        // chain.
        if (resultCode == 1){
            setResult(1);
            finish();
        }
    }

    @Override
    public void onBackPressed(){
        // Going back asks for confirmation first. Yes deletes the ticket's attachments and clears
        // the user's printer ticket before finishing. No only closes the dialog.
        final CustomDialog customDialog = new CustomDialog(this, "Cancel Ticket?");
        customDialog.showTextView("Going back will cancel this ticket. Are you sure you want to go back?");
        customDialog.setPrimaryButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                _ticket.clearAndDeleteAttachments();
                User.getCurrentUser().clearCurrentPrinterTicket();
                finish();
            }
        });
        customDialog.showSecondaryButton("No", null);
        customDialog.show();
    }


    @Override
    public boolean onTouch(View view, MotionEvent event){
        // Hides the soft keyboard on any touch of the list, which loadDetails sets up. Returning
        // false leaves the event unconsumed, so scrolling and row taps still work.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        return false;
    }

    @Override
    public void onSuccessfulResult(GetVehicleNoticesManager manager){
        if (_waitingDialog != null){
            _waitingDialog.dismiss();
        }

        GetVehicleNoticesJsonResult result = manager.getResult();

        if (result != null){
            if (result.getVehicleNotices() != null){
                if (result.getVehicleNotices().isEmpty()){
                    if (User.getCurrentUser().getApplicationConfiguration().getCanAlterHotList()){
                        final CustomDialog wantToRegisterNewHotlistItem = new CustomDialog(this, "Search Result");
                        wantToRegisterNewHotlistItem.showTextView("There were no hot list vehicles found.\n\nWould you like to create a new hot list item?");
                        wantToRegisterNewHotlistItem.setPrimaryButton("Yes", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                wantToRegisterNewHotlistItem.dismiss();
                                onCreateHotListItem();
                            }
                        });
                        wantToRegisterNewHotlistItem.showSecondaryButton("No", null);
                        wantToRegisterNewHotlistItem.show();
                    }
                    else{
                        ActivityHelper.displayBasicCustomDialog(this, "Oops", "No hot list items found.");
                    }
                }
                else{
                    if (result.getVehicleNotices().size() == 1){
                        // The notices manager singleton is created on demand, so the view or list
                        // activity opened next finds the notice or notices already stored on it.
                        if (VehicleNoticesManager.getCurrentInstance() == null){
                            VehicleNoticesManager.setCurrentInstance(new VehicleNoticesManager());
                        }

                        VehicleNotice vn = result.getVehicleNotices().get(0);

                        // A single notice is wrapped with its own plate as the map key, which is
                        // the form the view activity reads from the manager.
                        VehicleNoticesManager.getCurrentInstance().setCurrentMappedVehicleNotice(new MappedVehicleNotices(vn.getLicensePlate(), vn));
                        startActivity(new Intent(this, VehicleNoticeViewActivity.class));
                    }
                    else{
                        if (VehicleNoticesManager.getCurrentInstance() == null){
                            VehicleNoticesManager.setCurrentInstance(new VehicleNoticesManager());
                        }

                        VehicleNoticesManager.getCurrentInstance().setVehicleNotices(result.getVehicleNotices());
                        startActivity(new Intent(this, VehicleNoticeListActivity.class));
                    }
                }
            }
        }
    }

    @Override
    public void onFailedResult(GetVehicleNoticesManager manager){
        if (_waitingDialog != null){
            _waitingDialog.dismiss();
        }

        ActivityHelper.displayBasicCustomDialog(this, "Oops", manager.getErrorMessage());
    }

    @Override
    public void onSuccessfulResult(GetTicketsManager manager){
        if (_waitingDialog != null){
            _waitingDialog.dismiss();
        }

        if (manager.getResult() != null){
            if (manager.getResult().getTickets() != null){
                if (!manager.getResult().getTickets().isEmpty()){
                    // Keeps the in-progress ticket so onResume can restore it after the history
                    // screen, which may change the user's current printer ticket.
                    _currentTicket = _ticket;

                    Intent intent = new Intent(this, TicketIssuedActivity.class);
                    intent.putExtra(TicketIssuedActivity.IntentExtra_IsViewingVehicleTicketHistory, true);
                    // Request code 1, so a result of 1 from the history screen reaches
                    // onActivityResult and closes this screen as well.
                    startActivityForResult(intent, 1);
                }
                else{
                    ActivityHelper.displayBasicCustomDialog(this, "Search Result", "No matching tickets found.");
                }
            }
            else{
                ActivityHelper.displayBasicCustomDialog(this, "Search Result", "No matching tickets found.");
            }
        }
        else{
            ActivityHelper.displayBasicCustomDialog(this, "Search Result", "No matching tickets found.");
        }
    }

    @Override
    public void onFailedResult(GetTicketsManager manager){
        if (_waitingDialog != null){
            _waitingDialog.dismiss();
        }

        ActivityHelper.displayBasicCustomDialog(this, "Oops", manager.getErrorMessage());
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<LogFrogTicketJsonResult> task){
        // The identity check skips results from a task the officer cancelled (which sets _worker
        // to null) or one replaced later, so an old response cannot complete the job.
        if (_worker != null && _worker == task){
            _waitingDialog.dismiss();

            try{
                // Cleared before reading the result, so Save can send again after any failure
                // shown below, including an exception from task.get.
                _worker = null;

                LogFrogTicketJsonResult result = task.get();

                if (result != null){
                    Log.d("RESULT", result.getJsonString());
                    if (result.getSuccess() && _job.update(result.getJob())){
                        onSuccessfullyIssuedTicketForJob(result);
                    }
                    else{
                        for (JsonError error : result.getErrors()){
                            // Error 11067 still counts as success when the returned job updates
                            // the local job. If the update fails, the code appears in the message,
                            // for example "An error (11067) occurred".
                            if (error.getCode() == 11067){
                                if (_job.update(result.getJob())){
                                    onSuccessfullyIssuedTicketForJob(result);
                                    return;
                                }
                                else{
                                    onFailedToIssueTicketForJob(String.format("An error (%d) occurred - the action was not completed. Please try again.", error.getCode()));
                                    return;
                                }
                            }
                            else if (error.getCode() == 11019){
                                onFailedToIssueTicketForJob("Unable to retrieve a ticket reference code. Please contact your admin.");
                                return;
                            }
                            else if (error.getCode() > 0){
                                onFailedToIssueTicketForJob(String.format("An error (%d) occurred - the action was not completed. Please try again.", error.getCode()));
                                return;
                            }
                        }

                        onFailedToIssueTicketForJob("An error occurred - the action was not completed. Please try again.");
                    }
                }
                else{
                    onFailedToIssueTicketForJob("An error occurred - the action was not completed. Please try again.");
                }
            }
            catch (Exception ex){
                onFailedToIssueTicketForJob("An error occurred - the action was not completed. Please try again.");
            }
        }
    }

    /**
     * Save is the only footer button.
     */
    private void initializeFooterButtons(){
        showFooterButton1("Save", onSaveButtonClicked());
    }

    private View.OnClickListener onSaveButtonClicked(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignores taps less than one second after the last accepted one. For example, taps
                // at 5,000 and 5,600 ms of uptime differ by 600, so the second returns early,
                // while a third at 6,100 is accepted.
                if (SystemClock.elapsedRealtime() - _lastClickTime < 1000){
                    return;
                }

                _lastClickTime = SystemClock.elapsedRealtime();

                saveTicket();
            }
        };
    }

    private void onSuccessfullyIssuedTicketForJob(LogFrogTicketJsonResult result){

        if (result != null){
            String ticketReferenceCode = result.getTicketReferenceCode();
            Date issuedOn = result.getIssuedOn();

            if (ticketReferenceCode != null && !ticketReferenceCode.isEmpty()){
                User.getCurrentUser().getCurrentPrinterTicket().setReferenceCode(ticketReferenceCode);
            }

            if (issuedOn != null){
                User.getCurrentUser().getCurrentPrinterTicket().setIssuedOn(issuedOn);
            }
        }

        JobsManager.getCurrentInstance().hideJobsWithId(_job.getId());
        User.getCurrentUser().clearCurrentJob();

        final CustomDialog successfulIssuedTicket = new CustomDialog(this, "Success");
        successfulIssuedTicket.showTextView("The job has been completed.");
        successfulIssuedTicket.setPrimaryButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successfulIssuedTicket.dismiss();
                // After OK, the full app opens the print screen with request code 1. The
                // restricted PEO app instead clears the printer ticket and returns result 1 at
                // once.
                if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()){
                      Intent intent = new Intent(TicketJobActivity.this, PrintTicketActivity.class);
                      startActivityForResult(intent, 1);
                }
                else {
                    User.getCurrentUser().clearCurrentPrinterTicket();
                    setResult(1);
                    finish();
                }
            }
        });
        successfulIssuedTicket.show();
    }

    private void onFailedToIssueTicketForJob(String errorMessage){
        ActivityHelper.displayBasicCustomDialog(this, "Oops", errorMessage);
    }

    private void onAddAttachedTicket(){
        startActivity(new Intent(this, AddAttachedTicketActivity.class));
    }

    /**
     * Attached tickets in the Default state are kept and marked for deletion, while those in the
     * Add state are dropped from the job's list. Any other state is left as it is. The rebuild
     * then hides the marked ones, since only Default and Add entries get rows.
     */
    private void deleteAttachedTicket(final AttachedTicket attachedTicket){
        if (attachedTicket.getState() == AttachedTicketState.Default){
            attachedTicket.markForDeletion();
        }
        else if (attachedTicket.getState() == AttachedTicketState.Add){
            _job.getAttachedTickets().remove(attachedTicket);
        }

        loadDetails();
    }

    private void onEditVehicleBrand(){
        startActivity(new Intent(this, VehicleBrandActivity.class));
    }

    private void onEditTicketReasons(){
        // Asks the reasons screen to load only the reasons for the parking time zone.
        Intent intent = new Intent(this, TicketReasonsActivity.class);
        intent.putExtra(TicketReasonsActivity.IntentExtra_LoadParkingTimeZoneTicketReasonsOnly, true);
        startActivity(intent);
    }

    private void onEditStreetName(){
        startActivity(new Intent(this, TicketStreetNamesActivity.class));
    }

    private void onAddAttachment(){
        startActivity(new Intent(this, CapturePhotoActivity.class));
    }

    private void onCheckHotListClicked(){
        // Needs non-empty plate text. The search runs on the shared notices manager, which is
        // created if missing, with this activity added as listener. Cancelling the progress dialog
        // stops the manager.
        if (_vehicleRegistration != null && _vehicleRegistration.getEditText().getText().toString() != null && !_vehicleRegistration.getEditText().getText().toString().isEmpty()){
            _waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (GetVehicleNoticesManager.getCurrentInstance() != null){
                        GetVehicleNoticesManager.getCurrentInstance().stop();
                    }
                }
            });

            _waitingDialog.setCanceledOnTouchOutside(false);

            if (GetVehicleNoticesManager.getCurrentInstance() == null){
                GetVehicleNoticesManager.setCurrentInstance(new GetVehicleNoticesManager());
            }

            GetVehicleNoticesManager.getCurrentInstance().addGetVehicleNoticesManagerListener(this);
            GetVehicleNoticesManager.getCurrentInstance().search(_vehicleRegistration.getEditText().getText().toString());
        }
        else{
            ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please enter a license plate.");
        }
    }

    private void onCreateHotListItem(){
        Intent intent = new Intent(this, VehicleNoticeAddEditActivity.class);
        // The new hot-list item starts with the plate as it was typed in the licence plate row.
        intent.putExtra(VehicleNoticeAddEditActivity.IntentExtra_LicensePlate, _vehicleRegistration.getEditText().getText().toString());
        startActivity(intent);
    }

    private void onCheckForTicket(){
        // A null value from getEditTextValue counts as no plate entered. Otherwise a ticket
        // history search for that plate starts on the shared tickets manager, with the same cancel
        // handling as the hot-list search.
        if (_vehicleRegistration.getEditTextValue() == null){
            ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please enter a license plate.");
        }
        else{
            _waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (GetTicketsManager.getCurrentInstance() != null){
                        GetTicketsManager.getCurrentInstance().stop();
                    }
                }
            });

            _waitingDialog.setCanceledOnTouchOutside(false);

            if (GetTicketsManager.getCurrentInstance() == null){
                GetTicketsManager.setCurrentInstance(new GetTicketsManager());
            }

            GetTicketsManager.getCurrentInstance().addGetTicketsManagerListener(this);
            GetTicketsManager.getCurrentInstance().start(0, _vehicleRegistration.getEditTextValue(), null, null, false);
        }
    }

    /**
     * Checks the form in a fixed order, stopping at the first failure, which checkRequiredString
     * or a dialog reports. It then writes values onto _ticket and builds the JSON request. Each
     * optional JSON fragment starts with ", " or is empty, so missing parts drop out of the
     * request without leaving stray commas.
     */
    private void saveTicket(){

        double ticketValue = 0.0;
        String referenceCode = "";

        String ticketDetails = "";

        // With no configuration, or when ticket block numbers are used, referenceCode stays empty.
        // The non-restricted app takes the ticket's generated code, and the restricted app needs
        // one typed in.
        if (User.getCurrentUser().getApplicationConfiguration() == null || User.getCurrentUser().getApplicationConfiguration().getTicketUsesTicketBlockNumber()){

        }
        else{
            if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication() && User.getCurrentUser().getApplicationConfiguration() != null && !User.getCurrentUser().getApplicationConfiguration().getTicketUsesTicketBlockNumber()) {
                referenceCode = _ticket.getReferenceCode();
            }
            else {
                CheckRequiredStringResult refCodeResult = ActivityHelper.checkRequiredString(this, _editableTicketNumber.getEditText().getText().toString(), "Please enter a ticket reference code.");
                if (refCodeResult.getSuccess()) {
                    referenceCode = refCodeResult.getValue();
                } else {
                    return;
                }
            }
        }

        // The restricted app takes the ticket value as typed into its numbers-only field. The full
        // app uses the ticket's total infringement charge.
        if (User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
            CheckRequiredStringResult ticketValueResult = ActivityHelper.checkRequiredString(this, _editableTicketValue.getEditText().getText().toString(), "Please enter a ticket value.");

            if (ticketValueResult.getSuccess()) {
                ticketValue = Double.parseDouble(ticketValueResult.getValue());
            } else {
                return;
            }
        }
        else{
            ticketValue = _ticket.getTotalInfringementCharge();
        }

        // Locale.US makes sure a dot is the decimal separator whatever the device locale. For
        // example, 12.5 becomes ", \"TicketValueInLocalCurrency\":12.50".
        String ticketValueJson = String.format(Locale.US, ", \"TicketValueInLocalCurrency\":%1.2f", ticketValue);

        // These details are stored before the remaining checks, so if a later check returns early
        // they stay set on the ticket.
        _ticket.setDetails(referenceCode, ticketValue);

        String ticketJsonBody = "";

        String extendedDetailsJson = "";

        if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {

            String notes = "";
            if (_notes != null && _notes.getEditText() != null) {
                notes = _notes.getEditText().getText().toString().trim();
            }

            CheckRequiredStringResult vehicleRegistrationResult = ActivityHelper.checkRequiredString(this, _vehicleRegistration.getEditText().getText().toString(), "Please enter the license plate.");

            if (vehicleRegistrationResult.getSuccess()) {
                // The plate length limit comes from the configuration. With a limit of 8, a
                // 9-character plate is refused and the dialog states the 1 to 8 range. An empty
                // plate has already been refused.
                if (vehicleRegistrationResult.getValue().length() > User.getCurrentUser().getApplicationConfiguration().getLicensePlateCharacterLimit()) {
                    ActivityHelper.displayBasicCustomDialog(this, "Oops", String.format("Please enter a license plate which is between 1 and %d characters in length.", User.getCurrentUser().getApplicationConfiguration().getLicensePlateCharacterLimit()));
                    return;
                }
            } else {
                return;
            }

            // A location is needed only when street name selection is turned on.
            if (User.getCurrentUser().getApplicationConfiguration().getTicketHasStreetNameSelection()) {
                if (_ticket.getStreetName() == null) {
                    ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please select a location.");
                    return;
                }
            }

            // A missing spinner choice or brand is passed as an empty string, so
            // checkRequiredString shows the matching prompt.
            CheckRequiredStringResult vehicleTypeResult = ActivityHelper.checkRequiredString(this, _vehicleType.getSelectedItem() != null ? _vehicleType.getSelectedItem().getId() : "", "Please select a vehicle type.");

            if (!vehicleTypeResult.getSuccess()) {
                return;
            }

            CheckRequiredStringResult vehicleBrandResult = ActivityHelper.checkRequiredString(this, _ticket.getVehicleBrand() != null ? _ticket.getVehicleBrand().getId() : "", "Please select a vehicle brand.");

            if (!vehicleBrandResult.getSuccess()) {
                return;
            }

            // Colour starts as passed and is checked only when colour selection is configured.
            // Otherwise _vehicleColor was never created.
            CheckRequiredStringResult vehicleColorResult = new CheckRequiredStringResult(true);

            if (User.getCurrentUser().getApplicationConfiguration().getTicketHasVehicleColorSelection()) {
                vehicleColorResult = ActivityHelper.checkRequiredString(this, _vehicleColor.getSelectedItem() != null ? _vehicleColor.getSelectedItem().getId() : "", "Please select a vehicle color.");

                if (!vehicleColorResult.getSuccess()) {
                    return;
                }
            }

            if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()){
                CheckRequiredStringResult servedMethodResult = ActivityHelper.checkRequiredString(this, _servedMethod.getSelectedItem() != null ? _servedMethod.getSelectedItem().getId() : "", "Please select a served method.");

                if (!servedMethodResult.getSuccess()) {
                    return;
                }
            }


            // Required editable custom fields must have text, and each field's text is written
            // back with updateValue. A required field left empty returns before the fields after
            // it are updated.
            for (CustomFieldEditableRowItem customField : _editableCustomFieldRowItems){
                if (customField.getCustomField().getValueRequired()){
                    CheckRequiredStringResult customFieldResult = ActivityHelper.checkRequiredString(this, customField.getEditText().getText().toString(), String.format("Please enter the %s.", customField.getCustomField().getName()));
                    if (!customFieldResult.getSuccess()) {
                        return;
                    }
                }
                customField.getCustomField().updateValue(customField.getEditText().getText().toString());
            }

            // A required dropdown field passes once the ticket holds a custom field under the
            // button's name, which is what the dropdown screen's choice is expected to produce.
            for (ButtonRowItem customField : _dropdownCustomFields){
                if (User.getCurrentUser().getApplicationConfiguration().getCustomFieldByName(customField.getButtonName()).getValueRequired()){
                    CustomField ticketCustomField = _ticket.getCustomFieldByName(customField.getButtonName());
                    if (ticketCustomField == null){
                        ActivityHelper.displayBasicCustomDialog(this, "Oops", String.format("Please select a %s.", customField.getButtonName()));
                        return;
                    }
                }
            }

            // Printable custom fields are added to the ticket, or replace the value of a field it
            // already has with the same name, so saving more than once does not add them twice.
            // Non-printable fields are left off the ticket's list.
            for (CustomField customField : _nonEditableCustomFields){
                if (customField.getShouldBePrinted()){
                    if (_ticket.getCustomFieldByName(customField.getName()) == null){
                        _ticket.addCustomField(customField);
                    }
                    else{
                        _ticket.getCustomFieldByName(customField.getName()).setValue(customField.getValue());
                    }
                }
            }

            for (CustomFieldEditableRowItem customField : _editableCustomFieldRowItems){
                if (customField.getCustomField().getShouldBePrinted()){
                    if (_ticket.getCustomFieldByName(customField.getCustomField().getName()) == null){
                        _ticket.addCustomField(customField.getCustomField());
                    }
                    else{
                        _ticket.getCustomFieldByName(customField.getCustomField().getName()).setValue(customField.getCustomField().getValue());
                    }
                }
            }

            // Only the ticket's custom fields, meaning those merged above plus any chosen dropdown
            // values, are sent. Editable fields that are not printable are left out.
            String customFieldsJson = CustomField.JSONSerializeArray("CustomFields", _ticket.getCustomFields());
            String mediaFilesJson = MediaFile.JSONSerializeArray("MediaFiles", _ticket.getMediaFiles(null, false));

            // The same values go onto the ticket for printing, with the job's position. Colour is
            // null when colour selection is off.
            _ticket.setExtendedDetails(vehicleRegistrationResult.getValue(), _vehicleType.getSelectedItem(), _ticket.getVehicleBrand(), _vehicleColor != null ? _vehicleColor.getSelectedItem() : null, notes, _wofDate, _regoDate, _job.getPosition());

            // IDs are written quoted, or as the bare literal null when nothing is selected. Notes
            // go through JSONObject.quote, which adds the surrounding quotes and escapes them. The
            // media, date and custom field arguments are already complete "name":value elements.
            extendedDetailsJson = String.format(", \"ExtendedDetails\":{\"VehicleRegistrationNumber\":\"%s\", \"VehicleTypeId\":%s, \"VehicleBrandId\":%s, \"VehicleColorId\":%s, \"Notes\":%s, %s, %s, %s, \"StreetNameId\":%s, %s, \"ServedMethodId\":%s}",
                    vehicleRegistrationResult.getValue(),
                    _vehicleType.getSelectedItem() != null ? String.format("\"%s\"", _vehicleType.getSelectedItem().getId()) : "null",
                    _ticket.getVehicleBrand() != null ? String.format("\"%s\"", _ticket.getVehicleBrand().getId()) : "null",
                    _vehicleColor != null && _vehicleColor.getSelectedItem() != null ? String.format("\"%s\"", _vehicleColor.getSelectedItem().getId()) : "null",
                    JSONObject.quote(notes),
                    mediaFilesJson,
                    JsonRequest.toJsonDateElement("VehicleWarrentOfFitnessExpiry", _wofDate),
                    JsonRequest.toJsonDateElement("VehicleRegistrationExpiry", _regoDate),
                    _ticket.getStreetName() != null ? String.format("\"%s\"", _ticket.getStreetName().getId()) : "null",
                    customFieldsJson,
                    _servedMethod != null && _servedMethod.getSelectedItem() != null ? String.format("\"%s\"", _servedMethod.getSelectedItem().getId()) : "null"
            );

        }

        // Every attached ticket on the job is sent, including those marked for deletion.
        String attachedTicketsJson = String.format(", %s", AttachedTicket.JSONSerializeArray("AttachedTickets", _job.getAttachedTickets()));

        List<AttachedTicketReason> attachedTicketReasons = new ArrayList<>();
        // Every reason on the ticket is sent in the Add state.
        for (TicketReason tr : _ticket.getTicketReasons()){
            attachedTicketReasons.add(new AttachedTicketReason(tr, AttachedTicketReasonState.Add));
        }
        String attachedTicketReasonsJson = String.format(", %s", AttachedTicketReason.JSONSerializeArray("AttachedTicketReasons", attachedTicketReasons));

        int minutesToSuppress = 0;

        // A configured default suppression time takes precedence over the job's own. Zero or less
        // leaves the element out, while 30 adds ", \"MinutesToSuppress\":30".
        if (User.getCurrentUser().getApplicationConfiguration().hasDefaultMinutesToSuppressWhenTicketed()){
            minutesToSuppress = User.getCurrentUser().getApplicationConfiguration().getDefaultMinutesToSuppressWhenTicketed();
        }
        else{
            minutesToSuppress = _job.getMinutesToSuppressAfterTicketing();
        }

        String minutesToSuppressJson = minutesToSuppress > 0 ? String.format(", \"MinutesToSuppress\":%d", minutesToSuppress) : "";

        String warningJson = "";
        // The checkbox matters only when warning tickets are allowed. The ticket's warning flag is
        // then set either way, but the JSON element is added only when it is checked.
        if (_warningTicketCheckBox != null && User.getCurrentUser().getApplicationConfiguration().getCanIssueWarningTickets()) {
            if (_warningTicketCheckBox.getIsChecked()) {
                warningJson = ", \"IssuedAsWarning\":true";
            }
            _ticket.setIsWarning(_warningTicketCheckBox.getIsChecked());
        }

        String regionJson = "";
        // Added only when the ticket has a region with an id. The value is read from the regions
        // manager's current region.
        if (_ticket.getEnforcementRegion() != null && _ticket.getEnforcementRegion().getId() != null){
            regionJson = ", \"RegionId\":\"" + EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getId() + "\"";
        }


        // A request is sent only when none is running. Cancelling the progress dialog clears
        // _worker, which allows another Save and makes onPostExecute ignore the late result.
        if (_worker == null) {
            _waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    _worker = null;
                }
            });

            _waitingDialog.setCanceledOnTouchOutside(false);

            // PreviousTicketReferenceCode is the job's existing ticket code or an empty string.
            // NewTicketReferenceCode and TicketId are read from _ticket after setDetails. The
            // eight %s slots after CheckCanLogTicket hold the optional fragments built above, in
            // order.
            JsonRequest request = new JsonRequest(String.format("%s/LogFrogTicket", Config.getSyderiaParkingEnforcementServiceUrl()),
                    String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"FrogId\":\"%s\", \"OccupiedOn\":\"%s\", \"PreviousTicketReferenceCode\":\"%s\", \"NewTicketReferenceCode\":\"%s\", \"CheckCanLogTicket\":false%s%s%s%s%s%s%s%s, \"TicketId\":\"%s\"}", User.getCurrentUser().getAuthorizationResult().getSID(), Config.getApplicationDetails(), _job.getId(), JsonRequest.toJsonDate(_job.getOccupiedOn().getTime()), _job.getExistingTicket() != null ? _job.getExistingTicket().getReferenceCode() : "", _ticket.getReferenceCode(), ticketValueJson, minutesToSuppressJson, attachedTicketsJson, ticketJsonBody, extendedDetailsJson, attachedTicketReasonsJson, warningJson, regionJson, _ticket.getId()));

            Log.d("TicketJobActivity", String.valueOf(request.getURL()));

            // The task reports back through onPostExecute, and its reference is kept so that only
            // this task's result is used.
            _worker = (LogFrogTicketQueryServerAsyncTask) new LogFrogTicketQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(new JsonRequest[]{request});
        }
    }

    /**
     * Each row item is created only once, guarded by null checks, so text and selections survive
     * the rebuild that happens on every resume. The labels that depend on the ticket, such as
     * value, reason count, brand, street and attachments, are refreshed every time. A new adapter
     * is then set on the whole list.
     */
    private void loadDetails() {
        if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()){ // if it is the restricted app, then we use the editable row
            // The fixed reference code row is made only when block numbers are not used. Its text
            // is set once, while the value row is updated on each pass from the total infringement
            // charge.
            if (_fixedTicketNumber == null && User.getCurrentUser().getApplicationConfiguration() != null && !User.getCurrentUser().getApplicationConfiguration().getTicketUsesTicketBlockNumber()) {
                _fixedTicketNumber = new RowItem("Reference Code", _ticket.getReferenceCode());
            }

            if (_fixedTicketValue == null){
                _fixedTicketValue = new RowItem("Ticket Value", "$0.00");
            }

            _fixedTicketValue.setValue(String.format("$%1.2f", _ticket.getTotalInfringementCharge()));
        }
        else{
            if (_editableTicketNumber == null){
                _editableTicketNumber = new EditableRowItem("Ticket Number", null);
            }

            if (_editableTicketValue == null) {
                // The editable value starts from the configured default when there is one, and
                // otherwise from the ticket's total charge, formatted with two decimals.
                double defaultValue = User.getCurrentUser().getApplicationConfiguration().hasDefaultValueOfTicket()
                        ? User.getCurrentUser().getApplicationConfiguration().getDefaultValueOfTicket()
                        : _ticket.getTotalInfringementCharge();
                _editableTicketValue = new EditableRowItem("Ticket Value", null).setAllowNumbersOnly(true);
                _editableTicketValue.setInitialValue(Constants.getFormattedNullableDoubleOrDefault(defaultValue, "%1.2f", ""));
            }
        }

        if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()){
            if (_vehicleRegistration == null) {
                // The plate field allows only capital letters and digits, and its button runs the
                // hot-list search. A web ticket's plate is filled in only when the row is first
                // created.
                _vehicleRegistration = (EditableWithButtonRowItem) new EditableWithButtonRowItem("License Plate", null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCheckHotListClicked();
                    }
                }).setCapsOnly(true).setAllowAlphaNumericOnly(true);
                if (_webTicket != null){
                    if (_webTicket.getVehicleRegistrationNumber() != null) {
                        _vehicleRegistration.setInitialValue(_webTicket.getVehicleRegistrationNumber());
                    }
                }
            }

            final View.OnClickListener viewTicketsListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCheckForTicket();
                }
            };

            // When several reasons or overriding is allowed, one double button row combines the
            // reasons editor and Check Tickets, and shows a count such as "Ticket Reasons (2)".
            // Otherwise there is a single Check Tickets button.
            if (User.getCurrentUser().getApplicationConfiguration().getTicketCanHaveMultipleTicketReasons() || User.getCurrentUser().getApplicationConfiguration().getCanOverrideFrogTicketReason()){
                View.OnClickListener ticketReasonsListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onEditTicketReasons();
                    }
                };

                if (_editTicketReasonsButton == null) {
                    _editTicketReasonsButton = new DoubleButtonRowItem("Ticket Reasons", ticketReasonsListener, "Check Tickets", viewTicketsListener);
                }

                if (_editTicketReasonsButton != null){
                    String ticketReasonsButtonName = "Ticket Reasons";
                    if (_ticket.getTicketReasons().size() > 0){
                        ticketReasonsButtonName = String.format("Ticket Reasons (%d)", _ticket.getTicketReasons().size());
                    }
                    _editTicketReasonsButton.setButtonName(ticketReasonsButtonName);
                }
            }
            else{
                if (_checkForTicketButton == null){
                    _checkForTicketButton = new ButtonRowItem("Check Tickets", viewTicketsListener);
                }
            }

            // A single pass over the configured Ticket custom fields, skipping template variables.
            // Dropdown fields become buttons, editable fields become text rows, and the rest go to
            // the read-only list. Dropdown and editable fields are reset first.
            if (!_hasLoadedCustomFieldRowItems) {
                _nonEditableCustomFields.clear();

                for (final CustomField customField : User.getCurrentUser().getApplicationConfiguration().getCustomFields()) {
                    if (customField.getCustomFieldType() == CustomField.CustomFieldType.Ticket && customField.getValueType() != CustomField.ValueType.TemplateVariable){

                        if (customField.getValueType() == CustomField.ValueType.Dropdown){
                            customField.reset();

                            View.OnClickListener dropdownFieldListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onEditDropdownCustomField(customField.getName());
                                }
                            };

                            ButtonRowItem dropdownRowItem = new ButtonRowItem(customField.getName(), dropdownFieldListener).setStyleForLeftAlignment(true);

                            _dropdownCustomFields.add(dropdownRowItem);
                        }
                        else if (customField.getValueCanBeEdited()){
                            customField.reset();

                            // A field with the same id is added only once. A web ticket value,
                            // matched by name without regard to case, is set on the configured
                            // field before the row takes its copy, so the copy starts with it.
                            CustomFieldEditableRowItem editableRowItem = getEditableCustomFieldRowItem(customField);
                            if (editableRowItem == null) {
                                if (_webTicket != null) {
                                    for (CustomField webTicketCustomField : _webTicket.getCustomFields()) {
                                        if (webTicketCustomField.getName().equalsIgnoreCase(customField.getName())) {
                                            customField.setValue(webTicketCustomField.getValue());
                                            break;
                                        }
                                    }
                                }

                                CustomFieldEditableRowItem customFieldEditableRowItem = new CustomFieldEditableRowItem(customField.getCopy());
                                // A field called "Stall Number", in any case, starts with the
                                // job's bay name.
                                if (customField.getName().equalsIgnoreCase("Stall Number")) {
                                    customFieldEditableRowItem.setInitialValue(_job.getBayName());
                                }

                                _editableCustomFieldRowItems.add(customFieldEditableRowItem);
                            }
                        }
                        else{
                            _nonEditableCustomFields.add(customField);
                        }
                    }
                }

                _hasLoadedCustomFieldRowItems = true;
            }

            if (_vehicleType == null) {
                _vehicleType = new SpinnerRowItem<VehicleType>("Vehicle Type", new ArrayAdapter<VehicleType>(this, R.layout.spinner_default_view, VehicleDetailsManager.getCurrentInstance().getVehicleTypes()));
                // The configured default vehicle type is picked only when the ticket has no type
                // yet. A web ticket's type is applied afterwards, so it takes precedence.
                if (_ticket != null && _ticket.getVehicleType() == null) {
                    for (int i = 0; i < _vehicleType.getCount(); i++) {
                        if (User.getCurrentUser() != null && User.getCurrentUser().getApplicationConfiguration() != null && User.getCurrentUser().getApplicationConfiguration().getDefaultVehicleTypeId() != null && !User.getCurrentUser().getApplicationConfiguration().getDefaultVehicleTypeId().isEmpty() && _vehicleType.getItemAt(i).getId().equalsIgnoreCase(User.getCurrentUser().getApplicationConfiguration().getDefaultVehicleTypeId())) {
                            _vehicleType.setSelectedItem(i);
                            break;
                        }
                    }
                }

                if (_webTicket != null && _webTicket.getVehicleTypeId() != null) {
                    for (int i = 0; i < _vehicleType.getCount(); i++) {
                        if (_vehicleType.getItemAt(i).getId().equalsIgnoreCase(_webTicket.getVehicleTypeId())) {
                            _vehicleType.setSelectedItem(i);
                            break;
                        }
                    }
                }
            }

            if (_editVehicleBrandButton == null) {
                View.OnClickListener setVehicleBrandListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onEditVehicleBrand();
                    }
                };
                _editVehicleBrandButton = new ButtonRowItem("Vehicle Brand", setVehicleBrandListener).setStyleForLeftAlignment(true);
                // A web ticket's brand is matched by id and set on the ticket, and the button then
                // shows that brand's name in place of "Vehicle Brand".
                if (_webTicket != null) {
                    for (VehicleBrand vb : VehicleDetailsManager.getCurrentInstance().getVehicleBrands()) {
                        if (vb.getId().equalsIgnoreCase(_webTicket.getVehicleBrandId())) {
                            _ticket.setVehicleBrand(vb);
                            break;
                        }
                    }
                }
            }


            if (_ticket.getVehicleBrand() != null) {
                _editVehicleBrandButton.setButtonName(_ticket.getVehicleBrand().getName());
            }

            if (_vehicleColor == null && User.getCurrentUser().getApplicationConfiguration().getTicketHasVehicleColorSelection()) {
                _vehicleColor = new SpinnerRowItem<VehicleColor>("Vehicle Color", new ArrayAdapter<VehicleColor>(this, R.layout.spinner_default_view, VehicleDetailsManager.getCurrentInstance().getVehicleColors()));
                // Every item is checked with no early exit, so if several ids matched, the last
                // one would stay selected.
                if (_webTicket != null && _webTicket.getVehicleColorId() != null) {
                    for (int i = 0; i < _vehicleColor.getCount(); i++) {
                        if (_vehicleColor.getItemAt(i).getId().equalsIgnoreCase(_webTicket.getVehicleColorId())) {
                            _vehicleColor.setSelectedItem(i);
                        }
                    }
                }
            }

            if (_notes == null) {
                _notes = new EditableRowItem("Notes", null).setCapSentences(true);
            }

            if (_wofButton == null && User.getCurrentUser().getApplicationConfiguration().getTicketHasWofSelectorEnabled()) {
                View.OnClickListener wofButtonListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final Calendar c = Calendar.getInstance();

                        if (_wofDate != null) {
                            c.setTime(_wofDate);
                        }

                        final CustomDatePicker dialog = new CustomDatePicker(TicketJobActivity.this, "WOF Expiry", true);

                        dialog.getDatePicker().updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

                        dialog.getPrimaryButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the month and year are kept, with the day fixed at 1. The
                                // deprecated Date constructor counts years from 1900, hence the
                                // subtraction. The tertiary button clears the date.
                                _wofDate = new Date(dialog.getDatePicker().getYear() - 1900, dialog.getDatePicker().getMonth(), 1);
                                updateDateButtonLabels();
                                dialog.dismiss();
                            }
                        });

                        dialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.getTertiaryButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                _wofDate = null;
                                updateDateButtonLabels();
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                };

                _wofButton = new ButtonRowItem("WOF Expiry", wofButtonListener).setStyleForLeftAlignment(true);
            }

            if (_regoButton == null && User.getCurrentUser().getApplicationConfiguration().getTicketHasRegistrationSelectorEnabled()) {
                View.OnClickListener regoButtonListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final Calendar c = Calendar.getInstance();

                        if (_regoDate != null) {
                            c.setTime(_regoDate);
                        }

                        final CustomDatePicker dialog = new CustomDatePicker(TicketJobActivity.this, "Vehicle License Expiry");

                        dialog.getDatePicker().updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

                        dialog.getPrimaryButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Unlike the WOF date, the licence expiry keeps the chosen day of
                                // the month.
                                _regoDate = new Date(dialog.getDatePicker().getYear() - 1900, dialog.getDatePicker().getMonth(), dialog.getDatePicker().getDayOfMonth());
                                updateDateButtonLabels();
                                dialog.dismiss();
                            }
                        });

                        dialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.getTertiaryButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                _regoDate = null;
                                updateDateButtonLabels();
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                };

                _regoButton = new ButtonRowItem("Vehicle License Expiry", regoButtonListener).setStyleForLeftAlignment(true);
            }

            if (_addAttachmentButton == null) {
                View.OnClickListener addAttachmentListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAddAttachment();
                    }
                };
                _addAttachmentButton = new ButtonRowItem("Attachments", addAttachmentListener).setStyleForLeftAlignment(true);
            }

            String addAttachmentButtonName = "Attachments";
            // The label shows the attachment count, such as "Attachments (3)". Attachments are
            // added on the photo capture screen.
            if (_ticket.getMediaFiles(null, false).size() > 0) {
                addAttachmentButtonName = String.format("Attachments (%d)", _ticket.getMediaFiles(null, false).size());
            }
            _addAttachmentButton.setButtonName(addAttachmentButtonName);

            if (User.getCurrentUser().getApplicationConfiguration().getTicketHasStreetNameSelection()) {
                if (_editStreetNameButton == null) {
                    View.OnClickListener streetNameListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onEditStreetName();
                        }
                    };
                    _editStreetNameButton = new ButtonRowItem("Location Name", streetNameListener).setStyleForLeftAlignment(true);
                    if (_webTicket != null) {
                        // A web ticket's street is matched by id against the full street name
                        // list.
                        for (StreetName streetName : StreetNamesManager.getCurrentInstance().getStreetNames(null)) {
                            if (streetName.getId().equalsIgnoreCase(_webTicket.getStreetName())) {
                                _ticket.setStreetName(streetName);
                                break;
                            }
                        }
                    }
                }

                if (_ticket.getStreetName() != null) {
                    _editStreetNameButton.setButtonName(_ticket.getStreetName().getName());
                }
            }
        }

        // The warning checkbox exists only in the full app. It is shown only when the
        // configuration allows warning tickets.
        if (_warningTicketCheckBox == null && !User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()){
            // we don't need to use this for the issue ticket screen of the restricted PEO app
            _warningTicketCheckBox = new CheckBoxRowItem("Warning Ticket", false);
        }


        // The list order from here on is fixed: the Ticket header and number and value rows, the
        // job reason rows, the warning and plate rows, the lookup buttons, custom fields,
        // location, vehicle details, expiry dates, attachments, served method and notes, then the
        // read-only job sections.
        _rowItems.clear();

        _rowItems.add(new RowItem("Ticket"));


            if (User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
                if (!User.getCurrentUser().getApplicationConfiguration().getTicketUsesTicketBlockNumber()) {
                    _rowItems.add(_editableTicketNumber);
                }
                _rowItems.add(_editableTicketValue);
            }
            else{
                if (!User.getCurrentUser().getApplicationConfiguration().getTicketUsesTicketBlockNumber()) {
                    _rowItems.add(_fixedTicketNumber);
                }
            }

            if (!User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
                _rowItems.add(_fixedTicketValue);
                // Only the first JobTicketReason among the ticket's reasons is shown.
                JobTicketReason jobTicketReason = findJobTicketReason(_ticket.getTicketReasons());

                if (jobTicketReason != null){

                    if (_fixedFrogTicketReasonCode == null) {
                        _fixedFrogTicketReasonCode = new RowItem("Ticket Reason", jobTicketReason.getCode());
                    }
                    else{
                        _fixedFrogTicketReasonCode.setValue(jobTicketReason.getCode());
                    }

                    if (_fixedFrogTicketReasonDetail == null) {
                        // The detail row has an empty label and shows the reason's time window,
                        // formatted from minutes, as "lower - upper".
                        _fixedFrogTicketReasonDetail = new RowItem("", String.format("%s - %s", Constants.getShortTimeFormatFromMinutes(jobTicketReason.getLowerTimeLimitInMinutes()), Constants.getShortTimeFormatFromMinutes(jobTicketReason.getUpperTimeLimitInMinutes())));
                    }
                    else{
                        _fixedFrogTicketReasonDetail.setValue(String.format("%s - %s", Constants.getShortTimeFormatFromMinutes(jobTicketReason.getLowerTimeLimitInMinutes()), Constants.getShortTimeFormatFromMinutes(jobTicketReason.getUpperTimeLimitInMinutes())));
                    }

                    _rowItems.add(_fixedFrogTicketReasonCode);
                    _rowItems.add(_fixedFrogTicketReasonDetail);
                }
            }

            // Without a web ticket, the served method comes from the ticket or, failing that, the
            // first default option. With a web ticket, the item matching its id is selected, with
            // no early exit.
            if (_servedMethod == null && !User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()){
                _servedMethod = new SpinnerRowItem<TicketServedMethod>("Served Method", new ArrayAdapter<TicketServedMethod>(this, R.layout.spinner_default_view, TicketServedMethodsManager.getCurrentInstance().getTicketServedMethods()));
                _servedMethod.includeFirstElement();
                if (_webTicket == null){
                    if (_ticket.getTicketServedMethod() != null){
                        for (int i = 0; i < _servedMethod.getCount(); i++){
                            if (_servedMethod.getItemAt(i).getId().equalsIgnoreCase(_ticket.getTicketServedMethod().getId())){
                                _servedMethod.setSelectedItem(i);
                                break;
                            }
                        }
                    }
                    else{
                        for (int i = 0; i < _servedMethod.getCount(); i++){
                            if (_servedMethod.getItemAt(i).getIsDefaultOption()){
                                _servedMethod.setSelectedItem(i);
                                break;
                            }
                        }
                    }
                }
                else{
                    if (_webTicket.getTicketServedMethodId() != null){
                        for (int i = 0; i < _servedMethod.getCount(); i++){
                            if (_servedMethod.getItemAt(i).getId().equalsIgnoreCase(_webTicket.getTicketServedMethodId())){
                                _servedMethod.setSelectedItem(i);
                            }
                        }
                    }
                }
            }

        if (_warningTicketCheckBox != null && User.getCurrentUser().getApplicationConfiguration().getCanIssueWarningTickets()){
            _rowItems.add(_warningTicketCheckBox);
        }

        if (_vehicleRegistration != null) {
            _rowItems.add(_vehicleRegistration);
        }

        if (_editTicketReasonsButton != null){
            _rowItems.add(_editTicketReasonsButton);
        }

        if (_checkForTicketButton != null){
            _rowItems.add(_checkForTicketButton);
        }

        for (ButtonRowItem customField : _dropdownCustomFields){
            _rowItems.add(customField);

            // Once a dropdown value exists on the ticket, the button label shows that value.
            CustomField ticketCustomField = _ticket.getCustomFieldByName(customField.getButtonName());
            if (ticketCustomField != null){
                customField.setButtonName(_ticket.getCustomFieldByName(customField.getButtonName()).getValue());
            }
        }

        for (CustomFieldEditableRowItem customField : _editableCustomFieldRowItems){
            _rowItems.add(customField);
        }

        for (CustomField customField : _nonEditableCustomFields){
            _rowItems.add(new RowItem(customField.getName(), customField.getValue()));
        }

        if (_editStreetNameButton != null) {
            _rowItems.add(_editStreetNameButton);
        }

        if (_vehicleType != null) {
            _rowItems.add(_vehicleType);
        }

        if (_editVehicleBrandButton != null) {
            _rowItems.add(_editVehicleBrandButton);
        }

        if (_vehicleColor != null) {
            _rowItems.add(_vehicleColor);
        }

        if (_wofButton != null && User.getCurrentUser().getApplicationConfiguration().getTicketHasWofSelectorEnabled()) {
            _rowItems.add(_wofButton);
        }

        if (_regoButton != null && User.getCurrentUser().getApplicationConfiguration().getTicketHasRegistrationSelectorEnabled()) {
            _rowItems.add(_regoButton);
        }

        if (_addAttachmentButton != null){
            _rowItems.add(_addAttachmentButton);
        }

        if (_servedMethod != null){
            _rowItems.add(_servedMethod);
        }

        if (_notes != null) {
            _rowItems.add(_notes);
        }

        _rowItems.add(new RowItem("General Details"));

        if (_ticket.getEnforcementRegion() != null){
            _rowItems.add(new RowItem("Zone", _ticket.getEnforcementRegion().getZoneAndUniqueName()));
        }
        _rowItems.add(new RowItem("Space Name", _job.getBayName()));
        _rowItems.add(new RowItem("Parking Time Zone", _job.getParkingTimeZone().getName()));
        _rowItems.add(new RowItem("Occupied On", Constants.getLongTimeFormatOrDefault(_job.getOccupiedOn(), "")));
        // With no payment expiry, the text shows "No Payment" for zones that need payment and
        // "N/A" for others.
        _rowItems.add(new RowItem("Paid Until", Constants.getLongTimeFormatOrDefault(_job.getPaymentExpiresOn(), _job.getParkingTimeZone().getRequiresPayment() ? "No Payment" : "N/A")));
        _rowItems.add(new RowItem("Infringement", _job.getInfringementDetailsString()));
        _rowItems.add(new RowItem("Current Ticket", _job.getExistingTicket() != null ? _job.getExistingTicket().getReferenceCode() : "N/A"));

        _rowItems.add(new RowItem("Infringement Details"));
        _rowItems.add(new RowItem("Meter Activated", _job.getParkingTimeZone().getRequiresPayment() ? Constants.getLongYesNo(_job.hasPayments()) : "N/A"));
        _rowItems.add(new RowItem("Meter Expired", _job.getParkingTimeZone().getRequiresPayment() ? Constants.getLongYesNo(_job.hasPaymentExpired()) : "N/A"));

        if (_job.getParkingTimeZone().getHasMaxTimeLimit()){
            // The label includes the zone's limit, so 120 gives "Exceeded Limit (120 mins)".
            _rowItems.add(new RowItem(String.format("Exceeded Limit (%d mins)", _job.getParkingTimeZone().getMaxTimeLimit()), Constants.getLongYesNo(_job.hasExceededMaxTimeLimit())));
        }
        else{
            _rowItems.add(new RowItem("Exceeded Limit", "N/A"));
        }

        // Attached tickets appear only in the restricted app, each as a button showing its code
        // and two-decimal value. Tapping a row deletes that attached ticket, and Add opens the
        // attach screen.
        if (User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()){
            _rowItems.add(new RowItem("Attached Tickets"));

            for (final AttachedTicket attachedTicket : _job.getAttachedTickets()){
                if (attachedTicket.getState() == AttachedTicketState.Default || attachedTicket.getState() == AttachedTicketState.Add){
                    _rowItems.add(new ButtonRowItem(attachedTicket.getReferenceCode(), Constants.getFormattedNullableDoubleOrDefault(attachedTicket.getValue(), "%1.2f", ""), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteAttachedTicket(attachedTicket);
                        }
                    }));
                }
            }

            _rowItems.add(new ButtonRowItem("Add", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAddAttachedTicket();
                }
            }));

        }

        RowItemsAdapter adapter = new RowItemsAdapter(this, _rowItems);
        setListAdapter(adapter);
        // Lets onTouch hide the keyboard whenever the list is touched.
        getListView().setOnTouchListener(this);
    }

    /**
     * Refreshes the date button labels after a pick or clear. WOF uses a format without the day,
     * which fits its stored day of 1, and licence expiry uses the medium format. Each is handled
     * only when its selector is enabled.
     */
    private void updateDateButtonLabels(){
        if (User.getCurrentUser().getApplicationConfiguration().getTicketHasWofSelectorEnabled()) {
            if (_wofButton != null) {
                if (_wofDate != null) {
                    _wofButton.setButtonName(String.format("WOF Expiry - %s", Constants.getNoDayMediumTimeFormatOrDefault(_wofDate, "")));
                } else {
                    _wofButton.setButtonName("WOF Expiry");
                }
            } else {
                _wofButton.setButtonName("WOF Expiry");
            }
        }

        if (User.getCurrentUser().getApplicationConfiguration().getTicketHasRegistrationSelectorEnabled()) {
            if (_regoButton != null) {
                if (_regoDate != null) {
                    _regoButton.setButtonName(String.format("Vehicle License Expiry - %s", Constants.getMediumTimeFormatOrDefault(_regoDate, "")));
                } else {
                    _regoButton.setButtonName("Vehicle License Expiry");
                }
            } else {
                _regoButton.setButtonName("Vehicle License Expiry");
            }
        }
    }

    /**
     * Finds the editable row whose field id matches, ignoring case, and returns the first such row
     * or null. loadDetails uses it to avoid adding a row twice.
     */
    private CustomFieldEditableRowItem getEditableCustomFieldRowItem(CustomField matchingCustomField){
        for (CustomFieldEditableRowItem customField : _editableCustomFieldRowItems) {
            if (matchingCustomField.getId().equalsIgnoreCase(customField.getCustomField().getId())) {
                return customField;
            }
        }

        return null;
    }

    /**
     * Returns the first reason that is a JobTicketReason. It returns null for a null list or when
     * there is no such reason.
     */
    private JobTicketReason findJobTicketReason(List<TicketReason> ticketReasons) {
        if (ticketReasons != null){
            for (TicketReason ticketReason : ticketReasons){
                if (ticketReason instanceof JobTicketReason){
                    return (JobTicketReason)ticketReason;
                }
            }
        }

        return null;
    }

    /**
     * The dropdown screen is told which field to edit by name, the same name the button row
     * carries.
     */
    private void onEditDropdownCustomField(String customFieldName){
        Intent intent = new Intent(this, DropdownCustomFieldActivity.class);
        intent.putExtra(DropdownCustomFieldActivity.IntentExtra_CustomFieldName, customFieldName);
        startActivity(intent);
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which closes the screen.
     */
    private void doOnTimeOut(){
        final CustomDialog timeOutDialog = new CustomDialog(this, "Oops");
        timeOutDialog.setCancelable(false);
        timeOutDialog.showTextView("The session has expired. Please try again.");
        timeOutDialog.setPrimaryButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeOutDialog.dismiss();
                finish();
            }
        });
        timeOutDialog.show();
    }
}
