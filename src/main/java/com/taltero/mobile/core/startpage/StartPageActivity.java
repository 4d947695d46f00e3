/*
 * Runs the app's home screen. It picks a dark or white theme from trial, token and restriction
 * state before the layout is built, and sends purchase deep links and users who are not yet
 * activated to tutorial screens. It also wires the buttons for settings, the manual, release
 * notes, license activation, theme, keyboard input mode and the user dictionary. For activated
 * users it opens a billing connection; once setup finishes, the first purchase token is checked by
 * a background task that replies through messageHandler, which may start a second license check or
 * offer to register the token. onResume redraws the license status and closes or recreates the
 * screen when the white theme no longer fits.
 */
package com.taltero.mobile.core.startpage;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;
import com.taltero.mobile.core.apptheme.ThemedNoActionBarActivity;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.dictionary.DictionaryUtility;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.NewThemeSelectionActivity;
import com.taltero.mobile.core.tutorial.TutorialActivity;
import com.taltero.mobile.core.tutorial.TutorialNewContractActivity;
import com.taltero.mobile.core.tutorial.TutorialTopActivity;
import com.justsystems.atokmobile.pv.service.R;

import config.AppBridge;
import trial.TrialPeriod;
import app.prefs.PreferenceReader;
import analytics.Analytics;
import analytics.AnalyticsEvent;
import installer.DataInstaller;
import dialog.DialogFactory;

import billing.BillingClientHolder;
import billing.BillingClientManager;
import billing.BillingConstants;
import billing.BillingListener;
import billing.BillingResults;
import billing.LicenseCheckTask;
import billing.PurchaseTokenTask;

import java.util.List;

/**
 * メイン画面。
 */
public final class StartPageActivity extends ThemedNoActionBarActivity implements BillingListener {

    /**
     * Billing connection. It is created in onCreate for activated users or lazily in
     * refreshPurchases, and closed in onDestroy.
     */
    private BillingClientManager purchaseChecker;
    private androidx.appcompat.app.AlertDialog dialog;
    private androidx.appcompat.app.AlertDialog themeDialog;
    private TextView releaseNoteView;
    /**
     * Set when the white theme was chosen, either in applyStartPageTheme or in onCreate. onResume
     * reads it to close or recreate the screen once trial or token state changes.
     */
    boolean whiteThemeApplied = false;

    /**
     * Dispatches billing task replies by message.what: 0 carries a SubscriptionStatus, 1 a
     * PurchaseResult, and anything else is dropped. arg1 is the response code, which both handlers
     * accept only when it is 0.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            int response = message.arg1;
            int type = message.what;
            switch (type) {
                case 0:
                    BillingResults.SubscriptionStatus revalidatedSubs = (BillingResults.SubscriptionStatus) message.obj;
                    handleLicenseResult(response, revalidatedSubs);
                    break;

                case 1:
                    BillingResults.PurchaseResult purchaseResult = (BillingResults.PurchaseResult) message.obj;
                    handleActivatedResult(response, purchaseResult);
                    break;

                default:
                    break;
            }
        }
    };

    private void setupSettingsButton() {
        final Button button = (Button) findViewById(R.id.openSettings);

        if (!CompatUtils.isDebugLogEnabled()) {
            button.setText(getString(R.string.atok_settings));
            Drawable d = getResources().getDrawable(R.drawable.settings_icon);
            // The icon is sized from the label's text size. For example, text size 40 gives
            // editTextSize 60 and x 30, so the drawable spans 30 to 90 across and 0 to 60 down.
            int editTextSize = (int) (button.getTextSize() * 1.5f );
            int x = (int)(editTextSize / 2);
            d.setBounds(x, 0, editTextSize+x, editTextSize);
            button.setCompoundDrawables(d, null, null, null);
            button.setCompoundDrawablePadding(-editTextSize);

        }

        // The click listener is attached whether or not debug logging changed the label and icon
        // above.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartPageActivity.this, AppBridge.controlPanelClass));
            }
        });
    }

    private void cancelNotificationFromIntent() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // getInt returns 0 when the key is absent, so 0 means no notification to cancel.
            // newIntent only stores nonzero ids.
            int id = getIntent().getExtras().getInt("notificationIdKey");
            if (id != 0) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(id);
            }
        }
    }

     /**
      * Opens the new-plan URL from resources in an external viewer, in a new task.
      */
     private void openNewPlanPage(final View view){
       String url = getResources().getString(R.string.new_plan_for_googlestore_url);
       Uri uri = Uri.parse(url);
       Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, uri);
       openLinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
       startActivity(openLinkIntent);

    }
    
    /**
     * Only the first purchase is checked, and an empty list does nothing. The task gets
     * messageHandler and the code 0, the value the handler's case 0 reads as a SubscriptionStatus.
     */
    private void verifyPurchase(final List purchases) {
        if (purchases.size() != 0) {
        Purchase revalidatePurchase = (Purchase) purchases.get(0);
        if (revalidatePurchase != null) {
                final BillingClientHolder billingClient = BillingClientHolder.getInstance();
                final PurchaseTokenTask pt = new PurchaseTokenTask(StartPageActivity.this, messageHandler, billingClient, 0);
                pt.execute(BillingConstants.getProductId(), revalidatePurchase.getPurchaseToken());
            }
        }
    }

    /**
     * Queues the verification on messageHandler, so verifyPurchase and the task it creates run on
     * the thread that owns the handler.
     */
    private void postPurchaseCheck(final BillingResult verificationResult, final List purchases) {
        messageHandler.post(() -> {
            verifyPurchase(purchases);
        });
    }


    /**
     * Second stage of the check. A successful result whose license is not yet allowed offers to
     * register the purchase token.
     */
    private void handleActivatedResult(final int result, final BillingResults.PurchaseResult subsResult){
        if (result == 0){
            if (!LicenseManager.getInstance(getApplicationContext()).checkLicenseAllowed(false)){
                showActivationDialog(subsResult.getPurchaseToken());
            }
        }
    }

    /**
     * Example trace: a pending or expired subscription does nothing. A trial that is not yet
     * allowed shows the activation dialog. A paid, active one starts a LicenseCheckTask with code
     * 1, whose reply reaches handleActivatedResult.
     */
    private void handleLicenseResult(final int result, final BillingResults.SubscriptionStatus subsResult) {
        if (result == 0) {
            if (!subsResult.isPending() && !subsResult.isExpired()) {
                if (subsResult.isTrial()) {
                    if (!LicenseManager.getInstance(getApplicationContext()).checkLicenseAllowed(false)) {
                        showActivationDialog(subsResult.getPurchaseToken());
                    }
                } else {
                    final BillingClientHolder billingClient = BillingClientHolder.getInstance();
                    final LicenseCheckTask licCheckTask = new LicenseCheckTask(StartPageActivity.this, messageHandler, billingClient, 1, false);
                    licCheckTask.execute(BillingConstants.getProductId(), subsResult.getPurchaseToken());
                }
            }
        }
    }


    /**
     * Green-state and red-state backgrounds with matching left icons.
     */
    private void styleLicenseButton(final Button button, boolean isOK){
        if (isOK){
            button.setBackgroundResource(R.drawable.home_normal_button);
            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home_ic_validty, 0, 0, 0);
        }else{
            button.setBackgroundResource(R.drawable.home_red_button);
            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home_ic_invalid, 0, 0, 0);
        }
        // Padding is set after the background, because a new background drawable can replace the
        // view's padding.
        button.setPadding(getResources().getDimensionPixelSize(R.dimen.license_info_button_padding_left),
                0,
                0,
                getResources().getDimensionPixelSize(R.dimen.license_info_button_padding_bottom));
    }

    /**
     * The dark StartPage style wins if any of cutoff, token, trial or restriction applies. The
     * white style is used only when none does, for example with no token, no trial, before the
     * cutoff and unrestricted.
     */
    private void applyStartPageTheme(){
        boolean hasLicenseToken = hasLicenseToken();
        boolean notRestricted = CompatUtils.isNotRestricted();
        int theme;
        if (TrialPeriod.isPastCutoff() || hasLicenseToken || TrialPeriod.isUsingTrial(this) || !notRestricted) {
            theme = R.style.StartPage;
        }else {
            theme = R.style.StartPage_White;
            whiteThemeApplied = true;
        }
        setTheme(theme);
    }

    /**
     * Yes opens TutorialActivity with the token and an activated flag. No just dismisses the
     * dialog.
     */
    private void showActivationDialog(final String token) {
        DialogFactory.builder(this).setTitle(getString(R.string.dialog_title)).setMessage(
                getString(R.string.enable_guide_find_valid_token)).setPositiveButton(
                getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(StartPageActivity.this, TutorialActivity.class);
                        intent.putExtra("activated_user", true);
                        intent.putExtra("purchase_token", token);
                        startActivity(intent);
                    }
                }).setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                }
        ).show();
    }

    /**
     * Compares the URI host, held in a variable named scheme, with "purchase". A matching link
     * opens TutorialNewContractActivity and returns true. A null URI or host, or any other host,
     * returns false.
     */
    private boolean handleDeepLink(final Uri data) {
        if (data != null) {
            final String scheme = data.getHost();
            if (scheme != null) {
                if (scheme.equals("purchase")) {
                    final Intent intent = new Intent(this, TutorialNewContractActivity.class);
                    intent.putExtra("activated_user", true);
                    intent.putExtra("route", "deeplink");
                    startActivity(intent);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * With a checker that exists: if hasTokenCheck is set and the client is not ready, it
     * reconnects; otherwise it queries purchases and verifies them. Without a checker it creates
     * one and connects, and the query then follows from onBillingSetupFinished.
     */
    private void refreshPurchases(boolean hasTokenCheck) {
        if (purchaseChecker != null) {
            if (hasTokenCheck && !purchaseChecker.isReady()) {
                purchaseChecker.startConnection(messageHandler);
            } else {
                purchaseChecker.queryPurchases((responeCode, purchases) -> {
                    postPurchaseCheck(responeCode, purchases);
                });
            }
        } else {
            purchaseChecker = new BillingClientManager(getApplicationContext(), this);
            purchaseChecker.startConnection(messageHandler);
        }
    }

    /**
     * Only whether a license token exists matters here, not its contents.
     */
    private boolean hasLicenseToken() {
        return LicenseManager.getInstance(this).getLicenseToken() != null;
    }


	@Override
    protected void onCreate(Bundle savedInstanceState) {

        // setTheme has to run before super.onCreate and setContentView, or the chosen style would
        // not reach the window and inflated views.
        applyStartPageTheme();

        super.onCreate(savedInstanceState);
        cancelNotificationFromIntent();

        final Uri data = getIntent().getData();

        boolean launched = this.handleDeepLink(data);

        // A handled deep link closes this screen before any layout or billing work.
        if (launched) {
            finish();
            return;
        }
        
        setContentView(R.layout.start_page);


        //ライセンス情報を表示
        updateLicenseInfo();

        //ライセンス有効化ガイド画面へ遷移するボタン
        setupEnableGuideButton();

        //setup settings button
        setupSettingsButton();

        //オンラインマニュアル
        setupManualButton();
        setupReleaseNoteButton();

        //ライセンス再登録ボタン
        setupLicenseActivation();

        // The theme, keyboard and dictionary buttons get listeners only when debug logging is off,
        // the same flag that restyles the settings button.
        if (!CompatUtils.isDebugLogEnabled()) {
            //テーマ設定ボタン
            setupThemeButton();

            //キーボードボタン
            setupInputModeButton();

            //単語登録ユーティリティー
            setupDictionaryButton();
        }

        final SharedPreferences sp = getSharedPreferences(getString(R.string.prefname_eternal), MODE_PRIVATE);
        // Defaults to true, so a missing preference counts as setup finished.
        final boolean finishPassportSetting = sp.getBoolean(getString(R.string.pref_finish_mypassport_setting_in_tutoirlal), true);

        //初回Activationの判定
        LicenseManager m = LicenseManager.getInstance(getApplicationContext());
        // Only activated users who finished setup stay on this screen; everyone else is sent to
        // the tutorial.
        if (m.isActivated() && finishPassportSetting) {
            // Flags the white theme when no cutoff, token or trial applies, so onResume can react
            // once one of them changes.
            if (!TrialPeriod.isPastCutoff() && !hasLicenseToken() && !TrialPeriod.isUsingTrial(this)) {
                whiteThemeApplied = true;
            }

            // At most one guidance dialog: the passport counter guidance is tried only when sync
            // guidance is not shown.
            boolean shoudShowSyncApGuidance = SyncApGuidanceDialog.shouldShowGuidance(getApplicationContext());
            if (!shoudShowSyncApGuidance) {
                PassportCounterGuidanceDialog.shouldShowGuidance(getApplicationContext(), null);
            }

            // The purchase query is not made here. It follows when the billing listener reports
            // setup finished.
            purchaseChecker = new BillingClientManager(getApplicationContext(), this);
            purchaseChecker.startConnection(messageHandler);
            if (!DataInstaller.isInstalled(getApplicationContext())) {
                DataInstaller.install(getApplicationContext());
            }
        } else {
            //初回Activationが完了していなければTutorial画面へ
            Intent intent = new Intent(this, TutorialTopActivity.class);
            // The incoming route extra is passed on to the tutorial.
            intent.putExtra("route", getIntent().getStringExtra("route"));
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // Closes the billing connection whichever path created it.
        if (purchaseChecker != null) {
            purchaseChecker.endConnection();
        }
    }

    /**
     * Builds a launch intent that clears the existing task. The id is attached only when nonzero,
     * matching cancelNotificationFromIntent.
     */
    public static Intent newIntent(Context from, int notificationId) {
        if (from == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        Intent i = new Intent(from, StartPageActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (notificationId != 0) {
            i.putExtra("notificationIdKey", notificationId);
        }
        return i;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike onCreate, the screen stays open after a handled deep link. Purchases are
        // refreshed, reconnecting first if the billing client is not ready.
        this.handleDeepLink(intent.getData());
        this.refreshPurchases(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Status and notice are refreshed on every resume, since activation or purchase screens
        // opened from here may change them.
        updateLicenseInfo();
        setupEndServiceNotice();
        boolean hasLicenseToken = hasLicenseToken();
        boolean isUsingTrial = TrialPeriod.isUsingTrial(this);
        // Example: a white-themed screen whose user has since started a trial is closed. If a
        // token has appeared instead, the screen is recreated so applyStartPageTheme picks the
        // dark style.
        if (this.whiteThemeApplied) {
            if (isUsingTrial) {
                finish();
            } else if (hasLicenseToken) {
                this.recreate();
            }    
        }
    }

    @Override
    public void onBillingSetupFinished() {
        // A checker always exists by this point, so this queries purchases rather than
        // reconnecting.
        refreshPurchases(false);
    }

    private void setupEndServiceNotice() {
        LicenseManager m = LicenseManager.getInstance(getApplicationContext());
        String lcode = m.getLicenseCode();
        // The notice and the link to the new plan are shown only for end-service license codes;
        // other codes leave the layout as it is.
        if (LicenseManager.isEndServiceLicenseCode(lcode)) {
            TextView noticeTextView = (TextView) findViewById(R.id.endServiceText);
            noticeTextView.setText(R.string.important_notice_end_service_for_google_basic);

            TextView noticeLinkTextView = (TextView) findViewById(R.id.openNewPlanDetailsLink);
            noticeLinkTextView.setVisibility(View.VISIBLE);
            noticeLinkTextView.setOnClickListener((view) -> {
                openNewPlanPage(view);
            });
        }
    }

    private void updateLicenseInfo() {

        // ライセンス登録情報を表示
        final Button licenseInfoText = (Button) findViewById(R.id.open_license_info);
        // The label is HTML with the status wrapped in bold, rendered by HtmlCompat.fromHtml in
        // legacy mode (flag 0).
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.license_state) + "<b>");
        LicenseManager m = LicenseManager.getInstance(getApplicationContext());

        // A serial counts as listed when LicenseManager does not report it as another product.
        boolean isListedSerialNo = !LicenseManager.isOtherProduct(m.getSerialNo(true));
        long licValidity = m.getLicenseValidity();
        long current = System.currentTimeMillis();

        // Branch map: the first case shows a fixed valid label with the normal button. Otherwise
        // licValidity 1 is broken down by client and license state, and any other validity gives a
        // red button.
        if (isListedSerialNo && m.getClientStatus() == 0 && m.isPassportValidAt(current, true) != m.isLicenseValid(false)) {
            sb.append("有効");
            styleLicenseButton(licenseInfoText, true);
        } else if (licValidity == 1L){
            if (m.getClientStatus() == -1){
                sb.append(getString(R.string.lma_status_disabled));
                styleLicenseButton(licenseInfoText, false);
            }else{
                // State 0 shows disabled, state 2 shows the yearly-canceled text for listed
                // serials, and any other state shows the manager's status text with a normal
                // button.
                long licState = m.getLicenseState();
                if (licState == 0L){
                    sb.append(getString(R.string.lma_status_disabled));
                    styleLicenseButton(licenseInfoText, false);
                } else if (licState == 2L) {
                    if (isListedSerialNo) {
                        sb.append(getString(R.string.lma_status_yearly_canceled));
                    } else {
                        sb.append(m.getStatusText());
                    }
                    styleLicenseButton(licenseInfoText, false);
                } else {
                    sb.append(m.getStatusText());
                    String cancellationDate = m.getCancellationDate();
                    // The cancellation marker is appended only for unlisted serials that have a
                    // non-empty cancellation date.
                    if (!isListedSerialNo && cancellationDate != null && cancellationDate.length() > 0) {
                        sb.append("(解約)");
                    }
                    styleLicenseButton(licenseInfoText, true);
                }
            }
        } else {
            // Validity 2 on a listed serial shows the yearly-canceled text; everything else shows
            // the manager's status text.
            if (isListedSerialNo && licValidity == 2L) {
                sb.append(getString(R.string.lma_status_yearly_canceled));
            } else {
                sb.append(m.getStatusText());

            }
            styleLicenseButton(licenseInfoText, false);
        }

        sb.append( "</b>");
        licenseInfoText.setText(HtmlCompat.fromHtml(sb.toString(), 0));
        // Tapping the status opens the same enable guide as the guide button.
        licenseInfoText.setOnClickListener(new EnableGuideClickListener());
    }

    /**
     * Shared by the guide button and the license status button; the launching intent's route is
     * forwarded.
     */
    private class EnableGuideClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(StartPageActivity.this, EnableGuideActivity.class);
            intent.putExtra("route", getIntent().getStringExtra("route"));
            startActivity(intent);
        }
    }

    private void setupEnableGuideButton() {
        final Button guideButton = (Button) findViewById(R.id.openEnableGuide);
        guideButton.setOnClickListener(new EnableGuideClickListener());
    }

    /**
     * 設定マニュアルボタン
     */
    private void setupManualButton() {
        // Opens the online manual in an external viewer and records a manual-view analytics event.
        final Button button = (Button) findViewById(R.id.showManual);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/jp/links/atok/android/01fset.html"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                StartPageActivity.this.startActivity(intent);
                final Analytics a = Analytics.getInstance();
                a.send(new AnalyticsEvent(Analytics.EventType.SHOW_ONLINE_MANUAL));
            }
        });
    }

    private void setupReleaseNoteButton() {
        this.releaseNoteView = (TextView) findViewById(R.id.showReleasenote);
        this.releaseNoteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new dialog, shown under a fixed fragment tag.
                final ReleaseNoteDialog releaseNoteDialog = ReleaseNoteDialog.createDefault();
                releaseNoteDialog.show(StartPageActivity.this.getSupportFragmentManager(), "ReleasenoteDialogFragment");
            }
        });
    }

    /**
     * ライセンス再登録
     */
    private void setupLicenseActivation() {
        final Button button = (Button) findViewById(R.id.openLicenseActivation);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Activation is delegated to LicenseManager, with this activity as the starting
                // context.
                LicenseManager.startActivateLicense(StartPageActivity.this);
            }
        });
    }

    /**
     * キーボードボタン
     */
    private void setupInputModeButton() {
        final Button button = (Button) findViewById(R.id.changeInputMode);
        button.setOnClickListener(new View.OnClickListener() {
            // 本クラスのonClick()は１回のみ初期化する
            final Resources resources = getResources();
            // Loaded once per listener instance. The stored setting is the index into this array.
            final String inputModes[] = resources.getStringArray(R.array.setting_kbd_input);

            @Override
            public void onClick(View v) {
                final PreferenceReader pr = new PreferenceReader(StartPageActivity.this);
                // The stored string is parsed as an int with default 1, and -1 is also mapped to
                // 1. So a user on mode 1 who taps index 0 has "0" written below.
                int initialValue = pr.getParsedInt(R.string.pref_kbd_tenkey_input, 1);
                if (initialValue == -1) {
                    initialValue = 1;
                }
                final int current = initialValue;
                themeDialog = DialogFactory.builder(StartPageActivity.this)
                        .setTitle(R.string.setting_kbd_tenkey_input)
                        .setSingleChoiceItems(inputModes, initialValue, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // 選択結果が変更されていれば、設定値を変更してIMEを立上げ直す
                                if (which != current) {
                                    // commit writes synchronously, so the new value is stored
                                    // before refreshInputView runs.
                                    final SharedPreferences sp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(StartPageActivity.this);
                                    final SharedPreferences.Editor ed = sp.edit();
                                    ed.putString(getResources().getString(R.string.pref_kbd_tenkey_input), Integer.toString(which));
                                    ed.commit();

                                    // The keyboard is redrawn only if the input method service
                                    // currently has an instance.
                                    final BaseAtokInputMethodService ime = BaseAtokInputMethodService.getInstance();
                                    if (ime != null) {
                                        ime.refreshInputView();
                                    }

                                    final Analytics a = Analytics.getInstance();
                                    final AnalyticsEvent event = new AnalyticsEvent(Analytics.EventType.CHANGE_SETTING_INPUT_TYPE);
                                    a.putParam(event, "screen_from", "home"); //$NON-NLS-1$
                                    a.putParam(event, "select_input_style", inputModes[which]); //$NON-NLS-1$
                                    a.send(event);
                                }
                                // Any tap closes the dialog, including a tap on the mode already
                                // selected.
                                themeDialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                themeDialog.show();
            }
        });
    }

    /**
     * テーマ設定ボタン
     */
    private void setupThemeButton() {
        final Button button = (Button) findViewById(R.id.changeTheme);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(StartPageActivity.this, NewThemeSelectionActivity.class);
                // Tells the theme screen that it was opened from home.
                i.putExtra("screen_from", "home");
                StartPageActivity.this.startActivity(i);
            }
        });
    }

    /**
     * 単語登録ユーティリティー
     */
    private void setupDictionaryButton() {
        final Button button = (Button) findViewById(R.id.changeDictionary);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the dictionary utility and logs a screen-view event with home as the
                // source.
                final Intent intent = new Intent(StartPageActivity.this, DictionaryUtility.class);
                StartPageActivity.this.startActivity(intent);

                final Analytics a = Analytics.getInstance();
                final AnalyticsEvent event = new AnalyticsEvent(Analytics.EventType.VIEW_SCREEN_USER_DIC_UTILITY);
                a.putParam(event, "screen_from", "home"); //$NON-NLS-1$
                a.send(event);
            }
        });
    }
}
