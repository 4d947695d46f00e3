/*
 * The step is never stored: showStep works it out afresh from the licence agreement, the enabled
 * input methods and the default one, and runStep acts on the last value worked out. onResume and
 * regained focus both recompute it, so returning from the licence screen, the settings or the
 * picker moves the progress bar on by itself. The step indexes both string arrays, which must each
 * hold at least four entries.
 */
package com.taltero.mobile.core.tutorial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.taltero.mobile.core.common.AllowUsePrefs;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.common.LicenseActivity;
import com.taltero.mobile.core.startpage.StartPageActivity;
import com.justsystems.atokmobile.pv.service.R;

/**
 * The setup after the welcome screen, in four steps on the progress bar: agree to the licence
 * agreement, turn the keyboard on in the system settings (EnableService brings the tutorial back
 * once it is on), choose it as the input method, and done. Each step follows from the state it
 * waits for, so the tutorial resumes where it stands. Done records the finished setup, which the
 * start page needs, besides an activated licence, to show its home screen.
 */
public class TutorialActivity extends EdgeToEdgeActivity {
    private TutorialProgress progress;
    private int step;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place when the layout inflates.
        setTheme(R.style.Theme_ApplicationTutorial);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);
        progress = (TutorialProgress) findViewById(R.id.tutorial_progress);
        progress.setMessage(getResources().getStringArray(R.array.tutorial_steps));
        findViewById(R.id.tutorial_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runStep();
            }
        });
        insetsHelper.install(this, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showStep();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The input method picker is a system dialog: its choice shows when the focus returns.
        if (hasFocus) {
            showStep();
        }
    }

    private void showStep() {
        // The checks run in setup order, so a later step shows only once every earlier one holds;
        // a withdrawn agreement drops back to step 0.
        if (!AllowUsePrefs.isAllowUse(this)) {
            step = 0;
        } else if (!CompatUtils.isImeEnabled(this)) {
            step = 1;
        } else if (!CompatUtils.isDefaultInputMethod(this)) {
            step = 2;
        } else {
            step = 3;
        }
        progress.setCurrent(step);
        // invalidate makes the progress view redraw with the new current step.
        progress.invalidate();
        ((TextView) findViewById(R.id.tutorial_message))
                .setText(getResources().getStringArray(R.array.tutorial_step_messages)[step]);
    }

    private void runStep() {
        switch (step) {
            case 0:
                startActivity(new Intent(this, LicenseActivity.class));
                break;
            case 1:
                // The service starts before the settings open, so it is already running while the
                // user is away.
                startService(new Intent(this, EnableService.class));
                CompatUtils.openInputMethodSettings(this);
                break;
            case 2:
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
                break;
            default:
                SharedPreferences pref = getSharedPreferences(getString(R.string.prefname_eternal), MODE_PRIVATE);
                // commit writes synchronously, so the flag is stored before the start page reads
                // it; finish keeps Back from returning to the tutorial.
                pref.edit().putBoolean(getString(R.string.pref_finish_mypassport_setting_in_tutoirlal), true).commit();
                startActivity(new Intent(this, StartPageActivity.class));
                finish();
                break;
        }
    }
}
