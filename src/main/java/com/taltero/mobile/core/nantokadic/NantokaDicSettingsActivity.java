/*
 * Settings screen for the prefix dictionary: a toolbar switch turns it on or off, and the trigger
 * and five prefix rows are enabled only when the cloud preferences report it available and it is
 * switched on. onCreate binds AtokCloudDicService, and switch changes do nothing until the
 * connection arrives. Once connected, a GenreSession is created and must hold a genre token;
 * without one the screen shows a busy message and closes. The token is released in onPause and
 * acquired again in onResume.
 */
package com.taltero.mobile.core.nantokadic;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.cloud.AbstractCloudServiceSignInActivity;
import com.taltero.mobile.core.cloud.CloudPreferences;
import com.taltero.mobile.core.clouddic.AtokCloudDicService;
import com.justsystems.atokmobile.pv.service.R;

import genre.GenreSession;

public final class NantokaDicSettingsActivity extends AbstractCloudServiceSignInActivity implements CompoundButton.OnCheckedChangeListener{
    private SwitchCompat enableSwitch;

    private AtokCloudDicService cloudDicService;

    private GenreSession genreSession;

    /**
     * On connection the session is built and a token requested at once; a null token means another
     * holder has the genre.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cloudDicService = ((AtokCloudDicService.LocalBinder) service).getService();
            genreSession = new GenreSession(NantokaDicSettingsActivity.this, cloudDicService);
            genreSession.token = cloudDicService.acquireGenre(genreSession.genreId);
            if (genreSession.token != null) {
                onServiceReady();
            } else {
                showMessage(getString(R.string.clouddic_message_error_genre_busy));
                closeActivity();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cloudDicService = null;
        }

    };

    @Override
    protected int getTitleResId() {
        return R.string.nantokadic_title;
    }

    @Override
    protected Dialog createDialog() {
        return null;
    }

    /**
     * The switch mirrors the stored flag, while the rows additionally need
     * isNantokadicAvailable(), so a switched-on dictionary that is not available keeps its rows
     * disabled.
     */
    @Override
    public void updatePreferenceStates() {
        final NantokaDicPrefs prefs = NantokaDicPrefs.from(this);
        if (enableSwitch != null) {
            enableSwitch.setChecked(prefs.isEnabled());
        }
        final boolean enabled = CloudPreferences.getInstance(this).isNantokadicAvailable() && prefs.isEnabled();
        findPreference(getString(R.string.pref_nantokadic_trigger)).setEnabled(enabled);
        findPreference(getString(R.string.pref_nantokadic_prefix1)).setEnabled(enabled);
        findPreference(getString(R.string.pref_nantokadic_prefix2)).setEnabled(enabled);
        findPreference(getString(R.string.pref_nantokadic_prefix3)).setEnabled(enabled);
        findPreference(getString(R.string.pref_nantokadic_prefix4)).setEnabled(enabled);
        findPreference(getString(R.string.pref_nantokadic_prefix5)).setEnabled(enabled);
    }

    /**
     * Before the service connects, genreSession is still null, so the change is ignored rather
     * than sent to it.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (cloudDicService == null) {
            return;
        }
        if (isChecked) {
            genreSession.enable();
        } else {
            genreSession.disable();
        }
        updatePreferenceStates();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_service_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // The switch is set from the stored flag before the listener is attached, so this initial
        // value does not reach onCheckedChanged.
        enableSwitch = (SwitchCompat) findViewById(R.id.enableSwitch);
        if (enableSwitch != null) {
            enableSwitch.setChecked(NantokaDicPrefs.from(this).isEnabled());
            enableSwitch.setOnCheckedChangeListener(this);
            enableSwitch.setVisibility(View.VISIBLE);
        }
        addPreferencesFromResource(R.xml.nantokadic_pref);
        bindService(new Intent(this, AtokCloudDicService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(serviceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a session that released its token in onPause asks again here; the first resume,
        // before the connection, is left to onServiceConnected.
        if (cloudDicService != null && genreSession != null && genreSession.token == null) {
            genreSession.token = cloudDicService.acquireGenre(genreSession.genreId);
            if (genreSession.token == null) {
                showMessage(getString(R.string.clouddic_message_error_genre_busy));
                closeActivity();
            }
        }
        // The prefix rows read their stored values when bound, so they are bound again here after
        // an edit.
        getListView().invalidateViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cloudDicService != null) {
            // Gives back the genre token taken in onServiceConnected or onResume so another holder
            // can acquire it.
            cloudDicService.releaseGenre();
            if (genreSession != null) {
                genreSession.token = null;
            }
        }
    }
}
