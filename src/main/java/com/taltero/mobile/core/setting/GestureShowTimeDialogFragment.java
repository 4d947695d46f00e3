/*
 * Edits a fixed delay preference, stored as a float in milliseconds with a default of 0, on a seek
 * bar whose steps are 10 ms each. onBindDialogView reads and clamps the value, sets the bar and
 * end labels, then calls updateLabels. The seek bar listener repeats that call on each change to
 * show the millisecond value. On a positive close the position is multiplied by 10 and saved, the
 * preference summary is refreshed and a running input method service is asked to reload settings.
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

public final class GestureShowTimeDialogFragment extends PreferenceDialogFragmentCompat implements
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * The key resource and default are set at bind time, and onDialogClosed reuses delayNameRes to
     * write the value back.
     */
    private int defaultDelay;
    private int delayNameRes;
    private SeekBar seekBar;
    private TextView labelLeft;
    private TextView labelRight;
    private TextView labelCenter;

    /**
     * Puts the preference key under "key", the argument PreferenceDialogFragmentCompat reads to
     * find the preference that getPreference returns.
     */
    public static GestureShowTimeDialogFragment newInstance(final String key) {
        GestureShowTimeDialogFragment frag = new GestureShowTimeDialogFragment();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        final PreferenceReader pref = new PreferenceReader(getContext());

        // ディレイ値を取得
        delayNameRes = R.string.pref_kbd_flick_delay_ms;
        defaultDelay = 0;

        // Negative stored delays are clamped to 0 before scaling, so the bar never gets a negative
        // position.
        float delay = pref.getFloat(delayNameRes, (float) defaultDelay);
        if (delay < 0) {
            // とりえない値が取得された場合
            delay = 0;
        }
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
        // Truncating division: 250 ms gives position 25, and 255 ms also gives 25, which is saved
        // back as 250 ms. The listener is attached afterwards, so this set fires no callback.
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
            // Position 25 is written as 250.0f, because putFloat widens the int product to float.
            final int value = seekBar.getProgress();
            final SharedPreferences.Editor editor = pref.edit();
            if (seekBar.isEnabled()) {
                // SeekBarが有効な時だけ書き込む
                editor.putFloat(resources.getString(delayNameRes), value * 10);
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
        int value = seekBar.getProgress();
        if (value > 0 && value < 1) {
            // SeekBarを0にする
            value = 0;
            seekBar.setProgress(value);
        }

        // SeekBarが指している値を表示する
        labelLeft.setEnabled(true);
        labelRight.setEnabled(true);
        seekBar.setEnabled(true);

        // プログレス値をmsに換算して表示
        String ms;
        if (seekBar.isEnabled() == true) {
            // Shows the same product that onDialogClosed saves, so position 0 reads "0 ms".
            ms = Integer.toString(value * 10) + (" ms");
        } else {
            ms = ("");
        }
        labelCenter.setText("" + ms);
    }

    /**
     * Casts the bound preference to GestureShowTimeDialog, so this fragment must only be shown for
     * that preference type.
     */
    private void notifyDialogChanged() {
        ((GestureShowTimeDialog) getPreference()).updateSummary();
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
