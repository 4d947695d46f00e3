/*
 * Preference screen for the control panel that routes clicks to settings screens, purchase flows
 * and analytics. onCreatePreferences wires the passport counter entry and registers an InputState
 * as a shared-preference listener. onPreferenceTreeClick reports each click to that same listener
 * before dispatching by key, so it relies on onCreatePreferences having run. Purchase-related keys
 * go through the hosting AtokControlPanel's purchase helper when there is one. A
 * BillingClientManager is created in onActivityCreated, and its connection is ended in onDestroy.
 */
package com.taltero.mobile.core.service;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.android.billingclient.api.Purchase;
import com.taltero.mobile.core.counter.PassportCounterSettingsActivity;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.tutorial.TutorialNewContractActivity;
import com.justsystems.atokmobile.pv.service.AtokControlPanel;
import com.justsystems.atokmobile.pv.service.R;

import java.util.List;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.InputState;
import billing.BillingClientManager;
import dialog.DialogFactory;
import passport.PassportCounterSupport;

public class ControlPanelFragment extends AtokSettingsFragment {

    private InputState preferenceListener;
    private final Handler handler = new Handler();
    private BillingClientManager billingManager;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        super.onCreatePreferences(savedInstanceState, rootKey);

        // The entry opens PassportCounterSettingsActivity on click and is enabled only when
        // PassportCounterSupport.forPreference allows it; if the key is absent from the screen,
        // nothing is wired.
        final PreferenceScreen invalidUserDicScreen = (PreferenceScreen)findPreference(getResources().getString(R.string.setting_key_passport_counter_settings));
        if(invalidUserDicScreen != null){
            invalidUserDicScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                PassportCounterSettingsActivity.start(getContext());
                                return true;
                            }
            });

            invalidUserDicScreen.setEnabled(PassportCounterSupport.forPreference(getContext()));
        }

        // The same instance receives both shared-preference changes and the explicit click reports
        // sent from onPreferenceTreeClick.
        preferenceListener = InputState.create(this);

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Shows a one-button dialog with the common title; the OK button only dismisses it.
     */
    void showErrorDialog(String message) {
        DialogFactory.create(getContext())
                .setTitle(getContext().getString(R.string.dialog_title))
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
    }


    /**
     * ボタン押下のリスナー
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        final String key = preference.getKey();
        // Checkbox clicks are reported as a value change with a null old value and the new state
        // as "true" or "false"; other preferences are reported as plain clicks.
        if (preference instanceof CheckBoxPreference) {
            final boolean isOn = ((CheckBoxPreference) preference).isChecked();
            preferenceListener.onValueChanged(key, null, Boolean.toString(isOn));
            // プリファレンスのロギング
            if (key != null &&
                    key.equals(this.getString(R.string.pref_sip_adjuster)) && isOn) {
                // Only switching the SIP adjuster on is logged, with control_panel as the source;
                // switching it off logs nothing.
                Analytics.getInstance().logSipAdjusterEnabled(
                        "control_panel"
                );
            }
        } else {
            preferenceListener.onPreferenceClicked(preference);
        }

        if (key != null) {
            if (key.equals(this.getString(R.string.setting_key_google_play))) {
                AtokControlPanel atokSettingActivity = (AtokControlPanel)getActivity();
                // Without a host activity or purchase helper, the purchase click is ignored.
                if (atokSettingActivity != null && atokSettingActivity.getPurchaseHelper() != null) {
                    atokSettingActivity.getPurchaseHelper().startPurchase(handler);
                }
            } else if (key.equals(this.getString(R.string.setting_key_google_play_confirm_purchase))) {
                AtokControlPanel atokSettingActivity = (AtokControlPanel)getActivity();
                if (atokSettingActivity != null && atokSettingActivity.getPurchaseHelper() != null) {
                    // The helper queries purchases and passes the result to
                    // launchSubscriptionsPage; with no helper, the general subscriptions page
                    // opens directly.
                    atokSettingActivity.getPurchaseHelper().queryPurchases(this::launchSubscriptionsPage);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")));
                }
            } else if (key.equals(this.getString(R.string.setting_key_google_key_purchase))) {
                // Three outcomes. A serial accepted by isSpecialProductB without an allowed
                // license opens the new-contract tutorial flagged activated_user. One with an
                // allowed license gets the existing-purchase error. Any other serial gets the
                // cannot-purchase error. Both errors are also logged.
                if (LicenseManager.isSpecialProductB(LicenseManager.getInstance(getContext()).getSerialNo(true))) {
                    if (!LicenseManager.getInstance(getContext()).checkLicenseAllowed(false)) {
                        Intent intent = new Intent(getContext(), TutorialNewContractActivity.class);
                        intent.putExtra("activated_user", true);
                        startActivity(intent);
                    } else {
                        showErrorDialog(this.getString(R.string.google_play_exist_valid_purchase));
                        Analytics.getInstance().logError(Analytics.EventType.ERROR_MANAGE_GOOGLE_PLAY, this.getString(R.string.google_play_exist_valid_purchase), null);
                    }
                } else {
                    showErrorDialog(this.getString(R.string.google_play_cannot_purchase));
                    Analytics.getInstance().logError(Analytics.EventType.ERROR_MANAGE_GOOGLE_PLAY, this.getString(R.string.google_play_cannot_purchase), null);
                }
            }
        } else if (preference.getTitle().equals(this.getString(R.string.setting_user_dic_util))) {
            // ユーザー辞書ユーティリティ screen_view送信
            Analytics analytics = Analytics.getInstance();
            // Preferences without a key are matched by title; only the user dictionary utility
            // entry sends a screen_view event with control_panel as its source.
            AnalyticsEvent analyticsEvent = new AnalyticsEvent(Analytics.EventType.VIEW_SCREEN_USER_DIC_UTILITY);
            analytics.putParam(analyticsEvent, "screen_from", "control_panel");
            analytics.send(analyticsEvent);

        }
        // The base class still handles every click after the dispatch above.
        return super.onPreferenceTreeClick(preference);
    }

    private void launchSubscriptionsPage(com.android.billingclient.api.BillingResult purchaseResult,
                                         List purchases) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/account/subscriptions"));
        // When the list's first entry is non-null, the page comes from
        // BillingClientManager.getSubscriptionUrl; an empty list keeps the general subscriptions
        // page.
        if (purchases.size() != 0 && (Purchase) purchases.get(0) != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BillingClientManager.getSubscriptionUrl(getActivity())));
        }
        startActivity(intent);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        billingManager = new BillingClientManager(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers destruction before onActivityCreated has created the manager.
        if (billingManager != null) {
            billingManager.endConnection();
        }
    }
}
