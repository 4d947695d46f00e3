/*
 * A list preference whose summary shows the text of the stored entry, set up entirely from its
 * android:title resource. The constructor maps that title to an entries array, a preference key, a
 * fallback summary and a default value. It then reads the stored string and turns it into an array
 * index. Depending on two flags, the index is the stored number minus one, counted back from the
 * end of the array, or the number itself. callChangeListener refreshes the summary when a
 * different value is picked, before passing it to the framework.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.justsystems.atokmobile.pv.service.R;

public final class CommonSettingDialog extends ListPreference implements DialogInterface.OnClickListener {

	private String prefKey;
	/**
	 * The three resource ids below are filled by applyTypeResource. For a title outside its switch
	 * they stay 0, and the constructor then looks up resource id 0.
	 */
	int summaryResId;
    int entriesResId;
    int keyResId;
	String defaultValue;
    /**
     * When set, the stored value is a 1-based position, and one is subtracted to index entries.
     */
    boolean decrementIndex = false;
    /**
     * When set, the stored value counts from the end, giving index = entries.length - value.
     */
    boolean reverseOrder = false;
    private String[] entries;
    private String defaultSummary;

	public CommonSettingDialog(Context context, AttributeSet attrs) {

		super(context, attrs);
        // Title resource id, or 0 if the attribute is absent. This id alone decides which setting
        // the instance edits.
        int titleResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", //$NON-NLS-1$
                "title", //$NON-NLS-1$
                0);
        // This must run before the lookups below, which read the ids it sets.
        this.applyTypeResource(titleResId);

		Resources res = super.getContext().getResources();

		prefKey = res.getString(keyResId);
		entries = res.getStringArray(entriesResId);
		defaultSummary = res.getString(summaryResId);

		loadValue();
	}

	private void applyTypeResource(int titleResId) {
		switch (titleResId) {
			case R.string.setting_cand_lines_port:
				entriesResId = R.array.setting_candidate_lines_port;
				keyResId = R.string.pref_candidates_port;
				summaryResId = R.string.summary_cand_lines;
				defaultValue = "2"; //$NON-NLS-1$
				decrementIndex = true;
				break;
			case R.string.setting_cand_lines_land:
				entriesResId = R.array.setting_candidate_lines_land;
				keyResId = R.string.pref_candidates_land;
				summaryResId = R.string.summary_cand_lines;
				defaultValue = "1"; //$NON-NLS-1$
				decrementIndex = true;
				break;
			case R.string.setting_cand_font_size:
				entriesResId = R.array.setting_size123;
				keyResId = R.string.pref_candidates_font_size;
				summaryResId = R.string.summary_cand_font_size;
				defaultValue = "2"; //$NON-NLS-1$
				reverseOrder = true;
				break;
			case R.string.setting_kbd_menu_type:
				entriesResId = R.array.setting_kbd_menu_type;
				keyResId = R.string.pref_kbd_menu_type;
				summaryResId = R.string.summary_kbd_menu_type;
				defaultValue = "0"; //$NON-NLS-1$
				break;
			case R.string.setting_kbd_available_tenkey:
				entriesResId = R.array.setting_kbd_available_tenkey;
				keyResId = R.string.pref_kbd_available_tenkey;
				summaryResId = R.string.summary_kbd_available_tenkey;
				defaultValue = "0"; //$NON-NLS-1$
				break;
			case R.string.setting_kbd_char_delete:
				entriesResId = R.array.setting_kbd_char_delete;
				keyResId = R.string.pref_kbd_char_delete;
				summaryResId = R.string.summary_kbd_char_delete;
				defaultValue = "0"; //$NON-NLS-1$
				break;
			case R.string.setting_kbd_symbol_default_tab:
				entriesResId = R.array.setting_kbd_symbol_default_tab;
				keyResId = R.string.pref_kbd_symbol_default_tab;
				summaryResId = R.string.summary_kbd_symbol_default_tab;
				defaultValue = "0"; //$NON-NLS-1$
				break;
			case R.string.setting_prediction_delay:
				entriesResId = R.array.setting_prediction_delay;
				keyResId = R.string.pref_prediction_delay;
				summaryResId = R.string.summary_prediction_delay;
				defaultValue = "0"; //$NON-NLS-1$
				break;
		}
	}

    private void loadValue() {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(super.getContext());
		// defaultValue is used only when nothing is stored under the key.
		String pref_code = pref.getString(prefKey, defaultValue);
		applyValue(pref_code);
	}

	private void applyValue(String pref_code) {

		// A non-numeric stored string makes parseInt throw NumberFormatException.
		int pref_val = Integer.parseInt(pref_code);
		// Example: for portrait candidate lines, a stored "2" gives index 1. With reverseOrder and
		// a three-entry array, "2" gives 3-2 = 1 and "3" gives 0.
		if (decrementIndex) {
			pref_val = pref_val - 1;
		} else if (reverseOrder) {
			pref_val = entries.length - pref_val;
		}

		// Out-of-range indices fall back to the generic summary instead of indexing the array. For
		// example, a stored "0" with decrementIndex gives -1.
		if (pref_val < 0 || pref_val >= entries.length) {
			setSummary(defaultSummary);
		} else {
			setSummary(entries[pref_val]);
		}
	}

	@Override
	public void onAttached() {

		super.onAttached();
	}

	@Override
	public boolean callChangeListener(Object newValue) {

		// getValue still holds the old value here, because the framework stores newValue only
		// after this returns true. The summary changes only for a different value, and super's
		// result decides acceptance.
		String prevValue = getValue();
		if (!newValue.equals(prevValue)) {
			applyValue((String) newValue);
		}
		return super.callChangeListener(newValue);
	}

	/**
	 * Interface callback left empty; nothing in this class routes dialog clicks here.
	 */
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
	}
}
