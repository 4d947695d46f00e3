/*
 * Shows the stored vibration time in milliseconds as the summary of a dialog preference.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

import com.justsystems.atokmobile.pv.service.R;

public final class VibrationTimeDialog extends DialogPreference {
  public VibrationTimeDialog(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Runs here so the summary is right before the dialog is first opened; being public, it can
    // run again after the time changes.
    updateSummaryValue();
  }

  /**
   * 保存しているバイブレーション時間の情報をもとに Summary に表示する情報を更新します。
   */
  public void updateSummaryValue(){
    final Resources res = super.getContext().getResources();
    final SharedPreferences manager = PreferenceManager.getDefaultSharedPreferences(super.getContext());
    int time = manager.getInt(res.getString(
      R.string.pref_kbd_vibration_time), 40);
      // An unset time shows "40 ms", and a negative one shows as 0, so -5 gives "0 ms"; the stored
      // value is left as it is.
      if(time < 0){
          time = 0;
      }
    setSummary(Integer.toString(time) + " ms");
  }
}
