/*
 * Edits a sensitivity number on a seek bar for one of two integer preferences, chosen by comparing
 * the bound preference's title with the flick sensitivity setting string. onBindDialogView reads
 * the ten-key input mode, picks the key, loads the value with a default of 50 and clamps negatives
 * to 0. updateLabels enables the bar and shows the raw number only in modes 1 and 2.
 * onDialogClosed writes the value back only when the bar is enabled, then refreshes the summary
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

public final class FlickSensitivityDialogFragment extends PreferenceDialogFragmentCompat implements
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private TextView labelLeft;
    private TextView labelRight;
    private TextView labelCenter;
    private int sensitivityNameRes;
    /**
     * Ten-key input mode read at bind time. updateLabels uses it to decide whether the bar can be
     * edited.
     */
    private int modeValue;

    /**
     * Puts the preference key under "key", the argument PreferenceDialogFragmentCompat reads to
     * find the preference that getPreference returns.
     */
    public static FlickSensitivityDialogFragment newInstance(final String key) {
        FlickSensitivityDialogFragment frag = new FlickSensitivityDialogFragment();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        final Context context = super.getContext();

        final PreferenceReader pref = new PreferenceReader(getContext());
        // Read before the views are set up because updateLabels, called at the end of binding,
        // depends on it. A missing mode counts as 1.
        modeValue = pref.getParsedInt(R.string.pref_kbd_tenkey_input, 1);

        // Left...
        labelLeft = (TextView) view.findViewById(R.id.textLeft);
        labelLeft.setText(R.string.low);

        // Right...
        labelRight = (TextView) view.findViewById(R.id.textRight);
        labelRight.setText(R.string.high);

        // center
        labelCenter = (TextView) view.findViewById(R.id.textCenter);

        // SeekBar
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        final String flickCursor = context.getResources().getString(R.string.setting_kbd_flick_sensitivity);
        // The title must equal the flick sensitivity string for the flick key to be used; any
        // other title selects the gesture sensitivity key, and onDialogClosed saves under
        // whichever key was picked here.
        if (((FlickSensitivityDialog) getPreference()).getTitle().equals(flickCursor)) {
            sensitivityNameRes = R.string.pref_kbd_flick_sensitivity;
        } else {
            sensitivityNameRes = R.string.pref_kbd_gesture_sensitivity;
        }

        int value = pref.getInt(sensitivityNameRes, 50);
        if (value < 0) {
            // とりえない値が取得された場合
            value = 0;
        }
        // Set before the listener is attached, so no callback fires here and updateLabels is
        // called below instead.
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);

        updateLabels();
    }

    @Override
    public void onDialogClosed(final boolean positiveResult) {
        if (positiveResult) {
            final Context context = super.getContext();
            final Resources resources = context.getResources();
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            final int value = seekBar.getProgress();
            final SharedPreferences.Editor editor = pref.edit();

            // In modes other than 1 and 2, updateLabels has disabled the bar, so nothing is
            // written here; the commit, the summary refresh and the service reload still run.
            if (seekBar.isEnabled()) {
                // SeekBarが有効な時だけ書き込む
                editor.putInt(resources.getString(sensitivityNameRes), value);
            }
            editor.commit();

            notifyDialogChanged();

            // A null instance only skips the reload; anything saved stays in preferences.
            final BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            if (service != null) {
                service.reloadSettings();
            }
        }
    }

    /**
     * Runs on every progress change, so the enabled state is applied again each time. For example,
     * mode 2 at position 70 shows "70", while mode 3 disables the bar and both end labels and
     * blanks the center text.
     */
    private void updateLabels() {
        // SeekBarが指している値を表示する
        if ((modeValue == 2) || (modeValue == 1)) {
            seekBar.setEnabled(true);
            labelLeft.setEnabled(true);
            labelRight.setEnabled(true);

            String sens = Integer.toString(seekBar.getProgress());
            labelCenter.setText(sens);
        } else {
            seekBar.setEnabled(false);
            labelLeft.setEnabled(false);
            labelRight.setEnabled(false);
            labelCenter.setText("");
        }
    }

    /**
     * Casts the bound preference to FlickSensitivityDialog, so this fragment must only be shown
     * for that preference type.
     */
    private void notifyDialogChanged() {
        ((FlickSensitivityDialog) getPreference()).updateSummary();
    }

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
