/*
 * Reads the gray level from the CustomSkin held by the bound KeyTopColorDialog and lets the user
 * move it on a 0 to 255 seek bar. On a positive close it writes the level back into that same skin
 * object and saves it. Only a successful save goes on to refresh the preference summary and ask a
 * running input method service to reload settings. The center label shows the raw level as the bar
 * moves.
 */
package com.taltero.mobile.core.setting;

import android.os.Bundle;
import androidx.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.CustomSkin;
import com.justsystems.atokmobile.pv.service.R;

/**
 * Dialog for the key top color taken from the dialog's CustomSkin, from 0 (black) to 255 (white).
 * The value is saved through CustomSkin, not SharedPreferences.
 */
public final class KeyTopColorDialogFragment extends PreferenceDialogFragmentCompat implements
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private TextView labelCenter;
    /**
     * The skin object returned by the preference at bind time. onDialogClosed changes and saves
     * this same object, so binding must happen before the dialog closes.
     */
    private CustomSkin colorTheme;

    /**
     * Puts the preference key under "key", the argument PreferenceDialogFragmentCompat reads to
     * find the preference that getPreference returns.
     */
    public static KeyTopColorDialogFragment newInstance(final String key) {
        KeyTopColorDialogFragment frag = new KeyTopColorDialogFragment();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        final KeyTopColorDialog dialog = (KeyTopColorDialog) getPreference();
        colorTheme = dialog.getPalette();
        ((TextView) view.findViewById(R.id.textLeft)).setText(R.string.black);
        ((TextView) view.findViewById(R.id.textRight)).setText(R.string.white);

        // center
        labelCenter = (TextView) view.findViewById(R.id.textCenter);

        // SeekBar
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);

        // The red foreground component serves as the starting level.
        int value = colorTheme.foregroundRed();

        // 0から255で黒から白
        seekBar.setMax(255);
        // The maximum is already 255 when the progress is set, and the listener is attached
        // afterwards, so updateLabels is called by hand below.
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);

        updateLabels();
    }

    @Override
    public void onDialogClosed(final boolean positiveResult) {
        if (positiveResult) {
            int value = seekBar.getProgress();

            // Runs only on a positive result, so cancelling leaves the skin untouched by this
            // fragment.
            colorTheme.setForegroundGray(value);
            // A failed save returns early, so neither refresh nor reloadSettings runs.
            if (!colorTheme.save("transparent")) {
                Logger.logDebug(this, "failed to save key top color");
                return;
            }

            notifyDialogChanged();

            final BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            if (service != null) {
                service.reloadSettings();
            }
        }
    }

    private void updateLabels() {
        int value = seekBar.getProgress();

        // SeekBarが指している値を表示する
        String valueValue = Integer.toString(value);
        labelCenter.setText(valueValue);
    }

    /**
     * Calls refreshSummary(true) on KeyTopColorDialog, and the cast requires the bound preference
     * to be of that type.
     */
    private void notifyDialogChanged() {
        ((KeyTopColorDialog) getPreference()).refreshSummary(true);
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
