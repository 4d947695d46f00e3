/*
 * Runs a multi-step license activation wizard in which each step is a separate layout that
 * showStep loads into the same activity. One path signs in with an account, lets the user pick a
 * serial from the returned list, and registers it. The other path takes a typed serial and
 * register key, validates it, confirms the contract, and registers it. Every network call runs as
 * a parallel task that posts its outcome to resultHandler, with a message code naming the
 * callback. The serial pieces, saved credentials and serial list live in fields that later steps
 * read. Both paths end in registerLicense, which stores the client license data in LicenseManager
 * before the tutorial opens.
 */
package com.taltero.mobile.core.lma;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.cloud.CloudPreferences;
import com.taltero.mobile.core.common.AllowUsePrefs;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.LicenseActivity;
import com.taltero.mobile.core.lma.AccountApi.SerialList;
import com.taltero.mobile.core.lma.AccountApi.UrlResult;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPrefs;
import com.taltero.mobile.core.tutorial.TutorialActivity;
import com.taltero.mobile.core.tutorial.TutorialTopActivity;

import activation.SerialActivationTask;
import analytics.Analytics;
import analytics.AnalyticsEvent;
import dialog.DialogFactory;
import trial.TrialPeriod;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Only one layout is live at a time, and the fields below carry data between steps. A step that
 * reads serialHead, serialTail, registerKey, serialList or savedUserName depends on an earlier
 * step or callback having set them.
 */
public class ActivateLicenseActivity extends ThemedActivity {
    /**
     * Intent extra carrying a message from the caller; one particular text is shown inline on the
     * sign-in step, and any other text is shown as a dialog in tutorial mode.
     */
    private static final String EXTRA_ERROR_MESSAGE = "error_message";
    private static final String EXTRA_LOGIN_CONTRACTED = "login_contracted";
    private static final String EXTRA_ROUTE = "route";
    /**
     * Set by any Back key press; onDestroy then starts a separate activity that removes the task
     * from recents.
     */
    boolean removeFromRecents;
    /**
     * Layout resource id of the step on screen, set by showStep; onKeyDown switches on it to
     * decide where Back goes.
     */
    int currentLayout;
    /**
     * True while the license agreement screen launched from this activity is open, so the next
     * onResume skips its analytics event.
     */
    private boolean eulaPending;
    /**
     * Request code for the agreement screen opened from the sign-in step; onActivityResult
     * compares it with serialRequestCode to know which action to resume.
     */
    private int loginRequestCode = 1;
    private LicenseManager licenseManager;
    private EditText passwordInput;
    /**
     * Request code for the agreement screen opened from the serial input step.
     */
    private int serialRequestCode = 2;
    /**
     * Cache of serial string to SerialInfo (start and end values), filled by onSerialInfoResult;
     * updateSerialView only shows details for serials that have an entry here.
     */
    private HashMap serialInfoMap = new HashMap<>();
    /**
     * Serial list from sign-in or from serial validation; registerLicense looks up the chosen
     * serial in it, so it must be set before registration.
     */
    SerialList serialList;
    /**
     * First 10 characters of the serial; serialTail holds characters 10 to 17, and serialNumber is
     * the two joined.
     */
    String serialHead;
    String serialNumber;
    String serialTail;
    /**
     * Register key sent to the server together with the joined serial by every serial task.
     */
    String registerKey;
    /**
     * Credentials kept from the last sign-in attempt or before switching to serial input, so the
     * sign-in step can be refilled and the tutorial can receive them.
     */
    String savedPassword;
    String savedUserName;
    private EditText userIdInput;

    /**
     * Pair of values stored per serial in serialInfoMap. getFirst returns the constructor's first
     * argument and getSecond its second; onSerialInfoResult passes the start value first and the
     * end value second.
     */
    public class SerialInfo {
        private String second;
        private String first;

        /**
         * Field a receives the first argument and field b the second; the getters pair them up
         * crosswise, so getFirst returns a.
         */
        SerialInfo(String a, String b) {
            this.second = a;
            this.first = b;
        }

        public String getSecond() {
            return first;
        }

        public String getFirst() {
            return second;
        }
    }

    /**
     * Start mode read from the "mode" intent extra in onCreate; only TUTORIAL changes behavior
     * here, and a missing or wrong-typed extra falls back to NORMAL.
     */
    public enum StartMode {
        TUTORIAL,
        GUIDE_CLOUD,
        NORMAL
    }

    public ActivateLicenseActivity() {
        this.removeFromRecents = false;
        this.eulaPending = false;
    }

    /**
     * Receives results from the background tasks on the main thread. message.what picks the
     * callback, and each task is given its code when it is created.
     */
    private final Handler resultHandler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                // Code 0 comes from the SerialValidationTask started in requestSerialValidation.
                case 0:
                    SerialValidationTask.ValidationResult validationResult = (SerialValidationTask.ValidationResult) message.obj;
                    ActivateLicenseActivity.this.onTestActivateResult(validationResult);
                    return;
                // Code 1 comes from the ActivationTask in requestContractConfirm; that callback
                // reads the result from licenseManager.passportLicense rather than from the
                // message.
                case 1:
                    ActivateLicenseActivity.this.onActivateResult();
                    return;
                case 2:
                    // Sign-in result: arg1 holds the raw status, which onSigninResult checks with
                    // LicenseUtils.isSuccess, and obj holds the account's serial list.
                    int i = message.arg1;
                    SerialList serialList = (SerialList) message.obj;
                    ActivateLicenseActivity.this.onSigninResult(i, serialList);
                    return;
                // Codes 3 and 4 both come from LicenseCheckTask. startActivation picks 3 for
                // serials that LicenseManager.isOtherProduct accepts, so those go through the full
                // error checks first, and picks 4 for the rest, which go straight to storing the
                // details.
                case 3:
                    LicenseCheckTask.CheckResult checkResult = (LicenseCheckTask.CheckResult) message.obj;
                    ActivateLicenseActivity.this.onSerialSelectResult(checkResult);
                    return;
                case 4:
                    LicenseCheckTask.CheckResult checkResult2 = (LicenseCheckTask.CheckResult) message.obj;
                    ActivateLicenseActivity.this.onSerialInfoResult(checkResult2);
                    return;
                // Code 5 comes from the SerialActivationTask that registers the serial chosen from
                // the list.
                case 5:
                    License activationResult = (License) message.obj;
                    ActivateLicenseActivity.this.onSelectedSerialResult(activationResult);
                    return;
                // Code 6 comes from ForgetPasswordTask; arg1 is the status and obj holds the URL
                // to open.
                case 6:
                    int i2 = message.arg1;
                    UrlResult result = (UrlResult) message.obj;
                    ActivateLicenseActivity.this.onForgetPasswordLinkResult(i2, result);
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Switches the password field between hidden and visible text.
     */
    private final CompoundButton.OnCheckedChangeListener passwordVisibilityListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
            int selectionStart = ActivateLicenseActivity.this.passwordInput.getSelectionStart();
            int selectionEnd = ActivateLicenseActivity.this.passwordInput.getSelectionEnd();
            // The cursor position is read before the input type changes and restored afterwards,
            // because resetting the text and the input type moves the cursor.
            ActivateLicenseActivity.this.passwordInput.setText(ActivateLicenseActivity.this.passwordInput.getText().toString());
            // text class with visible-password or password variation
            int i = 128;
            if (z) {
                i = 144;
            }
            // OR with 1 (TYPE_CLASS_TEXT) keeps the text class while swapping the variation.
            ActivateLicenseActivity.this.passwordInput.setInputType(i | 1);
            ActivateLicenseActivity.this.passwordInput.setSelection(selectionStart, selectionEnd);
        }
    };
    /**
     * Lets the keyboard's action key on the password field run the same sign-in as the Next
     * button.
     */
    private final TextView.OnEditorActionListener loginEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            // Action id 2 is EditorInfo.IME_ACTION_GO. Its case falls through to return false for
            // every action, so the default editor handling still runs.
            switch (i) {
                case 2:
                    InputMethodManager inputMethodManager = ActivateLicenseActivity.this.getInputMethodManager();
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    }
                    // If the usage agreement has not been accepted, the agreement screen opens
                    // first. onActivityResult then repeats the login with loginRequestCode once it
                    // returns RESULT_OK.
                    if (!AllowUsePrefs.isAllowUse(ActivateLicenseActivity.this.getApplicationContext())) {
                        Intent intent = new Intent(ActivateLicenseActivity.this, LicenseActivity.class);
                        ActivateLicenseActivity.this.startActivityForResult(intent, ActivateLicenseActivity.this.loginRequestCode);
                        ActivateLicenseActivity.this.eulaPending = true;
                        Analytics.getInstance().send(new AnalyticsEvent(Analytics.EventType.TUTORIAL_SHOW_EULA_ON_LOGIN_CONTRACTED), ActivateLicenseActivity.this);
                    } else {
                        String obj = ActivateLicenseActivity.this.userIdInput.getText().toString();
                        String obj2 = ActivateLicenseActivity.this.passwordInput.getText().toString();
                        if (ActivateLicenseActivity.this.validateCredentials(obj, obj2)) {
                            ActivateLicenseActivity.this.loginWithCredentials(obj, obj2);
                        }
                    }
                default:
                    return false;
            }
        }
    };
    /**
     * Set only when onCreate receives StartMode.TUTORIAL; Back on the sign-in step then returns to
     * the tutorial top screen instead of leaving normally.
     */
    private boolean tutorialMode = false;

    /**
     * Called from updateSerialView when a spinner choice has no cached details. It sets the serial
     * pieces and starts the license check, whose result re-enters updateSerialView through
     * onSerialInfoResult.
     */
    private void setSerialItem(SerialList.SerialItem serialItem) {
        String serialItem2 = serialItem.getSerial();
        // A serial shorter than 18 characters is ignored and nothing is fetched. For
        // "123456789012345678" the head becomes "1234567890" and the tail "12345678"; characters
        // past 18 stay in serialNumber but are left out of head and tail.
        if (serialItem2 == null || serialItem2.length() < 18) {
            return;
        }
        this.serialNumber = serialItem2;
        this.serialHead = serialItem2.substring(0, 10);
        this.serialTail = this.serialNumber.substring(10, 18);
        String serialItem3 = serialItem.getRegisterKey();
        this.registerKey = serialItem3;
        startActivation();
    }

    /**
     * Opens the tutorial only when LicenseManager reports the activation complete. The activity
     * always finishes, whether or not the tutorial opens.
     */
    private void openTutorialAndFinish() {
        if (this.licenseManager.isComplete()) {
            Intent intent = new Intent(this, TutorialActivity.class);
            String clientUsername;
            String str;
            // Credentials are forwarded only when a client username was stored, which
            // registerLicense does only on the sign-in path; the serial path stores null there.
            // The password passed is the one kept from the login form.
            if (this.licenseManager.getClientUsername().length() != 0) {
                clientUsername = this.licenseManager.getClientUsername();
                str = this.savedPassword;
            } else {
                clientUsername = "";
                str = "";
            }
            intent.putExtra("userName", clientUsername);
            intent.putExtra("password", str);
            intent.putExtra(EXTRA_LOGIN_CONTRACTED, true);
            startActivity(intent);
        }
        finish();
    }

    /**
     * The task posts message code 6, which is handled by onForgetPasswordLinkResult.
     */
    private void requestForgetPasswordLink() {
        new ForgetPasswordTask(this, this.resultHandler, this.licenseManager, 6).executeParallel(new String[0]);
    }

    /**
     * Builds the dialog body for error codes; setAutoLinkMask(1) is Linkify.WEB_URLS, so any web
     * address in the message becomes tappable.
     */
    private TextView createMessageView() {
        TextView textView = new TextView(this);
        textView.setAutoLinkMask(1);
        textView.setText(LicenseManager.getErrorMessage(this.licenseManager.lastStatusCode, this));
        return textView;
    }

    /**
     * Reveals the link that switches from sign-in to manual serial entry.
     */
    private void setupSerialLink() {
        TextView link = (TextView) findViewById(com.justsystems.atokmobile.pv.service.R.id.activate_serial_link);
        link.setVisibility(0);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String obj = ActivateLicenseActivity.this.userIdInput.getText().toString();
                String obj2 = ActivateLicenseActivity.this.passwordInput.getText().toString();
                // The typed credentials are saved first, so Back from serial input, which calls
                // showStep with false, refills the sign-in fields from savedUserName and
                // savedPassword.
                ActivateLicenseActivity.this.saveCredentials(obj, obj2);
                ActivateLicenseActivity.this.showStep(com.justsystems.atokmobile.pv.service.R.layout.lma_activate_step1, true);
                AnalyticsEvent analyticsEvent = new AnalyticsEvent(Analytics.EventType.TUTORIAL_INPUT_SERIAL);
                Analytics.getInstance().send(analyticsEvent, ActivateLicenseActivity.this);
            }
        });
    }

    /**
     * Handles the forgot-password URL request. A failing status is converted to an error code and
     * shown. A success opens the URL with an ACTION_VIEW intent.
     */
    private void onForgetPasswordLinkResult(int i, UrlResult urlResult) {
        AlertDialog.Builder alertDialog = DialogFactory.create(this);
        if (!LicenseUtils.isSuccess(i)) {
            this.licenseManager.lastStatusCode = LicenseUtils.toErrorCode(i);
            showAlertDialog(alertDialog, "Just アカウントの入力");
            Analytics.getInstance().sendError(Analytics.EventType.ERROR_FORGET_PASSWORD_LINK, LicenseManager.getErrorMessage(this.licenseManager.lastStatusCode, this), this.licenseManager.lastStatusCode);
            return;
        }
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(urlResult.getUrl()));
            // 335544320 is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP.
            intent.setFlags(335544320);
            startActivity(intent);
        } catch (Exception e) {
            this.licenseManager.lastStatusCode = 2147766273L;
            showAlertDialog(alertDialog, "Just アカウントの入力");
            Analytics.getInstance().sendError(Analytics.EventType.ERROR_FORGET_PASSWORD_LINK, LicenseManager.getErrorMessage(this.licenseManager.lastStatusCode, this), this.licenseManager.lastStatusCode);
        }
    }

    /**
     * Logs an activation error whose text comes from the error code.
     */
    private void logActivationError(String str, Long l) {
        logActivationErrorWithMessage(str, l, null);
    }

    /**
     * Builds and commits one ERROR_ACTIVATE_LICENSE event with three values: message, code and the
     * task tag that says which server call failed.
     */
    private void logActivationErrorWithMessage(String tag, Long code, String message) {
        Analytics analytics = Analytics.getInstance();
        AnalyticsEvent analyticsEvent = new AnalyticsEvent(Analytics.EventType.ERROR_ACTIVATE_LICENSE);
        String str = message;
        if (message == null) {
            str = LicenseManager.getErrorMessage(code, this);
        }
        // The message is cut to at most 100 characters, so a 150-character message is logged as
        // its first 100. A null message is first replaced by the text for the code.
        analytics.addParam(analyticsEvent, "error_message", str.length() > 100 ? str.substring(0, 100) : str);
        analytics.addParam(analyticsEvent, "error_code", Long.toString(code.longValue()));
        analytics.addParam(analyticsEvent, "task", tag);
        analytics.commit(analyticsEvent);
    }

    /**
     * Sends RE_ENABLE_CONTRACT only when a client serial is already stored, pairing the old serial
     * with the newly chosen one and the route extra. It must run before registerLicense overwrites
     * the stored serial.
     */
    private void reEnableContract() {
        String clientSerialNo = this.licenseManager.getClientSerialNo();
        if (clientSerialNo.length() != 0) {
            Analytics.Serial serial = Analytics.Serial.of(clientSerialNo);
            Analytics.Serial of = Analytics.Serial.of(this.serialNumber);
            Analytics.Route of2 = Analytics.Route.of(getIntent().getStringExtra("route"));
            Analytics.getInstance().sendRelated(new AnalyticsEvent(Analytics.EventType.RE_ENABLE_CONTRACT), serial, of, of2);
        }
    }

    /**
     * Switches the screen to step layout i and wires that step's views. z is passed to the
     * sign-in, serial select and serial input setups, where true means the fields are filled from
     * stored data rather than from this session's saved values.
     */
    private void showStep(int i, boolean z) {
        // Recorded before the content changes so that onKeyDown always sees the step on screen.
        this.currentLayout = i;
        setContentView(i);
        Toolbar toolbar = (Toolbar) findViewById(com.justsystems.atokmobile.pv.service.R.id.tool_bar);
        // The toolbar is set as the action bar only below API 35, and in both cases it is then
        // hidden with visibility 8 (GONE) while the tutorial header shows.
        if (!CompatUtils.isApi35OrNewer()) {
            setSupportActionBar(toolbar);
        }
        findViewById(com.justsystems.atokmobile.pv.service.R.id.tutorial_header).setVisibility(0);
        ImageView imageView = (ImageView) findViewById(com.justsystems.atokmobile.pv.service.R.id.tutorial_step_bar);
        toolbar.setVisibility(8);
        updateStepIndicator(imageView, i);
        switch (i) {
            case com.justsystems.atokmobile.pv.service.R.layout.lma_activate_signin_step1:
                setupLoginStep(z);
                return;
            case com.justsystems.atokmobile.pv.service.R.layout.lma_activate_signin_step2:
                setupSerialSelectStep(z);
                return;
            case com.justsystems.atokmobile.pv.service.R.layout.lma_activate_singin_step3:
                setupCloudActivatedStep();
                return;
            case com.justsystems.atokmobile.pv.service.R.layout.lma_activate_step1:
                setupSerialInputStep(z);
                return;
            case com.justsystems.atokmobile.pv.service.R.layout.lma_activate_step2:
                setupContractStep();
                return;
            case com.justsystems.atokmobile.pv.service.R.layout.lma_activate_step3:
                setupRegisteredStep();
                return;
            case com.justsystems.atokmobile.pv.service.R.layout.lma_activate_step4:
                setupDoneStep();
                return;
            default:
                return;
        }
    }

    /**
     * Shows the lastStatusCode message in an OK dialog with the given title. Codes that
     * LicenseManager.isErrorCode accepts use the autolinking view from createMessageView; all
     * other codes use a plain message.
     */
    private void showAlertDialog(AlertDialog.Builder builder, String str) {
        if (LicenseManager.isErrorCode(this.licenseManager.lastStatusCode)) {
            View view = createMessageView();
            builder.setTitle(str).setIcon(com.justsystems.atokmobile.pv.service.R.drawable.icon_atok).setView(view).setPositiveButton(com.justsystems.atokmobile.pv.service.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show();
            return;
        }
        builder.setTitle(str).setMessage(LicenseManager.getErrorMessage(this.licenseManager.lastStatusCode, this)).setIcon(com.justsystems.atokmobile.pv.service.R.drawable.icon_atok).setPositiveButton(com.justsystems.atokmobile.pv.service.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).show();
    }

    /**
     * Refreshes the detail fields for spinner position i, where position 0 is the "unselected"
     * entry and position n maps to list item n-1.
     */
    private void updateSerialView(int i) {
        SerialList serialList = this.serialList;
        TextView textView = (TextView) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_title_license);
        TextView textView2 = (TextView) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_val_license);
        TextView textView3 = (TextView) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_title_startcomplete);
        TextView textView4 = (TextView) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_val_startcomplete);
        TextView textView5 = (TextView) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_val_guidance);
        if (textView2 != null && textView4 != null && textView5 != null) {
            // Position 0, a missing list, or a position past the list end clears the fields and
            // hides their titles.
            if (serialList == null || i == 0 || i > serialList.getItems().size()) {
                textView.setVisibility(8);
                textView2.setText((CharSequence) null);
                textView3.setVisibility(8);
                textView4.setText((CharSequence) null);
                textView5.setText((CharSequence) null);
                return;
            }
            SerialList.SerialItem serialItem = (SerialList.SerialItem) serialList.getItems().get(i - 1);
            // With no cached details, the fields are cleared and setSerialItem starts fetching;
            // when the result arrives, onSerialInfoResult caches it and calls this method again
            // with the same position, which then takes the display branch.
            if (!this.serialInfoMap.containsKey(serialItem.getSerial())) {
                textView.setVisibility(8);
                textView2.setText((CharSequence) null);
                textView3.setVisibility(8);
                textView4.setText((CharSequence) null);
                textView5.setText((CharSequence) null);
                setSerialItem(serialItem);
                return;
            }
            SerialInfo serialInfo = (SerialInfo) this.serialInfoMap.get(serialItem.getSerial());
            textView.setVisibility(0);
            textView2.setText(serialItem.getProduct());
            textView3.setVisibility(0);
            // For serials that LicenseManager.isOtherProduct accepts, the cached start/end pair is
            // shown as a date range; for others the serial item is formatted by
            // LicenseUtils.formatSerial.
            if (LicenseManager.isOtherProduct(serialItem.getSerial())) {
                textView4.setText(LicenseUtils.formatDateRange(serialInfo.getFirst(), serialInfo.getSecond()));
            } else {
                textView4.setText(LicenseUtils.formatSerial(serialItem));
            }
            textView5.setText(getString(com.justsystems.atokmobile.pv.service.R.string.lma_serial_guidance));
        }
    }

    /**
     * Saves the credentials before the task starts, so later steps can use them even though the
     * task runs asynchronously.
     */
    private void loginWithCredentials(String userName, String password) {
        saveCredentials(userName, password);
        new TestActivationTask(this, this.resultHandler, this.licenseManager).executeParallel(new String[]{userName, password});
    }

    void saveCredentials(String userName, String password) {
        this.savedUserName = userName;
        this.savedPassword = password;
    }

    /**
     * Stores the validated serial input; serialNumber is head and tail joined with no separator,
     * for example "1234567890" + "12345678".
     */
    void saveSerialInput(String str, String str2, String str3) {
        this.serialHead = str;
        this.serialTail = str2;
        this.registerKey = str3;
        this.serialNumber = str + str2;
    }

    /**
     * Tries three sources for the user name in order: LicenseManager, then CloudPreferences, then
     * SyncPrefs, moving on when the previous one is empty or null.
     */
    String resolveUserName() {
        String userName = this.licenseManager.getClientUsername();
        if (TextUtils.isEmpty(userName)) {
            userName = CloudPreferences.open(this).getUserName();
            if (TextUtils.isEmpty(userName)) {
                userName = SyncPrefs.getUserName();
            }
        }
        return userName;
    }

    InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getSystemService("input_method");
    }

    /**
     * Checks the currently selected serial. The message code decides which handler runs: 3 goes to
     * onSerialSelectResult, which checks errors before storing the details, and 4 goes straight to
     * onSerialInfoResult.
     */
    void startActivation() {
        String str = this.serialHead + this.serialTail;
        new LicenseCheckTask(this, this.resultHandler, this.licenseManager, LicenseManager.isOtherProduct(str) ? 3 : 4).executeParallel(new String[]{str, this.registerKey});
    }

    /**
     * Handles the contract confirmation (code 1) on the serial-entry path. Reaching step 3 needs a
     * non-null passportLicense, a 2xx status class and an overall error code of 1.
     */
    void onActivateResult() {
        License activationResult = this.licenseManager.passportLicense;
        AlertDialog.Builder alertDialog = DialogFactory.create(this);
        if (activationResult == null) {
            showAlertDialog(alertDialog, "有効化");
            logActivationError("activate", this.licenseManager.lastStatusCode);
            return;
        }
        // Integer division gives the status class; "200" gives 2 and passes, while "404" gives 4
        // and "500" gives 5 and fail. A non-numeric code makes parseInt throw.
        int i = Integer.parseInt(activationResult.statusInfo.code) / 100;
        // On failure the fixed code 2147766273 uses the shared dialog with lastStatusCode; any
        // other failure code gets its own message, and pressing OK returns to serial input.
        if (i != 2) {
            long failureCode = activationResult.getFailureCode();
            if (failureCode == 2147766273L) {
                showAlertDialog(alertDialog, "有効化");
            } else {
                alertDialog.setTitle("有効化").setMessage(LicenseManager.getErrorMessage(failureCode, this)).setIcon(com.justsystems.atokmobile.pv.service.R.drawable.icon_atok).setPositiveButton(com.justsystems.atokmobile.pv.service.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i2) {
                        ActivateLicenseActivity.this.showStep(com.justsystems.atokmobile.pv.service.R.layout.lma_activate_step1, false);
                    }
                }).show();
            }
            logActivationError("activate", failureCode);
            return;
        }
        // An error code of 1 means no error at the license level; any other value shows its
        // message and returns to serial input on OK.
        long errorCode = activationResult.getErrorCode();
        if (errorCode != 1) {
            String errorMessage = LicenseManager.getErrorMessage(errorCode, this);
            alertDialog.setTitle("有効化").setMessage(errorMessage).setIcon(com.justsystems.atokmobile.pv.service.R.drawable.icon_atok).setPositiveButton(com.justsystems.atokmobile.pv.service.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i2) {
                    ActivateLicenseActivity.this.showStep(com.justsystems.atokmobile.pv.service.R.layout.lma_activate_step1, false);
                }
            }).show();
            logActivationError("activate", errorCode);
        } else {
            showStep(com.justsystems.atokmobile.pv.service.R.layout.lma_activate_step3, false);
        }
    }

    void onLicenseInfoResult(SerialValidationTask.ValidationResult validationResult) {
        // Sign-in style status codes are checked with LicenseUtils.isSuccess; on failure the converted
        // code becomes lastStatusCode for the shared dialog.
        int intValue = ((Integer) validationResult.info.code).intValue();
        SerialList serialList2 = (SerialList) validationResult.info.serialList;
        License activationResult = validationResult.result;
        AlertDialog.Builder alertDialog = DialogFactory.create(this);
        if (!LicenseUtils.isSuccess(intValue)) {
            this.licenseManager.lastStatusCode = LicenseUtils.toErrorCode(intValue);
            showAlertDialog(alertDialog, "シリアルナンバーの入力");
            logActivationError("get_license_ex_info_monthly", this.licenseManager.lastStatusCode);
            return;
        }
        // The serial list and license from this validation are kept; registerLicense later looks
        // up the serial in this list.
        this.serialList = serialList2;
        this.licenseManager.setPassportLicense(activationResult);
        showStep(com.justsystems.atokmobile.pv.service.R.layout.lma_activate_step2, false);
        // The confirmation step shows the serial with a hyphen between head and tail, for example
        // "1234567890-12345678", followed by its product and its date range or formatted serial.
        String str = this.serialHead + "-" + this.serialTail;
        TextView textView = (TextView) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_val_serial);
        textView.setText(str);
        TextView textView2 = (TextView) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_val_license);
        SerialList.SerialItem findItem = serialList2.findItem(this.serialNumber);
        if (findItem != null) {
            textView2.setText(findItem.getProduct());
        }
        TextView textView3 = (TextView) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_val_startcomplete);
        // The date range comes from the license's entry for this serial; when there is no entry,
        // the field stays unchanged.
        if (LicenseManager.isOtherProduct(this.serialNumber)) {
            License.Detail.SerialEntry serialEntry = activationResult.getSerialEntry(this.serialNumber);
            if (serialEntry != null) {
                textView3.setText(LicenseUtils.formatDateRange(serialEntry.start, serialEntry.end));
                return;
            }
            return;
        }
        SerialList.SerialItem findItem2 = serialList2.findItem(this.serialNumber);
        if (findItem2 != null) {
            textView3.setText(LicenseUtils.formatSerial(findItem2));
        }
    }

    /**
     * Handles the sign-in result. On success it stores the account's serial list and moves to the
     * serial selection step; on failure it converts the raw status to an error code and shows it.
     */
    void onSigninResult(int i, SerialList serialList) {
        AlertDialog.Builder alertDialog = DialogFactory.create(this);
        if (!LicenseUtils.isSuccess(i)) {
            this.licenseManager.lastStatusCode = LicenseUtils.toErrorCode(i);
            showAlertDialog(alertDialog, "Just アカウントの入力");
            logActivationError("auth_user", this.licenseManager.lastStatusCode);
            return;
        }
        this.serialList = serialList;
        showStep(com.justsystems.atokmobile.pv.service.R.layout.lma_activate_signin_step2, true);
    }

    /**
     * Handles registration of a serial chosen from the list (code 5), with the same three-level
     * check as onActivateResult; OK on an error dialog returns to the sign-in step.
     */
    void onSelectedSerialResult(License activationResult) {
        AlertDialog.Builder alertDialog = DialogFactory.create(this);
        if (activationResult == null) {
            showAlertDialog(alertDialog, "有効化");
            logActivationError("activated_selected_serial", this.licenseManager.lastStatusCode);
            return;
        }
        int i = Integer.parseInt(activationResult.statusInfo.code) / 100;
        if (i != 2) {
            long failureCode = activationResult.getFailureCode();
            if (failureCode == 2147766273L) {
                showAlertDialog(alertDialog, "有効化");
            } else {
                alertDialog.setTitle("有効化").setMessage(LicenseManager.getErrorMessage(failureCode, this)).setIcon(com.justsystems.atokmobile.pv.service.R.drawable.icon_atok).setPositiveButton(com.justsystems.atokmobile.pv.service.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i2) {
                        ActivateLicenseActivity.this.showStep(com.justsystems.atokmobile.pv.service.R.layout.lma_activate_signin_step1, false);
                    }
                }).show();
            }
            logActivationError("activated_selected_serial", failureCode);
            return;
        }
        long errorCode = activationResult.getErrorCode();
        if (errorCode != 1) {
            String errorMessage = LicenseManager.getErrorMessage(errorCode, this);
            alertDialog.setTitle("有効化").setMessage(errorMessage).setIcon(com.justsystems.atokmobile.pv.service.R.drawable.icon_atok).setPositiveButton(com.justsystems.atokmobile.pv.service.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i2) {
                    ActivateLicenseActivity.this.showStep(com.justsystems.atokmobile.pv.service.R.layout.lma_activate_signin_step1, false);
                }
            }).show();
            logActivationError("activated_selected_serial", errorCode);
            return;
        }
        // Only a fully successful result replaces the stored passport license before the final
        // cloud step, which then registers the license.
        this.licenseManager.replacePassportLicense(activationResult);
        showStep(com.justsystems.atokmobile.pv.service.R.layout.lma_activate_singin_step3, false);
    }

    /**
     * Stores start and end values for the current serial and refreshes the spinner details. The
     * list is searched for serialHead + serialTail; a match at index 2 calls updateSerialView(3),
     * which maps back to that item.
     */
    void onSerialInfoResult(LicenseCheckTask.CheckResult checkResult) {
        String string = this.serialHead + this.serialTail;
        SerialList serialList = this.serialList;
        for (int i = 0; i < serialList.getItems().size(); i++) {
            SerialList.SerialItem serialItem = (SerialList.SerialItem) serialList.getItems().get(i);
            if (serialItem.getSerial().equals(string)) {
                String string2 = "";
                String string3 = "";
                // Items without details are cached with empty start and end strings, so
                // updateSerialView still treats them as fetched and does not fetch them again.
                if (serialItem.hasDetails()) {
                    License activationResult = checkResult.result;
                    string2 = activationResult.getSerialEntry(string).start;
                    string3 = activationResult.getSerialEntry(string).end;
                }
                this.serialInfoMap.put(string, new SerialInfo(string2, string3));
                int i2 = i + 1;
                updateSerialView(i2);
                return;
            }
        }
    }

    /**
     * Checks the code 3 result in four stages before storing details: null license, status class,
     * overall error code, then the error for the selected serial. Each failure shows a dialog that
     * only dismisses and logs under the same task tag, leaving the user on the selection step.
     */
    void onSerialSelectResult(LicenseCheckTask.CheckResult checkResult) {
        License activationResult = checkResult.result;
        AlertDialog.Builder alertDialog = DialogFactory.create(this);
        if (activationResult == null) {
            showAlertDialog(alertDialog, "シリアルナンバーの選択");
            logActivationError("get_license_ex_info_monthly", this.licenseManager.lastStatusCode);
            return;
        }
        int i = Integer.parseInt(activationResult.statusInfo.code) / 100;
        if (i != 2) {
            long failureCode = activationResult.getFailureCode();
            if (failureCode == 2147766273L) {
                showAlertDialog(alertDialog, "シリアルナンバーの選択");
            } else {
                alertDialog.setTitle("シリアルナンバーの選択").setMessage(LicenseManager.getErrorMessage(failureCode, this)).setIcon(com.justsystems.atokmobile.pv.service.R.drawable.icon_atok).setPositiveButton(com.justsystems.atokmobile.pv.service.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i2) {
                        dialogInterface.dismiss();
                    }
                }).show();
            }
            logActivationError("get_license_ex_info_monthly", failureCode);
            return;
        }
        long errorCode = activationResult.getErrorCode();
        // The later checks use the short error message text, unlike the null and status checks.
        if (errorCode != 1) {
            String shortErrorMessage = LicenseManager.getShortErrorMessage(errorCode, this);
            alertDialog.setTitle("シリアルナンバーの選択").setMessage(shortErrorMessage).setIcon(com.justsystems.atokmobile.pv.service.R.drawable.icon_atok).setPositiveButton(com.justsystems.atokmobile.pv.service.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i2) {
                    dialogInterface.dismiss();
                }
            }).show();
            logActivationError("get_license_ex_info_monthly", errorCode);
            return;
        }
        // getSerialError returns the error for this serial only; as with the overall code, 1 means
        // no error.
        long serialError = activationResult.getSerialError(this.serialNumber);
        if (serialError != 1) {
            String shortErrorMessage2 = LicenseManager.getShortErrorMessage(serialError, this);
            alertDialog.setTitle("シリアルナンバーの選択").setMessage(shortErrorMessage2).setIcon(com.justsystems.atokmobile.pv.service.R.drawable.icon_atok).setPositiveButton(com.justsystems.atokmobile.pv.service.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i2) {
                    dialogInterface.dismiss();
                }
            }).show();
            logActivationError("get_license_ex_info_monthly", errorCode);
            return;
        }
        onSerialInfoResult(checkResult);
    }

    /**
     * Handles validation of a typed serial (code 0) with the same four stages as
     * onSerialSelectResult. The error dialogs stay on serial input, and a full pass continues to
     * onLicenseInfoResult.
     */
    void onTestActivateResult(SerialValidationTask.ValidationResult validationResult) {
        License activationResult = validationResult.result;
        AlertDialog.Builder alertDialog = DialogFactory.create(this);
        if (activationResult == null) {
            showAlertDialog(alertDialog, "シリアルナンバーの入力");
            logActivationError("test_activate", this.licenseManager.lastStatusCode);
            return;
        }
        int i = Integer.parseInt(activationResult.statusInfo.code) / 100;
        if (i != 2) {
            long failureCode = activationResult.getFailureCode();
            if (failureCode == 2147766273L) {
                showAlertDialog(alertDialog, "シリアルナンバーの入力");
            } else {
                alertDialog.setTitle("シリアルナンバーの入力").setMessage(LicenseManager.getErrorMessage(failureCode, this)).setIcon(com.justsystems.atokmobile.pv.service.R.drawable.icon_atok).setPositiveButton(com.justsystems.atokmobile.pv.service.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i2) {
                        dialogInterface.dismiss();
                    }
                }).show();
            }
            logActivationError("test_activate", failureCode);
            return;
        }
        long errorCode = activationResult.getErrorCode();
        if (errorCode != 1) {
            String shortErrorMessage = LicenseManager.getShortErrorMessage(errorCode, this);
            alertDialog.setTitle("シリアルナンバーの入力").setMessage(shortErrorMessage).setIcon(com.justsystems.atokmobile.pv.service.R.drawable.icon_atok).setPositiveButton(com.justsystems.atokmobile.pv.service.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i2) {
                    dialogInterface.dismiss();
                }
            }).show();
            // This path logs the short message actually shown instead of looking up the long text
            // for the code.
            logActivationErrorWithMessage("test_activate", errorCode, shortErrorMessage);
            return;
        }
        long serialError = activationResult.getSerialError(this.serialNumber);
        if (serialError != 1) {
            String shortErrorMessage2 = LicenseManager.getShortErrorMessage(serialError, this);
            alertDialog.setTitle("シリアルナンバーの入力").setMessage(shortErrorMessage2).setIcon(com.justsystems.atokmobile.pv.service.R.drawable.icon_atok).setPositiveButton(com.justsystems.atokmobile.pv.service.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i2) {
                    dialogInterface.dismiss();
                }
            }).show();
            logActivationErrorWithMessage("test_activate", errorCode, shortErrorMessage2);
            return;
        }
        onLicenseInfoResult(validationResult);
    }

    /**
     * Sends the joined serial and register key chosen from the list; the result comes back as
     * message code 5.
     */
    void requestSerialRegistration() {
        new SerialActivationTask(this, this.resultHandler, this.licenseManager, 5).executeParallel(new String[]{this.serialHead + this.serialTail, this.registerKey});
    }

    /**
     * Wires the sign-in step. Its Next button and the keyboard action both require agreement
     * acceptance and non-empty credentials before logging in.
     */
    void setupLoginStep(boolean useInput) {
        setTitle("Just アカウントの入力");
        this.userIdInput = (EditText) findViewById(com.justsystems.atokmobile.pv.service.R.id.usrid);
        this.passwordInput = (EditText) findViewById(com.justsystems.atokmobile.pv.service.R.id.password);
        this.passwordInput.setOnEditorActionListener(this.loginEditorListener);
        ((CheckBox) findViewById(com.justsystems.atokmobile.pv.service.R.id.passVisibility)).setOnCheckedChangeListener(this.passwordVisibilityListener);
        String stringExtra = getIntent().getStringExtra(EXTRA_ERROR_MESSAGE);
        // When the caller passed the existing-token message, it is shown inline on this step;
        // onCreate skips the dialog for that exact text.
        if (stringExtra != null && stringExtra.length() != 0 && stringExtra.equals(getString(com.justsystems.atokmobile.pv.service.R.string.existing_token_message))) {
            findViewById(com.justsystems.atokmobile.pv.service.R.id.existing_token_message).setVisibility(0);
        }
        setupSerialLink();
        ((Button) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_btn_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputMethodManager = ActivateLicenseActivity.this.getInputMethodManager();
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                if (!AllowUsePrefs.isAllowUse(ActivateLicenseActivity.this.getApplicationContext())) {
                    Intent intent = new Intent(ActivateLicenseActivity.this, LicenseActivity.class);
                    ActivateLicenseActivity.this.startActivityForResult(intent, ActivateLicenseActivity.this.loginRequestCode);
                    ActivateLicenseActivity.this.eulaPending = true;
                    Analytics.getInstance().send(new AnalyticsEvent(Analytics.EventType.TUTORIAL_SHOW_EULA_ON_LOGIN_CONTRACTED), ActivateLicenseActivity.this);
                    return;
                }
                String obj = ActivateLicenseActivity.this.userIdInput.getText().toString();
                String obj2 = ActivateLicenseActivity.this.passwordInput.getText().toString();
                if (ActivateLicenseActivity.this.validateCredentials(obj, obj2)) {
                    ActivateLicenseActivity.this.loginWithCredentials(obj, obj2);
                }
            }
        });
        // With useInput true the user name comes from stored sources and the password stays empty;
        // otherwise both fields are restored from this session. Focus moves to the password
        // whenever a user name is filled in.
        if (useInput) {
            String userName = resolveUserName();
            if (userName.length() > 0) {
                this.userIdInput.setText(userName);
                this.passwordInput.requestFocus();
            }
        } else {
            String userName = this.savedUserName;
            String password = this.savedPassword;
            this.userIdInput.setText(userName);
            this.passwordInput.setText(password);
            if (!TextUtils.isEmpty(userName)) {
                this.passwordInput.requestFocus();
            }
        }
        // A click on a link in the forgot-password text starts ForgetPasswordTask, and the URL
        // that is opened comes from that task's result, not from the link that was tapped.
        TextView forgetPasswordLink = (TextView) findViewById(com.justsystems.atokmobile.pv.service.R.id.signin_forget_password_url);
        AddThemeEntry linkTransform = new AddThemeEntry();
        linkTransform.setOnLinkClickListener(new AddThemeEntry.LinkClickListener() {
            @Override
            public void onLinkClick(TextView textView, Uri uri) {
                ActivateLicenseActivity.this.requestForgetPasswordLink();
            }
        });
        forgetPasswordLink.setMovementMethod(linkTransform);
    }

    /**
     * Builds the serial picker from serialList with a placeholder at position 0, so list item k
     * sits at spinner position k+1.
     */
    void setupSerialSelectStep(boolean useInput) {
        setTitle("シリアルナンバーの選択");
        final SerialList serialList = this.serialList;
        AnalyticsEvent analyticsEvent = new AnalyticsEvent(Analytics.EventType.TUTORIAL_LOGIN_SELECT_SERIAL);
        Analytics.getInstance().send(analyticsEvent, this);
        ArrayList<String> serials = new ArrayList<>();
        serials.add(getString(com.justsystems.atokmobile.pv.service.R.string.lma_serial_unselected));
        if (serialList != null) {
            // For example "123456789012345678" is listed as "1234567890-12345678"; a serial that
            // is not exactly 18 digits is listed unchanged, and null serials are left out.
            Pattern compile = Pattern.compile("^\\d{18}$");
            for (SerialList.SerialItem serialItem : (List<SerialList.SerialItem>) serialList.getItems()) {
                String serial = serialItem.getSerial();
                if (serial != null) {
                    // 18-digit serials are shown as 10 digits, a hyphen and the rest
                    if (compile.matcher(serial).matches()) {
                        serial = serial.substring(0, 10) + "-" + serial.substring(10, serial.length());
                    }
                    serials.add(serial);
                }
            }
        }
        final Spinner serialSpinner = (Spinner) findViewById(com.justsystems.atokmobile.pv.service.R.id.spinner_serial);
        serialSpinner.setAdapter(new ArrayAdapter(this, com.justsystems.atokmobile.pv.service.R.layout.support_simple_spinner_dropdown_item, serials));
        // Selecting position 0 first makes the listener show empty details until the user picks a
        // serial.
        serialSpinner.setSelection(0);
        serialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                int selectedItemPosition = ((Spinner) adapterView).getSelectedItemPosition();
                ActivateLicenseActivity.this.updateSerialView(selectedItemPosition);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        ((Button) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_btn_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputMethodManager = ActivateLicenseActivity.this.getInputMethodManager();
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                int selectedItemPosition = serialSpinner.getSelectedItemPosition();
                SerialList serialList2 = ActivateLicenseActivity.this.serialList;
                // Position 0, a missing list, or a position past the list end shows a "not
                // selected" dialog instead of registering.
                if (serialList2 == null || selectedItemPosition <= 0 || selectedItemPosition > serialList2.getItems().size()) {
                    DialogFactory.create(ActivateLicenseActivity.this).setTitle("シリアルナンバーの選択").setMessage(com.justsystems.atokmobile.pv.service.R.string.lma_error_message_serial_not_selected).setIcon(com.justsystems.atokmobile.pv.service.R.drawable.icon_atok).setPositiveButton(com.justsystems.atokmobile.pv.service.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
                    return;
                }
                SerialList.SerialItem serialItem2 = (SerialList.SerialItem) serialList2.getItems().get(selectedItemPosition - 1);
                String serial2 = serialItem2.getSerial();
                // As in setSerialItem, a serial shorter than 18 characters is ignored without any
                // message.
                if (serial2 == null || serial2.length() < 18) {
                    return;
                }
                ActivateLicenseActivity.this.serialNumber = serial2;
                ActivateLicenseActivity.this.serialHead = serial2.substring(0, 10);
                ActivateLicenseActivity.this.serialTail = ActivateLicenseActivity.this.serialNumber.substring(10, 18);
                ActivateLicenseActivity.this.registerKey = serialItem2.getRegisterKey();
                ActivateLicenseActivity.this.requestSerialRegistration();
            }
        });
    }

    /**
     * Final step of the sign-in path. It registers the license with save set to true, so the
     * account user name is stored and the login-activation event is sent.
     */
    void setupCloudActivatedStep() {
        TrialPeriod.isUsingTrial(this);
        registerLicense(true);
        setTitle("有効化");
        ((Button) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_btn_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivateLicenseActivity.this.openTutorialAndFinish();
            }
        });
    }

    /**
     * Wires the serial input step. Focus moves from the 10-character head field to the 8-character
     * tail field and then to the register key field, and the key field forces capital letters.
     */
    void setupSerialInputStep(boolean z) {
        setTitle("シリアルナンバーの入力");
        EditText head = (EditText) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_serial1);
        head.requestFocus();
        head.setSelection(0);
        // moves focus on once the first part of the serial is complete
        head.addTextChangedListener(new TextWatcher() {
            // The three fields work together so that focus moves only when an edit leaves the head
            // full at exactly 10 characters and the edit ended at position 10.
            private final int HEAD_WORD_COUNT = 10;
            private String beforeInput = "";
            private boolean bEndInsert = false;

            @Override
            public void afterTextChanged(Editable text) {
                // Typing the tenth character (start 9, count 1) or pasting ten characters at start
                // 0 both end at 10 and move focus; an edit in the middle of a full field does not.
                if (!this.beforeInput.equals(text.toString()) && this.bEndInsert && text.toString().length() == 10) {
                    EditText tail = (EditText) ActivateLicenseActivity.this.findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_serial2);
                    tail.requestFocus();
                    tail.setSelection(0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
                this.beforeInput = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {
                // start + count is the position just after the inserted text.
                this.bEndInsert = i + i3 == 10;
            }
        });
        EditText tail = (EditText) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_serial2);
        tail.addTextChangedListener(new TextWatcher() {
            private final int TAIL_WORD_COUNT = 8;
            private String beforeInput = "";
            private boolean bEndInsert = false;

            @Override
            public void afterTextChanged(Editable text) {
                // Same rule for the tail at 8 characters, moving focus to the register key.
                if (!this.beforeInput.equals(text.toString()) && this.bEndInsert && text.toString().length() == 8) {
                    EditText registerKey = (EditText) ActivateLicenseActivity.this.findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_registerkey);
                    registerKey.requestFocus();
                    registerKey.setSelection(0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
                this.beforeInput = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {
                this.bEndInsert = i + i3 == 8;
            }
        });
        ((EditText) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_registerkey)).setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        ((Button) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_btn_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without agreement acceptance the agreement screen opens with serialRequestCode,
                // and validation resumes in onActivityResult after RESULT_OK.
                if (!AllowUsePrefs.isAllowUse(ActivateLicenseActivity.this.getApplicationContext())) {
                    Intent intent = new Intent(ActivateLicenseActivity.this, LicenseActivity.class);
                    ActivateLicenseActivity.this.startActivityForResult(intent, ActivateLicenseActivity.this.serialRequestCode);
                    ActivateLicenseActivity.this.eulaPending = true;
                    Analytics.getInstance().send(new AnalyticsEvent(Analytics.EventType.TUTORIAL_SHOW_EULA_ON_INPUT_SERIAL), ActivateLicenseActivity.this);
                } else if (ActivateLicenseActivity.this.validateSerialInput()) {
                    InputMethodManager inputMethodManager = ActivateLicenseActivity.this.getInputMethodManager();
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    ActivateLicenseActivity.this.requestSerialValidation();
                }
            }
        });
        // With z true the fields are filled from the serial stored in LicenseManager, split after
        // its tenth character, and the register key stays empty. With z false the values kept from
        // this session are restored instead.
        if (z) {
            String serialNo = this.licenseManager.getSerialNo(false);
            if (serialNo != null && !TextUtils.isEmpty(serialNo)) {
                // substring(0, 10) requires the stored serial to have at least 10 characters.
                String serialHead = serialNo.substring(0, 10);
                ((EditText) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_serial1)).setText(serialHead);
                String serialTail = serialNo.substring(10, serialNo.length());
                ((EditText) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_serial2)).setText(serialTail);
            }
            return;
        }
        EditText head2 = (EditText) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_serial1);
        String serialHead2 = this.serialHead;
        if (serialHead2 != null) {
            head2.setText(serialHead2);
        }
        EditText tail2 = (EditText) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_serial2);
        String serialTail2 = this.serialTail;
        if (serialTail2 != null) {
            tail2.setText(serialTail2);
        }
        EditText registerKey = (EditText) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_registerkey);
        String registerKey2 = this.registerKey;
        if (registerKey2 != null) {
            registerKey.setText(registerKey2);
        }
    }

    /**
     * Contract confirmation step reached after a successful serial validation; Next sends the
     * serial and key with code 1, handled by onActivateResult.
     */
    void setupContractStep() {
        setTitle("有効化");
        ((Button) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_btn_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivateLicenseActivity.this.requestContractConfirm();
            }
        });
        Analytics.getInstance().send(new AnalyticsEvent(Analytics.EventType.TUTORIAL_CONFIRM_CONTRACT), this);
    }

    /**
     * Final step of the serial path. It registers the license without storing a user name, and an
     * active trial is cleared and replaced by activation, with the cloud service note made
     * visible.
     */
    void setupRegisteredStep() {
        registerLicense(false);
        setTitle("有効化");
        if (TrialPeriod.isUsingTrial(this)) {
            ((TextView) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_message_cloud_service)).setVisibility(0);
            TrialPeriod.clearTrial(this);
            TrialPeriod.activate(this);
        }
        ((Button) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_btn_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivateLicenseActivity.this.openTutorialAndFinish();
            }
        });
    }

    void setupDoneStep() {
        setTitle("有効化");
        ((Button) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_btn_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivateLicenseActivity.this.openTutorialAndFinish();
            }
        });
    }

    /**
     * Only the sign-in step shows the account indicator; all other steps show the serial number
     * indicator.
     */
    void updateStepIndicator(ImageView imageView, int i) {
        if (i == com.justsystems.atokmobile.pv.service.R.layout.lma_activate_signin_step1) {
            imageView.setImageResource(com.justsystems.atokmobile.pv.service.R.drawable.stepindicator_account);
        } else {
            imageView.setImageResource(com.justsystems.atokmobile.pv.service.R.drawable.stepindicator_serial_number);
        }
    }

    /**
     * Sends the joined serial and key for validation; the result arrives as message code 0.
     */
    void requestSerialValidation() {
        String string = this.serialHead + this.serialTail;
        new SerialValidationTask(this, this.resultHandler, this.licenseManager, 0).executeParallel(new String[]{string, this.registerKey});
    }

    /**
     * Resumes the action that was waiting for the agreement screen. It acts only on RESULT_OK (-1)
     * and re-reads the current field contents, because the user may have edited them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.loginRequestCode) {
            if (resultCode == -1) {
                String userName = this.userIdInput.getText().toString();
                String password = this.passwordInput.getText().toString();
                if (validateCredentials(userName, password)) {
                    loginWithCredentials(userName, password);
                }
            }
        } else if (requestCode == this.serialRequestCode && resultCode == -1 && validateSerialInput()) {
            requestSerialValidation();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A layout is set here before licenseManager exists; showStep below sets the real layout
        // again and wires it.
        setContentView(com.justsystems.atokmobile.pv.service.R.layout.lma_activate_signin_step1);
        this.licenseManager = LicenseManager.getInstance(getApplicationContext());
        Intent startIntent = getIntent();
        // Without an intent or a valid StartMode extra the mode stays NORMAL.
        StartMode startMode = StartMode.NORMAL;
        if (startIntent != null) {
            Serializable serializable = startIntent.getSerializableExtra("mode");
            if (serializable != null && (serializable instanceof StartMode)) {
                startMode = (StartMode) serializable;
            }
        }
        // Tutorial mode fixes portrait orientation (1) and shows a caller's error message as a
        // dialog, except the existing-token text, which the sign-in step shows inline.
        if (startMode == StartMode.TUTORIAL) {
            setRequestedOrientation(1);
            this.tutorialMode = true;
            String errorMessage = startIntent.getStringExtra(EXTRA_ERROR_MESSAGE);
            if (errorMessage != null && errorMessage.length() != 0 && !errorMessage.equals(getString(com.justsystems.atokmobile.pv.service.R.string.existing_token_message))) {
                DialogFactory.create(this).setTitle("有効化").setMessage(errorMessage).setIcon(com.justsystems.atokmobile.pv.service.R.drawable.icon_atok).setPositiveButton(com.justsystems.atokmobile.pv.service.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
            }
        }
        this.insetsHelper.install(this, null);
        // An already completed activation skips straight to the done step; otherwise the wizard
        // starts at sign-in with fields filled from stored data.
        if (!this.licenseManager.isComplete()) {
            showStep(com.justsystems.atokmobile.pv.service.R.layout.lma_activate_signin_step1, true);
        } else {
            showStep(com.justsystems.atokmobile.pv.service.R.layout.lma_activate_step4, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Starts the recents-removal activity in a new task with no transition animation, and only
        // after a Back press has set the flag.
        if (this.removeFromRecents) {
            Intent intent = new Intent(this, ActivateLicenseRemoveRecentsActivity.class);
            intent.setFlags(335544320);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Handles Back (key code 4) by moving between steps instead of always closing the activity.
     */
    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        if (i == 4) {
            // Set before the switch, so every Back press ends with recents removal once the
            // activity is destroyed, including when the default handling runs.
            this.removeFromRecents = true;
            switch (this.currentLayout) {
                case com.justsystems.atokmobile.pv.service.R.layout.lma_activate_signin_step1:
                    // In tutorial mode Back from sign-in returns to the tutorial top screen with
                    // the same route extra; otherwise the default Back handling runs.
                    if (this.tutorialMode) {
                        Intent intent = new Intent(this, TutorialTopActivity.class);
                        intent.putExtra(EXTRA_ROUTE, getIntent().getStringExtra(EXTRA_ROUTE));
                        startActivity(intent);
                        finish();
                        break;
                    } else {
                        return super.onKeyDown(i, keyEvent);
                    }
                // Serial selection and serial input both go back to sign-in, restoring the saved
                // credentials.
                case com.justsystems.atokmobile.pv.service.R.layout.lma_activate_signin_step2:
                case com.justsystems.atokmobile.pv.service.R.layout.lma_activate_step1:
                    showStep(com.justsystems.atokmobile.pv.service.R.layout.lma_activate_signin_step1, false);
                    break;
                // The final cloud and registered steps ask for confirmation before finishing; "no"
                // keeps the user on the step.
                case com.justsystems.atokmobile.pv.service.R.layout.lma_activate_singin_step3:
                case com.justsystems.atokmobile.pv.service.R.layout.lma_activate_step3:
                    new DialogFactory();
                    DialogFactory.create(this).setMessage(com.justsystems.atokmobile.pv.service.R.string.tutorial_interruption_confirm).setCancelable(true).setPositiveButton(com.justsystems.atokmobile.pv.service.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i2) {
                            ActivateLicenseActivity.this.finish();
                        }
                    }).setNegativeButton(com.justsystems.atokmobile.pv.service.R.string.no, null).show();
                    break;
                // The contract confirmation step goes back to serial input, where the saved serial
                // pieces are restored.
                case com.justsystems.atokmobile.pv.service.R.layout.lma_activate_step2:
                    showStep(com.justsystems.atokmobile.pv.service.R.layout.lma_activate_step1, false);
                    break;
                default:
                    break;
            }
            // Back is consumed for every step except sign-in outside tutorial mode.
            return true;
        }
        return super.onKeyDown(i, keyEvent);
    }

    /**
     * Sends TUTORIAL_LOGIN_CONTRACTED on each resume except the one that follows the agreement
     * screen, then clears the flag so the next resume counts again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!this.eulaPending) {
            Analytics.getInstance().send(new AnalyticsEvent(Analytics.EventType.TUTORIAL_LOGIN_CONTRACTED), this);
        }
        this.eulaPending = false;
    }

    void requestContractConfirm() {
        String str = this.serialHead + this.serialTail;
        new ActivationTask(this, this.resultHandler, this.licenseManager, 1).executeParallel(new String[]{str, this.registerKey});
    }

    /**
     * Stores the chosen serial's data as the client license and marks activation complete. save
     * true keeps the signed-in user name, while false stores null and sends the serial-activation
     * event instead of the login one.
     */
    void registerLicense(boolean save) {
        // Must come before setClientSerialNo so that it still reads the previously stored serial.
        reEnableContract();
        this.licenseManager.setClientStatus(0);
        this.licenseManager.setClientSerialNo(this.serialNumber);
        String productId = this.licenseManager.getProductCode(this.serialNumber);
        this.licenseManager.setClientProductId(productId);
        // The result of findItem is used without a null check, so serialList must be set and must
        // contain serialNumber when this runs.
        SerialList.SerialItem findItem = this.serialList.findItem(this.serialNumber);
        this.licenseManager.setClientProduct(findItem.getProduct());
        this.licenseManager.setClientShortName(findItem.getShortName());
        this.licenseManager.setClientStartComplete(findItem.getStartComplete());
        this.licenseManager.setClientQueryKey(findItem.getQueryKey());
        this.licenseManager.setClientUsername(save ? this.savedUserName : null);
        // After the complete flag is set, onCreate and openTutorialAndFinish treat the activation
        // as done.
        LicenseManager.setCompleteFlag(this, true);
        this.licenseManager.cancelNotification();
        Analytics.Serial of = Analytics.Serial.of(this.serialNumber);
        Analytics analytics = Analytics.getInstance();
        Analytics.Route of2 = Analytics.Route.of(getIntent().getStringExtra("route"));
        // The license product value is parsed as a date and sent with the activation event.
        long parseDate = DateUtil.parseDate(this.licenseManager.getLicenseProduct());
        if (save) {
            analytics.sendLicense(new AnalyticsEvent(Analytics.EventType.TUTORIAL_PASSPORT_ACTIVATED_LOGIN), of, this, of2, parseDate);
        } else {
            analytics.sendLicense(new AnalyticsEvent(Analytics.EventType.TUTORIAL_PASSPORT_ACTIVATED_SERIAL), of, this, of2, parseDate);
        }
    }

    /**
     * Returns true only when both values are non-null and non-empty; otherwise it shows a "no
     * input" dialog and returns false.
     */
    boolean validateCredentials(String userName, String password) {
        if (userName == null || userName.length() == 0 || password == null || password.length() == 0) {
            DialogFactory.create(this).setTitle("Just アカウントの入力").setMessage(getString(com.justsystems.atokmobile.pv.service.R.string.tutorial_error_no_input)).setIcon(com.justsystems.atokmobile.pv.service.R.drawable.icon_atok).setPositiveButton(com.justsystems.atokmobile.pv.service.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show();
            return false;
        }
        return true;
    }

    /**
     * Accepts the input only when the head has exactly 10 characters, the tail exactly 8, and the
     * key is non-empty, then saves it as the current serial.
     */
    boolean validateSerialInput() {
        String obj = ((EditText) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_serial1)).getEditableText().toString();
        String obj2 = ((EditText) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_serial2)).getEditableText().toString();
        String obj3 = ((EditText) findViewById(com.justsystems.atokmobile.pv.service.R.id.lma_registerkey)).getEditableText().toString();
        if (obj.length() == 10 && obj2.length() == 8 && obj3.length() > 0) {
            saveSerialInput(obj, obj2, obj3);
            return true;
        }
        // The error text combines both problems when both occur; for example a 9-character head
        // with an empty key gets the bad-serial and bad-key messages together.
        StringBuilder temp = new StringBuilder();
        if (obj.length() != 10 || obj2.length() != 8) {
            temp.append(getString(com.justsystems.atokmobile.pv.service.R.string.lma_check_serial_key_bad_serial));
        }
        if (obj3.length() == 0) {
            temp.append(getString(com.justsystems.atokmobile.pv.service.R.string.lma_check_serial_key_bad_key));
        }
        DialogFactory.create(this).setTitle("シリアルナンバーの入力").setMessage(temp.toString()).setIcon(com.justsystems.atokmobile.pv.service.R.drawable.icon_atok).setPositiveButton(com.justsystems.atokmobile.pv.service.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).show();
        return false;
    }
}
