/*
 * Lets the user choose the keyboard vibration length in milliseconds with a seek bar inside a
 * preference dialog, and plays a sample vibration of the chosen length when the user releases the
 * thumb. onBindDialogView loads the stored value, wires this class as the bar's listener and shows
 * the first label. The progress and stop-tracking callbacks keep the label and the sample in step
 * with the bar. onDialogClosed saves the value only on a positive result, then refreshes the
 * owning preference's summary and asks the running input service, if any, to refresh.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltero.mobile.core.common.Logger;
import app.prefs.PreferenceReader;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

public final class VibrationTimeDialogFragment extends PreferenceDialogFragmentCompat implements SeekBar.OnSeekBarChangeListener {

	private SeekBar seekBar;

	private TextView leftLabel;

	private TextView rightLabel;

	private TextView centerLabel;

	private Vibrator vibrator;

	/**
	 * create VibrationTimeDialogFragment
	 * 
	 * @param key
	 *            Preference's key
	 * @return VibrationTimeDialogFragment
	 */
	public static VibrationTimeDialogFragment newInstance(String key) {
		// The argument is stored under "key", the name the PreferenceDialogFragmentCompat base
		// reads to find its preference, so getPreference() in notifyPreferenceChanged depends on
		// it.
		final VibrationTimeDialogFragment fragment = new VibrationTimeDialogFragment();
		final Bundle bundle = new Bundle(1);
		bundle.putString("key", key);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected void onBindDialogView(final View view) {
		super.onBindDialogView(view);
		final PreferenceReader reader = new PreferenceReader(getContext());

		leftLabel = (TextView) view.findViewById(R.id.textLeft);
		leftLabel.setText(R.string.short_str);
		rightLabel = (TextView) view.findViewById(R.id.textRight);
		rightLabel.setText(R.string.long_str);
		centerLabel = (TextView) view.findViewById(R.id.textCenter);
		seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		// With nothing stored the bar starts at 40; a negative stored value is clamped to 0, the
		// bar's lowest position.
		int time = reader.getInt(R.string.pref_kbd_vibration_time, 40);
		if (time < 0) {
			time = 0;
		}
		// Progress is set before the listener is registered, so no callback fires here and
		// updateLabel is called by hand below.
		seekBar.setProgress(time);
		seekBar.setOnSeekBarChangeListener(this);
		// The vibrator may be null, which onStopTrackingTouch checks before vibrating.
		vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		updateLabel();
	}

	@Override
	public void onDialogClosed(final boolean positiveResult) {
		if (positiveResult) {
			final Resources res = super.getContext().getResources();
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(super.getContext());
			final int time = seekBar.getProgress();
			final Editor editor = prefs.edit();
			editor.putInt(res.getString(R.string.pref_kbd_vibration_time), time);
			// commit writes synchronously, so the value is stored before the summary update and
			// the service refresh below run.
			editor.commit();
			notifyPreferenceChanged();

			// getInstance returns null when the service is not running, and the refresh is then
			// skipped.
			BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
			if (service != null) {
				service.refresh();
			}
		}
	}

	private void updateLabel() {
		// A progress of 40 gives the label "40 ms".
		final String label = Integer.toString(seekBar.getProgress()) + " ms";
		centerLabel.setText(label);
	}

	/**
	 * The cast requires the owning preference to be a VibrationTimeDialog; any other preference
	 * type throws ClassCastException.
	 */
	private void notifyPreferenceChanged() {
		((VibrationTimeDialog) getPreference()).updateSummaryValue();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		Logger.logDebug(this, "onProgressChanged");
		updateLabel();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The progress value is passed directly as the vibration length in milliseconds.
		if (vibrator != null) {
			vibrator.vibrate(seekBar.getProgress());
		}
	}
}
