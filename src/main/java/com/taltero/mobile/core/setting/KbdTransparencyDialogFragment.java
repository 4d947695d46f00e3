/*
 * Edits the keyboard transparency preference, an integer kept with an offset of 20, on a seek bar
 * that runs from 0 to 60. Binding subtracts 20 from the stored value, clamps negatives to 0 and
 * sets the bar. The label and the save both add 20 back, so the number shown is the number that
 * gets written. A positive close commits the value, refreshes the preference summary and asks a
 * running input method service to reload settings.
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

public final class KbdTransparencyDialogFragment extends PreferenceDialogFragmentCompat implements
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private TextView labelCenter;
    /**
     * Key resource set at bind time and resolved again by onDialogClosed when saving.
     */
    private int transparencyNameRes;

    /**
     * Puts the preference key under "key", the argument PreferenceDialogFragmentCompat reads to
     * find the preference that getPreference returns.
     */
    public static KbdTransparencyDialogFragment newInstance(final String key) {
        KbdTransparencyDialogFragment frag = new KbdTransparencyDialogFragment();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        final PreferenceReader pref = new PreferenceReader(getContext());

        // Left...
        ((TextView) view.findViewById(R.id.textLeft)).setText(R.string.transparent);

        // Right...
        ((TextView) view.findViewById(R.id.textRight)).setText(R.string.opacity);

        // center
        labelCenter = (TextView) view.findViewById(R.id.textCenter);

        // SeekBar
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);

        transparencyNameRes = R.string.pref_sip_transparency;

        // The default of 50 becomes position 30. A stored 15 would become -5 and is clamped, so
        // the bar starts at 0 and reads 20.
        int value = pref.getInt(transparencyNameRes, 50);
        // SeekBarは0-60、設定値は20からの値
        value -= 20;
        if (value < 0) {
            // とりえない値が取得された場合
            value = 0;
        }

        // The maximum is set before the progress, so the value is checked against 0 to 60.
        // ProgressBar clamps larger values, so a stored 90 ends at position 60 and is saved back
        // as 80 on a positive close.
        seekBar.setMax(60);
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
            int value = seekBar.getProgress();
            // Undoes the offset, so position 30 is saved as 50.
            value += 20;

            final SharedPreferences.Editor editor = pref.edit();

            if (seekBar.isEnabled()) {
                // SeekBarが有効な時だけ書き込む
                editor.putInt(resources.getString(transparencyNameRes), value);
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
        // SeekBarが指している値に20を足して表示する
        int value = seekBar.getProgress() + 20;
        String valueValue = Integer.toString(value);
        labelCenter.setText(valueValue);
    }

    /**
     * Casts the bound preference to KbdTransparencyDialog, so this fragment must only be shown for
     * that preference type.
     */
    private void notifyDialogChanged() {
        ((KbdTransparencyDialog) getPreference()).updateSummary();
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
