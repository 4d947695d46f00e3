/*
 * A settings activity that shows ControlPanelFragment in R.id.content_frame and tracks nested
 * preference screens on the fragment back stack. On first creation it seeds a default gesture
 * guide position and installs the top-level fragment. A new intent pops the whole back stack and
 * shows the top-level fragment again. If that intent carries the "atcf" extra, the activity
 * finishes and starts the configured control panel class fresh. onResume recreates the activity
 * when the app theme no longer matches, and onPause asks a running input method service to refresh
 * its input view so changed settings take effect.
 */
package com.taltero.mobile.core.service;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.taltero.mobile.core.apptheme.AppTheme;
import com.taltero.mobile.core.apptheme.ThemedPreferenceActivityAppCompat;
import com.taltero.mobile.core.common.Logger;
import com.justsystems.atokmobile.pv.service.R;

import config.AppBridge;
import app.prefs.PreferenceReader;
import app.prefs.PreferenceWriter;

public class BaseAtokControlPanel extends
        ThemedPreferenceActivityAppCompat implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    public void clearBackStack() {
        // Only the top back-stack entry is popped, not the whole stack.
        getSupportFragmentManager().popBackStack();
    }

    private void initGestureGuidePosition(){
        final PreferenceReader controlPanelPreferences = new PreferenceReader(this);
        int defValue = controlPanelPreferences.getParsedInt(R.string.pref_kbd_gesture_guide_correct_position_type, -1);
        // "0" is written only when reading returns -1, the default passed to getParsedInt.
        if (defValue == -1) {
            PreferenceWriter.saveString(this, R.string.pref_kbd_gesture_guide_correct_position_type,
                    String.valueOf(0));
        }

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_atok_control_panel);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // On recreation the fragment manager restores the fragment itself, so one is only
        // installed on first creation.
        if (savedInstanceState == null) {
            initGestureGuidePosition();
            
            String TAG = "BaseAtokControlPanelFragment";
            Fragment to = getSupportFragmentManager().findFragmentByTag(TAG);
            if (to == null) {
                to = new ControlPanelFragment();
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, to, TAG);
            transaction.commit();
        }
    }

    /**
     * The fragment goes on the back stack so back returns to the previous screen.
     */
    public void showFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment, tag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void startActivityFresh(Class<?> to) {
        Intent intent = new Intent(getApplicationContext(), to);
        // NEW_TASK is needed because the intent starts from the application context rather than an
        // activity. CLEAR_TOP removes activities above an existing instance of the target.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void exitToMain() {
        finish();
        startActivityFresh(AppBridge.controlPanelClass);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.logVerbose("ControlPanel", "onNewIntent");
        super.onNewIntent(intent);

        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so with a null name every back-stack
        // entry is popped.
        getSupportFragmentManager().popBackStack(null, 1);
        ControlPanelFragment newFragment = new ControlPanelFragment();
        String TAG = "BaseAtokControlPanelFragment";

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, newFragment, TAG);
        transaction.commit();

        // Any non-null string under "atcf" triggers the exit.
        if (intent.getStringExtra("atcf") != null) {
            exitToMain();
        }
    }

    private boolean isThemeChanged() {
        // This is a reference comparison between the theme this activity was built with and the
        // current application setting.
        return getAppTheme() != AppTheme.forApplication(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isThemeChanged()) {
            recreate();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        // getInstance may return null when the input method is not running, in which case nothing
        // is refreshed.
        BaseAtokInputMethodService imService = BaseAtokInputMethodService.getInstance();

        if(imService != null) {
            Logger.logVerbose(this, "save");
            imService.refreshInputView();
        }
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragment, PreferenceScreen preferenceScreen) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        ControlPanelFragment f = new ControlPanelFragment();
        Bundle args = new Bundle();
        // This argument key is the one PreferenceFragmentCompat reads to pick its root screen. The
        // screen key also serves as the fragment tag and the back-stack name.
        args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", preferenceScreen.getKey());
        f.setArguments(args);

        transaction.replace(R.id.content_frame, f, preferenceScreen.getKey());
        transaction.addToBackStack(preferenceScreen.getKey());
        transaction.commit();
        // Returning true tells the preference library that this activity handled the navigation
        // itself.
        return true;
    }
}
