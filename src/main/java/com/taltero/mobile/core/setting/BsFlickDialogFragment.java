/*
 * Edits an integer preference through a seek bar whose position is stored as is, while the center
 * label shows it as milliseconds at 6 ms per step. onBindDialogView reads the stored position
 * under a fixed key, with a default of 50, and clamps negative values to 0. onDialogClosed writes
 * the position back on a positive close, refreshes the preference summary and asks a running input
 * method service to reload settings.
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
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

public final class BsFlickDialogFragment extends PreferenceDialogFragmentCompat implements
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private TextView labelLeft;
    private TextView labelRight;
    private TextView labelCenter;
    private int delayNameRes;

    /**
     * Puts the preference key under "key", the argument PreferenceDialogFragmentCompat reads to
     * find the preference that getPreference returns.
     */
    public static BsFlickDialogFragment newInstance(final String key) {
        BsFlickDialogFragment frag = new BsFlickDialogFragment();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        final Context context = super.getContext();
        final Resources resources = context.getResources();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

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

        // Kept in a field because onDialogClosed resolves the same key again when saving.
        delayNameRes = R.string.pref_kbd_bs_flick_delay;

        // Read straight from the default SharedPreferences. The stored number is the seek bar
        // position, not milliseconds.
        int value = pref.getInt(resources.getString(delayNameRes), 50);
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
            // Saved unscaled: position 40 is stored as 40, even though the label showed 240 ms.
            final int value = seekBar.getProgress();
            final SharedPreferences.Editor editor = pref.edit();

            if (seekBar.isEnabled()) {
                // SeekBarが有効な時だけ書き込む
                editor.putInt(resources.getString(delayNameRes), value);
            }
            // commit is synchronous, so the value is stored before the summary refresh and the
            // service reload.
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
        // SeekBarが指している値を表示する
        seekBar.setEnabled(true);

        labelLeft.setEnabled(true);
        labelRight.setEnabled(true);

        // プログレス値をmsに換算して表示
        String ms = "" + (seekBar.getProgress() * 600 / 100) + " ms";
        // The integer arithmetic multiplies before it divides, so fractions are not lost early:
        // position 50 shows 300 ms, and position 33 shows 198 ms rather than 0.
        labelCenter.setText("" + ms);
    }

    /**
     * Casts the bound preference to BsFlickDialog, so this fragment must only be shown for that
     * preference type.
     */
    private void notifyDialogChanged() {
        ((BsFlickDialog) getPreference()).updateSummary();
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
