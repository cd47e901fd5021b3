/*
 * Login screen that loads stored settings, asks for runtime permissions, takes an email and
 * password (typed, or picked from a spinner of earlier successful emails) and runs a chain of
 * server calls. A successful authorize either opens the alternative accounts screen or fetches
 * application settings, and settings success then fetches officer profiles, which leads to the
 * profile list or the main menu. Each stage uses a shared manager from getCurrentInstance with
 * this activity registered as its listener. Results from child screens set _shouldRelogin, which
 * makes onResume log in again with the stored credentials.
 */
package com.syderia.enforcement;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.AuthorizeManager;
import com.syderia.enforcement.model.AuthorizeManagerListener;
import com.syderia.enforcement.model.GetParkingEnforcementApplicationSettingsManager;
import com.syderia.enforcement.model.GetParkingEnforcementApplicationSettingsManagerListener;
import com.syderia.enforcement.model.ParkingEnforcementOfficerProfilesManager;
import com.syderia.enforcement.model.ParkingEnforcementOfficerProfilesManagerListener;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.UserApplicationSettings;
import com.syderia.enforcement.model.WebApplicationConfiguration;
import com.syderia.enforcement.viewcontrollers.ActivityHelper;
import com.syderia.enforcement.viewcontrollers.AlternativeAccountsActivity;
import com.syderia.enforcement.viewcontrollers.BaseActivity;
import com.syderia.enforcement.viewcontrollers.ParkingEnforcementOfficerProfilesListActivity;
import com.syderia.model.web.AuthorizeJsonResult;
import com.syderia.model.web.AuthorizeQueryServerAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements all three manager listener interfaces, so the one activity instance gets the success
 * and failure callback of every login stage.
 */
public class SyderiaEnforcementActivity extends BaseActivity implements AuthorizeManagerListener, ParkingEnforcementOfficerProfilesManagerListener,
        GetParkingEnforcementApplicationSettingsManagerListener {

    /**
     * Passed to requestPermissions in onCreate and in the retry dialog, and matched in
     * onRequestPermissionsResult so only this request's results are read.
     */
    public static final int PERMISSION_REQUEST_CODE = 300;

    /**
     * Captured in onLogin before authorize is called; the success callback copies them into the
     * new User and into the saved last-successful settings.
     */
    private String _email;
    private String _password;
    private EditText _passwordEditText;
    private EditText _emailEditText;

    /**
     * Set by the history button and cleared by any edit of the email field, so a spinner pick is
     * copied into the field only if the user has not typed since opening the spinner.
     */
    protected boolean _useSpinnerEmail;

    /**
     * Fixed id given to the password field when Enter is pressed in the email field, so
     * setNextFocusDownId has a concrete id to point at.
     */
    public static final int PasswordEditTextId = 123456789;

    /**
     * Set in onActivityResult; while true, onResume logs in again with the stored credentials,
     * onWindowFocusChanged skips its focus and spinner handling, and the password field is not
     * cleared.
     */
    private boolean _shouldRelogin;
    private Button _loginButton;
    /**
     * Assigned only by showDebugUI, so it stays null outside dev builds; a non-empty value
     * replaces the root URL at each login.
     */
    private EditText _ipAddressEditText;

    /**
     * Null unless showDebugUI or showTestUI ran, which is why onResume checks it before setting
     * its color.
     */
    private TextView _debugTextView;

    private ProgressDialog _waitingDialog;
    private AuthorizeQueryServerAsyncTask _worker;

    private Spinner _emailsSpinner;
    /**
     * Re-read from application settings in every onResume so emails saved by a successful login
     * show up in the spinner.
     */
    private List<String> _emailAddresses;

    private ArrayAdapter<String> _emailsAdapter;

    private TextView _versionInfoTextView;

    private Button _historyButton;

    /**
     * The login screen answers false to each of these four base-class questions.
     */
    @Override
    protected boolean getShouldShowSendAlertDialog() { return false; }

    @Override
    protected boolean getShouldCheckForBluetooth() { return false;}

    @Override
    protected boolean getShouldFinishIfNoServices() { return false; }

    @Override
    protected boolean getShouldFinishIfNoUser() { return false; }

    /**
     * The first four grant results are read in the order the permissions were requested in
     * onCreate: coarse location, fine location, camera, write storage. If all four are granted a
     * toast confirms it; otherwise, on API 23 and up, a dialog's OK button asks for the same
     * permissions again, and that answer returns here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0) {


            boolean locationCoarseAccepted = grantResults[0]==PackageManager.PERMISSION_GRANTED;
            boolean locationFINEAccepted = grantResults[1]==PackageManager.PERMISSION_GRANTED;
            boolean cameraAccepted = grantResults[2]==PackageManager.PERMISSION_GRANTED;
            boolean write_storage_accepted = grantResults[3]==PackageManager.PERMISSION_GRANTED;

            if (locationCoarseAccepted && locationFINEAccepted && cameraAccepted && write_storage_accepted){
                Toast.makeText(this, "Permission Granted", Toast.LENGTH_SHORT).show();
            }else {

                Toast.makeText(this, "Permission Denied.", Toast.LENGTH_SHORT).show();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showMessageOKCancel("You need to allow access to all the permissions",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // Re-requests the same permissions array this callback
                                        // received, with the same request code.
                                        requestPermissions(permissions,
                                                PERMISSION_REQUEST_CODE);
                                    }
                                }
                            });
                }


            }
        }
    }

    /**
     * Builds a dialog with a message and a single positive button wired to okListener.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener
            okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }


    /**
     * Sets up the login form, listeners and build-specific UI; spinner contents and text colors
     * are set later in onResume because they depend on settings that can change between visits.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        setTitle("Syderia Enforcement - Log in");

        // Both stores are loaded before anything reads them; the null check below loads
        // application settings once more if the first load left none.
        ApplicationSettings.load(this);
        UserApplicationSettings.load(this);

        if (ApplicationSettings.getApplicationSettings() == null){
            ApplicationSettings.load(this);
        }

        // Asks for five permissions at once; the outcome arrives in onRequestPermissionsResult
        // with PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO},
                PERMISSION_REQUEST_CODE);


        // IME_NULL with a non-null ACTION_DOWN event is the Enter key; here it points focus-down
        // from the email field at the password field, and returning true consumes the key.
        final TextView.OnEditorActionListener emailEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    _passwordEditText.setId(PasswordEditTextId);
                    final int passwordId = _passwordEditText.getId();
                    _emailEditText.setNextFocusDownId(passwordId);
                    return true;
                }
                return false;
            }
        };

        // Enter in the password field calls onLogin directly, so this path skips the internet and
        // GPS checks that the login button makes.
        final TextView.OnEditorActionListener passwordEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    onLogin(null);
                    return true;
                }
                return false;
            }
        };

        if (ApplicationSettings.getApplicationSettings() == null){
            ApplicationSettings.load(this);
        }

        _emailEditText = (EditText) findViewById(R.id.EmailEditText);
        _emailEditText.setOnEditorActionListener(emailEditorActionListener);
        // Both fields start with the defaults from Config; onResume clears the password again
        // unless this is a dev build or a relogin.
        _emailEditText.setText(Config.getDefaultLoginUsername());
        _emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit, including the setText done when a spinner pick is applied, clears the
                // spinner flag.
                _useSpinnerEmail = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        _historyButton = (Button) findViewById(R.id.historyButton);
        _historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the spinner as the email source and then opens its dropdown; the chosen
                // entry is copied into the email field later, in onWindowFocusChanged.
                _useSpinnerEmail = true;
                _emailsSpinner.performClick();
            }
        });



        _emailsSpinner = (Spinner) findViewById(R.id.EmailsSpinner);


        _passwordEditText = (EditText) findViewById(R.id.PasswordEditText);
        _passwordEditText.setOnEditorActionListener(passwordEditorActionListener);
        _passwordEditText.setText(Config.getDefaultLoginPassword());

        _loginButton = (Button) findViewById(R.id.LoginButton);
        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Internet and GPS lead to login; internet without GPS shows the no-GPS notice; no
                // internet and no GPS shows the no-services notice; no internet with GPS shows the
                // no-internet notice.
                if (ActivityHelper.hasInternet(SyderiaEnforcementActivity.this)){
                    if (ActivityHelper.hasGPS(SyderiaEnforcementActivity.this)){
                        onLogin(null);
                    }else
                        ActivityHelper.notifyIfHaveNoGPS(SyderiaEnforcementActivity.this);
                }else {
                    if (!ActivityHelper.hasGPS(SyderiaEnforcementActivity.this))
                        ActivityHelper.notifyIfHaveNoServices(SyderiaEnforcementActivity.this);
                    else
                        ActivityHelper.notifyIfHaveNoInternet(SyderiaEnforcementActivity.this);
                }
            }
        });

        // A dev build gets the debug UI and never the test UI, since the test check is only
        // reached when isDev is false.
        if (Config.isDev()){
            showDebugUI();
        }
        else if (Config.isTest()){
            showTestUI();
        }

        // Assigns _versionInfoTextView, which onResume colors without a null check.
        bindVersionUI();

    }

    /**
     * Rebuilds the spinner adapter on every resume, sets text colors, then either clears the
     * password or starts a relogin.
     */
    @Override
    protected void onResume(){
        super.onResume();

        if (ApplicationSettings.getApplicationSettings() == null){
            ApplicationSettings.load(this);
        }

        if (ApplicationSettings.getApplicationSettings() == null){
            ApplicationSettings.load(this);
        }

        _emailAddresses = ApplicationSettings.getApplicationSettings().getEmailAddresses();

        // The first entry is a placeholder, "N/A" when there are no saved emails and a prompt
        // otherwise, and saved emails follow it. With emails [a, b] the list is [prompt, a, b],
        // which is why only positions above 0 count as a real choice.
        _emailsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                new ArrayList<String>() {
                    // The anonymous ArrayList subclass is Serializable, so it declares its own
                    // serialVersionUID.
                    private static final long serialVersionUID = 1L;

                    {
                        if (_emailAddresses == null || _emailAddresses.isEmpty())
                            add("N/A");

                        else
                            add("Please select an email address");

                        if (_emailAddresses != null)
                            addAll(_emailAddresses);
                    }
                });


        _emailsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _emailsSpinner.setAdapter(_emailsAdapter);
        int textColor;
        // Night mode uses gray text, otherwise black, for the debug and version labels.
        if (ApplicationSettings.getApplicationSettings().getUsesNightMode()){
            textColor = Color.GRAY;
        }else {
            textColor = Color.BLACK;
        }
        if (_debugTextView != null){
            _debugTextView.setTextColor(textColor);
        }
            _versionInfoTextView.setTextColor(textColor);
        // Outside dev builds the default password from onCreate is wiped on each resume unless a
        // relogin is about to use the stored one.
        if (!Config.isDev() && !_shouldRelogin && _passwordEditText != null)
        {
            _passwordEditText.setText("");
        }
        // Passes the stored last successful password; onLogin treats a non-empty value as the
        // signal to use both stored email and password.
        if (_shouldRelogin){
            onLogin(ApplicationSettings.getApplicationSettings().getLastSuccessfulPassword());
        }
    }

    /**
     * Stops this activity from receiving settings and profile callbacks while paused; the managers
     * are only detached from, not stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (ParkingEnforcementOfficerProfilesManager.getCurrentInstance() != null){
            ParkingEnforcementOfficerProfilesManager.getCurrentInstance().removeParkingEnforcementOfficerProfilesManagerListener(this);
        }
        if (GetParkingEnforcementApplicationSettingsManager.getCurrentInstance() != null){
            GetParkingEnforcementApplicationSettingsManager.getCurrentInstance().removeGetParkingEnforcementApplicationSettingsManagerListener(this);
        }
    }

    /**
     * Only resultCode is checked, so results from the profile list and the alternative accounts
     * screen are handled alike.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 6 schedules a relogin in the next onResume; result 9 opens the main menu when the
        // current user has a profile; any other result cancels a pending relogin.
        if (resultCode == 6) {
            _shouldRelogin = true;
        }
        else if (resultCode == 9){
            if (User.getCurrentUser().getProfile() != null)
                ActivityHelper.gotoMainMenu(this);
        }
        else
            _shouldRelogin = false;
    }

    /**
     * Focus is chosen each time the window gains focus: the password field if a last successful
     * email is stored, otherwise the email field.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!_shouldRelogin){
            if (ApplicationSettings.getApplicationSettings() == null){
                ApplicationSettings.load(this);
            }

            if (ApplicationSettings.getApplicationSettings().getLastSuccessfulEmail() != null && !ApplicationSettings.getApplicationSettings().getLastSuccessfulEmail().isEmpty() && _passwordEditText != null)
                _passwordEditText.requestFocus();
            else if (_emailEditText != null)
                _emailEditText.requestFocus();

            // Copies the spinner choice into the email field only if a real entry (position above
            // 0) is selected, it differs from the field ignoring case, and the history button set
            // the flag; the flag is then cleared.
            if (_emailsSpinner.getSelectedItemPosition() > 0
                    && !_emailEditText.getText().toString().equalsIgnoreCase((String)_emailsSpinner.getSelectedItem())
                    && _useSpinnerEmail) {
                _emailEditText.setText((String) _emailsSpinner.getSelectedItem());
                _useSpinnerEmail = false;
            }
        }
    }

    /**
     * Shown by onLogin when the email or password is empty, before any request is made.
     */
    private void onFailedLogin() {
        ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please check your credentials and try again.");
    }

    /**
     * Second stage after authorize, reached when the user has no alternative accounts. Creating
     * the dialog is wrapped in try so a failure is logged and the request still goes out;
     * cancelling the dialog stops the shared manager.
     */
    private void getParkingEnforcementApplicationSettings(){

        try {
            _waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true,
                    true, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(final DialogInterface arg0) {

                            if (GetParkingEnforcementApplicationSettingsManager.getCurrentInstance() != null)
                                GetParkingEnforcementApplicationSettingsManager.getCurrentInstance().stop();
                        }
                    });
            // The dialog can still be cancelled with the back key, since it was created
            // cancelable, but not by touching outside it.
            _waitingDialog.setCanceledOnTouchOutside(false);
        }catch (final Exception ex){
            Log.e("WaitDialogCreateFail", "Couldn't create waiting dialog exceptiong: ex");
        }

        // Creates the shared manager only if none exists, so a manager from an earlier attempt is
        // reused with this activity added as listener.
        if (GetParkingEnforcementApplicationSettingsManager.getCurrentInstance() == null)
            GetParkingEnforcementApplicationSettingsManager.setCurrentInstance(new GetParkingEnforcementApplicationSettingsManager());

        GetParkingEnforcementApplicationSettingsManager.getCurrentInstance().addGetParkingEnforcementApplicationSettingsManagerListener(this);
        GetParkingEnforcementApplicationSettingsManager.getCurrentInstance().getParkingEnforcementApplicationSettings();
    }

    /**
     * Third stage, run after settings load; same dialog, cancel and shared-manager pattern as the
     * settings request, without the try around the dialog.
     */
    private void getParkingEnforcementProfiles() {
        _waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true,
                true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface arg0) {
                        if (ParkingEnforcementOfficerProfilesManager.getCurrentInstance() != null)
                            ParkingEnforcementOfficerProfilesManager.getCurrentInstance().stop();
                    }
                });

        _waitingDialog.setCanceledOnTouchOutside(false);

        if (ParkingEnforcementOfficerProfilesManager.getCurrentInstance() == null) {
            ParkingEnforcementOfficerProfilesManager.setCurrentInstance(new ParkingEnforcementOfficerProfilesManager());
        }
        ParkingEnforcementOfficerProfilesManager.getCurrentInstance().addParkingEnforcementOfficerProfilesManagerListener(this);
        ParkingEnforcementOfficerProfilesManager.getCurrentInstance().start();
    }

    /**
     * Opens the profile list in first-login mode; its result comes back through onActivityResult.
     */
    private void goToProfilesList(){
        final Intent intent = new Intent(this, ParkingEnforcementOfficerProfilesListActivity.class);
        intent.putExtra(ParkingEnforcementOfficerProfilesListActivity.IntentExtra_FirstLoginSelect, true);
        startActivityForResult(intent, 9);
    }

    private void showDebugUI(){
        _debugTextView = (TextView) findViewById(R.id.DebugTextView);
        _debugTextView.setVisibility(View.VISIBLE);

        _ipAddressEditText = (EditText) findViewById(R.id.IpAddressEditText);
        _ipAddressEditText.setVisibility(View.VISIBLE);
        // Prefills the editable URL with the current root URL, so an unchanged field logs in
        // against the same server.
        _ipAddressEditText.setText(Config.getRootUrl());
    }

    /**
     * Test builds show the debug label with the fixed text TEST and no URL field.
     */
    private void showTestUI(){
        _debugTextView = (TextView) findViewById(R.id.DebugTextView);
        _debugTextView.setVisibility(View.VISIBLE);
        _debugTextView.setText("TEST");
    }

    /**
     * Shows the package version name and records it in the application details string; any failure
     * is printed and leaves the label unset.
     */
    private void bindVersionUI() {
        try {
            final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            final String version = pInfo.versionName;

            _versionInfoTextView = (TextView) findViewById(R.id.VersionInfoTextView);
            _versionInfoTextView.setText(version);
            Config.setApplicationDetails("Android Enforcement App - " + version);

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Authorize success: builds and installs the current User from the captured credentials and
     * result, applies printer settings if the result has a configuration, saves the credentials as
     * last successful and adds the email to the history.
     */
    @Override
    public void onSuccessfulResult(final AuthorizeManager manager) {

        dismissWaitingDialog();
        final AuthorizeJsonResult result = manager.getResult();
        // Credentials come from the fields set in onLogin, so they must still hold the values that
        // were sent.
        final User user = new User(this);
        user.setDetails(_email, _password, result);
        User.setCurrentUser(user);

        if (result != null && result.getApplicationConfiguration() != null){
            Config.setTicketPrintingPaperLength(result.getApplicationConfiguration().getPrinterPaperLengthInMilliMeters());
            Config.setTicketPrintingHeaderOffset(result.getApplicationConfiguration().getPrinterPaperTopOffsetInMilliMeters());
        }

        if (ApplicationSettings.getApplicationSettings() == null){
            ApplicationSettings.load(this);
        }

        ApplicationSettings.getApplicationSettings().setLastSuccessfulEmail(_email);
        ApplicationSettings.getApplicationSettings().setLastSuccessfulPassword(_password);
        // Adds the email to the saved history that onResume loads into the spinner.
        ApplicationSettings.getApplicationSettings().addEmailAddress(_email);
        ApplicationSettings.getApplicationSettings().save(this);

        // A user with no alternative accounts goes straight on to the settings fetch; otherwise
        // the accounts screen is opened for result with its first-run flag set.
        if (User.getCurrentUser().getAuthorizationResult().getAlternativeAccounts() == null || User.getCurrentUser().getAuthorizationResult().getAlternativeAccounts().isEmpty()){
            // no alternative accounts: load the application settings
            // instead of displaying AlternativeAccountsActivity
            getParkingEnforcementApplicationSettings();
        }

        else {
            final Intent altActivityIntent = new Intent(this, AlternativeAccountsActivity.class);
            altActivityIntent.putExtra(AlternativeAccountsActivity.IntentExtra_AlternativeAccountsActivityFirstRun, true);
            startActivityForResult(altActivityIntent, 11);
        }

    }

    /**
     * Authorize failure closes the waiting dialog and shows the manager's error message; the
     * entered credentials are not saved.
     */
    @Override
    public void onFailedResult(final AuthorizeManager manager) {

        dismissWaitingDialog();
        ActivityHelper.displayErrorDialog(this, manager.getErrorMessage());
    }

    /**
     * Sends the user to the profile list only if there is a real choice. With the default profile
     * allowed, 1 profile goes to the main menu and 2 go to the list; without it, 1 profile goes to
     * the list. A null or empty list goes to the main menu.
     */
    @Override
    public void onSuccessfulGet(final ParkingEnforcementOfficerProfilesManager manager) {

        if (_waitingDialog != null)
            _waitingDialog.dismiss();

        if (manager.getPeoProfiles() != null && ((User.getCurrentUser().getAuthorizationResult().getCanUseDefaultEnforcementProfile() && manager.getPeoProfiles().size()> 1)
                || (!User.getCurrentUser().getAuthorizationResult().getCanUseDefaultEnforcementProfile() && manager.getPeoProfiles().size() > 0))){
            goToProfilesList();
        }else
            ActivityHelper.gotoMainMenu(this);

    }

    @Override
    public void onFailedGet(final ParkingEnforcementOfficerProfilesManager manager) {

        if (_waitingDialog != null)
            _waitingDialog.dismiss();
        ActivityHelper.displayBasicCustomDialog(this, "Oops", manager.getErrorMessage());

    }

    /**
     * Settings success: the configuration is stored on the current user and its printer values
     * replace the ones set from the authorize result, then the profile fetch starts. A missing
     * result or configuration shows a generic error and ends the chain.
     */
    @Override
    public void onSuccessfulResult(GetParkingEnforcementApplicationSettingsManager manager) {

        if (_waitingDialog != null)
            _waitingDialog.dismiss();
        if (manager.getResult() != null && manager.getResult().getApplicationConfiguration() != null){
            final WebApplicationConfiguration config = manager.getResult().getApplicationConfiguration();
            User.getCurrentUser().setWebApplicationSettings(config);
            Config.setTicketPrintingPaperLength(config.getPrinterPaperLengthInMilliMeters());
            Config.setTicketPrintingHeaderOffset(config.getPrinterPaperTopOffsetInMilliMeters());
            getParkingEnforcementProfiles();
        }else
            ActivityHelper.displayBasicCustomDialog(this, "Oops", "An error occurred - please try again.");

    }

    /**
     * Settings failure closes the dialog and shows the manager's error; the user stays logged in
     * as the current User but is not sent on.
     */
    @Override
    public void onFailedResult(GetParkingEnforcementApplicationSettingsManager manager) {

        if (_waitingDialog != null)
            _waitingDialog.dismiss();
        ActivityHelper.displayBasicCustomDialog(this, "Oops", manager.getErrorMessage());
    }

    /**
     * Starts authorization. temporaryPassword only decides where the credentials come from: the
     * form fields normally, or the stored last successful email and password during a relogin with
     * a non-empty value.
     */
    private void onLogin(final String temporaryPassword) {

        // In dev builds a non-empty URL field replaces the root URL before the request is built.
        if (_ipAddressEditText != null && _ipAddressEditText.getText() != null && !_ipAddressEditText.getText().toString().isEmpty()){
            Config.setRootUrl(_ipAddressEditText.getText().toString());
        }

        // Typed credentials are used unless a relogin is pending and a non-empty stored password
        // was passed; the keyboard is dismissed only on this typed path.
        if (!_shouldRelogin || temporaryPassword == null || temporaryPassword.isEmpty()){
            ActivityHelper.dismissSoftKeyboard(this, _emailEditText);

            _email = _emailEditText.getText().toString();
            _password = _passwordEditText.getText().toString();
        }
        else {
            _email = ApplicationSettings.getApplicationSettings().getLastSuccessfulEmail();
            _password = ApplicationSettings.getApplicationSettings().getLastSuccessfulPassword();
        }

        // Empty email or password stops here with the credentials dialog and no request.
        if (_email.isEmpty() || _password.isEmpty()) {
            onFailedLogin();
            return;
        }

        // Cancelling the waiting dialog stops the in-flight authorize call.
        showWaitingDialog(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface arg0) {
                AuthorizeManager.getCurrentInstance().stop();
            }
        });

        // The listener is added before authorize starts, so the result reaches onSuccessfulResult
        // or onFailedResult.
        AuthorizeManager.getCurrentInstance().addListener(this);

        AuthorizeManager.getCurrentInstance().authorize(getString(R.string.ApplicationId), _email, _password);
    }

}
