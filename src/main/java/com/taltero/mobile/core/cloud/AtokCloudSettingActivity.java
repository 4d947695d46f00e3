/*
 * Shows the cloud service's on/off switch above the preferences from cloud_pref and keeps both in
 * step with CloudPreferences. onCreate wires the switch and the account preference to this
 * activity. updatePreferenceStates, an override of the base class, reads the stored account and
 * redraws both; it also runs after each switch change. Turning the switch on while no account is
 * signed in stores nothing and hands over to startSignIn, so this activity writes the flag as on
 * only for a signed-in account.
 */
package com.taltero.mobile.core.cloud;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.justsystems.atokmobile.pv.service.R;

/**
 * Cloud service settings: the on/off switch and the account. Switching on, or tapping the account,
 * without a signed-in account opens the sign-in.
 */
public final class AtokCloudSettingActivity extends AbstractCloudServiceSignInActivity
        implements CompoundButton.OnCheckedChangeListener, Preference.OnPreferenceClickListener {
    private SwitchCompat enableSwitch;

    @Override
    protected int getTitleResId() {
        return R.string.atok_cloud_service;
    }

    @Override
    protected Dialog createDialog() {
        return null;
    }

    @Override
    public void updatePreferenceStates() {
        // enableSwitch is set in onCreate, so this must not run before it.
        final CloudPreferences prefs = CloudPreferences.open(this);
        // The listener is taken off while the state is set; otherwise setChecked would call
        // onCheckedChanged back and write the flag again.
        enableSwitch.setOnCheckedChangeListener(null);
        // Shown on only when the flag is set and an account is signed in; a stored flag of true
        // with a cleared session token shows off.
        enableSwitch.setChecked(prefs.isCloudEnabled() && prefs.isSignedIn());
        enableSwitch.setOnCheckedChangeListener(this);
        findPreference(getString(R.string.pref_cloud_account)).setSummary(prefs.isSignedIn()
                ? prefs.getUserName() : getString(R.string.cloud_account_signed_out));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switching on without an account leaves the stored flag as it was, and the switch stays
        // checked until updatePreferenceStates next runs.
        if (isChecked && !CloudPreferences.open(this).isSignedIn()) {
            startSignIn();
            return;
        }
        // Switching off is always stored, even with no account.
        CloudPreferences.open(this).edit().setCloudEnabled(isChecked).commit();
        updatePreferenceStates();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Any tap on the account opens the sign-in, signed in or not, and the click counts as
        // handled.
        startSignIn();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_service_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        enableSwitch = (SwitchCompat) findViewById(R.id.enableSwitch);
        enableSwitch.setText(R.string.atok_cloud_service);
        enableSwitch.setVisibility(View.VISIBLE);
        // The account preference exists only once this resource is added, so the findPreference
        // below must come after it.
        addPreferencesFromResource(R.xml.cloud_pref);
        findPreference(getString(R.string.pref_cloud_account)).setOnPreferenceClickListener(this);
    }
}
