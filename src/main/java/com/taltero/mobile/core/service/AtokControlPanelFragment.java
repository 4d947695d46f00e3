/*
 * Adds a passport counter entry to the shared settings screens. After the base class inflates the
 * current screen, the entry, if that screen has it, opens PassportCounterSettingsActivity when
 * tapped and is enabled only when PassportCounterSupport.forPreference allows it.
 */
package com.taltero.mobile.core.service;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import com.taltero.mobile.core.counter.PassportCounterSettingsActivity;
import com.justsystems.atokmobile.pv.service.R;

import passport.PassportCounterSupport;

public class AtokControlPanelFragment extends BaseAtokControlPanelFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        PreferenceScreen prefScreen = (PreferenceScreen) findPreference(getResources().getString(R.string.setting_key_passport_counter_settings));
        // The lookup is null on any screen without this entry, because findPreference only
        // searches the hierarchy inflated for the current root key.
        if (prefScreen != null) {
            prefScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    PassportCounterSettingsActivity.start(getContext());
                    // Returning true marks the click as consumed.
                    return true;
                }
            });
            prefScreen.setEnabled(PassportCounterSupport.forPreference(getContext()));
        }
    }

}
