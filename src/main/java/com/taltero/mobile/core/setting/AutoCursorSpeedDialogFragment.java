/*
 * Lets the user pick, on a seek bar, a cursor delay in milliseconds for the current ten-key input
 * mode, and writes it back as a float preference. onBindDialogView calls readDelay, which picks
 * the preference key and default from the mode and leaves the key in delayNameRes. It then shows
 * the delay at one bar step per 10 ms. The seek bar listener keeps the center label in step.
 * onDialogClosed saves the position scaled back to milliseconds, refreshes the preference summary
 * and asks a running input method service to reload settings.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltero.mobile.core.common.Logger;
import app.prefs.PreferenceReader;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

public final class AutoCursorSpeedDialogFragment extends PreferenceDialogFragmentCompat implements
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Mode read from the ten-key input preference by readDelay. It decides which key goes into
     * delayNameRes and which default goes into defaultDelay.
     */
    private int tenkeyInputMode;
    private int defaultDelay;
    /**
     * String resource id of the preference key. It is set during binding and read again by
     * onDialogClosed when saving.
     */
    private int delayNameRes;
    private SeekBar seekBar;
    private TextView labelLeft;
    private TextView labelRight;
    private TextView labelCenter;

    /**
     * Puts the preference key under "key", the argument PreferenceDialogFragmentCompat reads to
     * find the preference that getPreference returns.
     */
    public static AutoCursorSpeedDialogFragment newInstance(final String key) {
        AutoCursorSpeedDialogFragment frag = new AutoCursorSpeedDialogFragment();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Runs before the seek bar is set up because it also fills delayNameRes, the key that
        // onDialogClosed writes to.
        final float delay = readDelay();

        // Left...
        labelLeft = (TextView) view.findViewById(R.id.textLeft);
        labelLeft.setText(R.string.fast);

        // Right...
        labelRight = (TextView) view.findViewById(R.id.textRight);
        labelRight.setText(R.string.late);

        // center
        labelCenter = (TextView) view.findViewById(R.id.textCenter);

        // SeekBar
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        // Progress counts 10 ms steps and the cast truncates: a stored 500 gives 50, and a stored
        // 505 also gives 50 and is saved back as 500. The listener is attached only after this, so
        // the initial position fires no callback and updateLabels is called by hand.
        seekBar.setProgress((int) (delay / 10.0f));
        seekBar.setOnSeekBarChangeListener(this);

        updateLabels();
    }

    @Override
    public void onDialogClosed(final boolean positiveResult) {
        if (positiveResult) {
            final Context context = super.getContext();
            final Resources resources = context.getResources();
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // Scaled back by 10 on save, so progress 37 is stored as 370.0f under the key chosen
            // in readDelay.
            final int value = seekBar.getProgress();
            final SharedPreferences.Editor editor = pref.edit();
            if (seekBar.isEnabled()) {
                // SeekBarが有効な時だけ書き込む
                editor.putFloat(resources.getString(delayNameRes), value * 10);
            }
            // commit writes synchronously, so the new value is in preferences before the summary
            // refresh and the service reload that follow.
            editor.commit();

            notifyDialogChanged();

            // A null instance only skips the reload; the saved value stays in preferences.
            final BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            if (service != null) {
                service.reloadSettings();
            }
        }
    }

    private void updateLabels() {
        int value = seekBar.getProgress();
        if ((value > 0) && (value < 1)) {
            // SeekBarを0にする
            value = 0;
            seekBar.setProgress(value);
        }

        // SeekBarが指している値を表示する
        labelLeft.setEnabled(true);
        labelRight.setEnabled(true);
        seekBar.setEnabled(true);

        String text;
        if (seekBar.isEnabled() == true) {
            // Shows the same product that onDialogClosed saves, so progress 50 reads "500 ms".
            text = Integer.toString(value * 10) + (" ms");
        } else {
            text = ("");
        }
        labelCenter.setText(text);
    }

    /**
     * Casts the bound preference to AutoCursorSpeedDialog, so this fragment must only be shown for
     * that preference type.
     */
    private void notifyDialogChanged() {
        ((AutoCursorSpeedDialog) getPreference()).updateSummary();
    }

    private float readDelay() {
        // テンキー入力方式に応じたディレイ値を取得する
        final PreferenceReader pref = new PreferenceReader(getContext());
        // A missing mode falls back to 1.
        tenkeyInputMode = pref.getParsedInt(R.string.pref_kbd_tenkey_input, 1);
        switch (tenkeyInputMode) {
            case 1: {
                delayNameRes = R.string.pref_kbd_multitap_cursor_delay_satellite;
                defaultDelay = 500;
                break;
            }
            case 2: {
                delayNameRes = R.string.pref_kbd_multitap_cursor_delay_flick;
                defaultDelay = 500;
                break;
            }
            case 3: {
                // BellMode
                delayNameRes = R.string.pref_kbd_multitap_cursor_delay_bell;
                defaultDelay = 500;
                break;
            }
            // Any mode other than 1, 2 or 3 uses the repeat key with a 1000 ms default, which
            // binds as progress 100.
            default: {
                // リピート
                delayNameRes = R.string.pref_kbd_multitap_cursor_delay_repeat;
                defaultDelay = 1000;
                break;
            }
        }

        // A negative stored delay is clamped to 0 so the seek bar never gets a negative position.
        float value = pref.getFloat(delayNameRes, (float) defaultDelay);
        if (value < 0) {
            // とりえない値が取得された場合
            value = 0;
        }
        return value;
    }

    /**
     * Runs for user drags and programmatic setProgress calls alike, refreshing the center label
     * each time.
     */
    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        Logger.logDebug(this, "onProgressChanged");

        updateLabels();
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        Logger.logDebug(this, "onCheckChanged");

        updateLabels();
    }
}
