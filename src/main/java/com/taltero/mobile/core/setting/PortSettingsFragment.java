/*
 * Builds the settings transfer screen from its XML resource and wires its export and import
 * entries to the host activity's file chooser. Each click calls runSettingsTransfer, with false
 * for export or true for import.
 */
package com.taltero.mobile.core.setting;

import android.os.Bundle;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.taltero.mobile.core.fragment.BasePreferenceFragmentCompat;
import com.justsystems.atokmobile.pv.service.R;

public final class PortSettingsFragment extends BasePreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        addPreferencesFromResource(R.xml.port_settings_pref);

        // Both keys must exist in port_settings_pref as PreferenceScreen entries; otherwise the
        // cast, or the listener call on a null result, fails.
        final PreferenceScreen exportPref = (PreferenceScreen) findPreference(getResources().getString(R.string.setting_key_export_settings));
        final PreferenceScreen importPref = (PreferenceScreen) findPreference(getResources().getString(R.string.setting_key_import_settings));

        exportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                PortSettingsFragment.this.runSettingsTransfer(false);
                // Returning false leaves the click unconsumed, so any default handling declared
                // for the entry still runs.
                return false;
            }
        });

        importPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                PortSettingsFragment.this.runSettingsTransfer(true);
                return false;
            }
        });
    }

    private void runSettingsTransfer(final boolean importSettings) {
        // Requires the host activity to be a PortSettingsActivity. The import flag is passed
        // unchanged as the first argument of launchFileChooser.
        final PortSettingsActivity activity = (PortSettingsActivity) getActivity();
        activity.launchFileChooser(importSettings, false);
    }
}
