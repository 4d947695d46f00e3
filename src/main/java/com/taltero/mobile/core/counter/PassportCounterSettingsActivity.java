/*
 * Opens the passport counter's preference screen. start builds the intent, and onCreate lays out a
 * toolbar and a content frame. The nested SettingsFragment then inflates the preference XML into
 * that frame, and the androidx preference library reads and writes the values, so this code keeps
 * no state of its own.
 */
package com.taltero.mobile.core.counter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

import com.taltero.mobile.core.apptheme.ThemedPreferenceActivityAppCompat;
import com.justsystems.atokmobile.pv.service.R;

/**
 * The passport counter's settings screen (R.xml.passport_counter_pref, saved to the default
 * preferences).
 */
public final class PassportCounterSettingsActivity extends ThemedPreferenceActivityAppCompat {

    public static void start(Context context) {
        Intent intent = new Intent(context, PassportCounterSettingsActivity.class);
        // A context that is no activity has no task to start it in.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold the tool_bar and content ids used below. The toolbar is made the
        // action bar so that the title set next shows in it.
        setContentView(R.layout.activity_cloud_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        setTitle(R.string.passport_counter_settings_title);

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * Public, static and with the default constructor, so the fragment manager can create it again
     * after the activity is recreated.
     */
    public static final class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.passport_counter_pref, rootKey);
        }
    }
}
