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

/**
 * Control panel settings screen. Preference clicks start purchase, license and analytics flows.
 */
public class ControlPanelFragment extends AtokSettingsFragment {

    private InputState preferenceListener;
    private final Handler handler = new Handler();
    private BillingClientManager billingManager;

    @Override
    public void N0(View view, Bundle savedInstanceState) {
        super.N0(view, savedInstanceState);

    }

    @Override
    public void O1(Bundle savedInstanceState, String rootKey) {

        super.O1(savedInstanceState, rootKey);

        // The screen may be absent from this hierarchy. When it is null, its click handler and
        // summary are not set up.
        final PreferenceScreen invalidUserDicScreen = (PreferenceScreen)d(M().getString(R.string.setting_key_passport_counter_settings));
        if(invalidUserDicScreen != null){
            invalidUserDicScreen.t0(new Preference.d_2() {
                            @Override
                            public boolean a(Preference preference) {
                                PassportCounterSettingsActivity.start(x());
                                return true;
                            }
            });

            invalidUserDicScreen.l0(PassportCounterSupport.forPreference(x()));
        }

        // Must be assigned before any click reaches the handler below, which dereferences
        // preferenceListener for every preference.
        preferenceListener = InputState.create(this);

        J1().l().registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    void showErrorDialog(String message) {
        DialogFactory.create(x())
                .setTitle(x().getString(R.string.dialog_title))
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
    public boolean i(Preference preference) {

        final String key = preference.r();
        if (preference instanceof CheckBoxPreference) {
            final boolean isOn = ((CheckBoxPreference) preference).E0();
            // Reported with a null old value and the new state as "true" or "false".
            preferenceListener.onValueChanged(key, null, Boolean.toString(isOn));
            // プリファレンスのロギング
            if (key != null &&
                    key.equals(this.S(R.string.pref_sip_adjuster)) && isOn) {
                // Logged only when the adjuster is switched on, not off.
                Analytics.getInstance().logSipAdjusterEnabled(
                        "control_panel"
                );
            }
        } else {
            preferenceListener.onPreferenceClicked(preference);
        }

        if (key != null) {
            if (key.equals(this.S(R.string.setting_key_google_play))) {
                AtokControlPanel atokSettingActivity = (AtokControlPanel)q();
                // With no activity or no purchase helper, the tap does nothing.
                if (atokSettingActivity != null && atokSettingActivity.getPurchaseHelper() != null) {
                    atokSettingActivity.getPurchaseHelper().startPurchase(handler);
                }
            } else if (key.equals(this.S(R.string.setting_key_google_play_confirm_purchase))) {
                AtokControlPanel atokSettingActivity = (AtokControlPanel)q();
                if (atokSettingActivity != null && atokSettingActivity.getPurchaseHelper() != null) {
                    // Results arrive in launchSubscriptionsPage, which picks the page to open.
                    atokSettingActivity.getPurchaseHelper().queryPurchases(this::launchSubscriptionsPage);
                } else {
                    // Without a purchase helper, the general subscriptions page opens directly.
                    B1(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")));
                }
            } else if (key.equals(this.S(R.string.setting_key_google_key_purchase))) {
                // Only this product's serial may buy here. The contract screen opens only when no
                // license is currently allowed.
                if (LicenseManager.isSpecialProductB(LicenseManager.getInstance(x()).getSerialNo(true))) {
                    if (!LicenseManager.getInstance(x()).checkLicenseAllowed(false)) {
                        Intent intent = new Intent(x(), TutorialNewContractActivity.class);
                        intent.putExtra("activated_user", true);
                        B1(intent);
                    } else {
                        showErrorDialog(this.S(R.string.google_play_exist_valid_purchase));
                        Analytics.getInstance().logError(Analytics.EventType.ERROR_MANAGE_GOOGLE_PLAY, this.S(R.string.google_play_exist_valid_purchase), null);
                    }
                } else {
                    showErrorDialog(this.S(R.string.google_play_cannot_purchase));
                    Analytics.getInstance().logError(Analytics.EventType.ERROR_MANAGE_GOOGLE_PLAY, this.S(R.string.google_play_cannot_purchase), null);
                }
            }
        } else if (preference.D().equals(this.S(R.string.setting_user_dic_util))) {
            // ユーザー辞書ユーティリティ screen_view送信
            Analytics analytics = Analytics.getInstance();
            // Sent only for a keyless preference matching setting_user_dic_util.
            AnalyticsEvent analyticsEvent = new AnalyticsEvent(Analytics.EventType.VIEW_SCREEN_USER_DIC_UTILITY);
            analytics.putParam(analyticsEvent, "screen_from", "control_panel");
            analytics.send(analyticsEvent);

        }
        // The superclass handler runs for every click, including those handled above, and its
        // result is returned.
        return super.i(preference);
    }

    private void launchSubscriptionsPage(com.android.billingclient.api.f_2 purchaseResult,
                                         List purchases) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/account/subscriptions"));
        // An empty result list keeps the general subscriptions page. Otherwise the URL from
        // getSubscriptionUrl is used.
        if (purchases.size() != 0 && (Purchase) purchases.get(0) != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BillingClientManager.getSubscriptionUrl(q())));
        }
        B1(intent);
    }


    @Override
    public void i0(Bundle savedInstanceState) {
        super.i0(savedInstanceState);
        // A new manager is created here for each creation of the fragment.
        billingManager = new BillingClientManager(x());
    }

    @Override
    public void t0() {
        super.t0();
        // The manager may still be null if creation never ran.
        if (billingManager != null) {
            billingManager.release();
        }
    }
}
