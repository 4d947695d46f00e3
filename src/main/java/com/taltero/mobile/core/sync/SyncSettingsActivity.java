/*
 * Hosts the sync settings screen. It inflates the activity layout, installs the toolbar as the
 * action bar and places the fragment from AppBridge.createSyncFragment() into the content
 * container under the tag "SyncFragment".
 */
package com.taltero.mobile.core.sync;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taltero.mobile.core.apptheme.ThemedPreferenceActivityAppCompat;
import com.justsystems.atokmobile.pv.service.R;

import config.AppBridge;

public final class SyncSettingsActivity extends ThemedPreferenceActivityAppCompat {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_settings);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // On recreation the fragment manager restores the existing fragment itself, so adding it
        // again would stack a duplicate. The tag lookup reuses a fragment that is already present.
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager()
                    .findFragmentByTag("SyncFragment");

            if (fragment == null) {
                fragment = AppBridge.createSyncFragment();
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content, fragment, "SyncFragment");
            transaction.commit();
        }
    }
}
