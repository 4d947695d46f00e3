package com.taltero.mobile.core.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.h_2;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.common.OpenSourceLicenseFragment;
import com.taltero.mobile.core.setting.AutoCursorSpeedDialog;
import com.taltero.mobile.core.setting.BsFlickDialog;
import com.taltero.mobile.core.setting.ClearSettingDialog;
import com.taltero.mobile.core.setting.FlickSensitivityDialog;
import com.taltero.mobile.core.setting.GestureShowTimeDialog;
import com.taltero.mobile.core.setting.JBCursorPreference;
import com.taltero.mobile.core.setting.KbdTransparencyDialog;
import com.taltero.mobile.core.setting.KeyTopColorDialog;
import com.taltero.mobile.core.setting.OssLicenseListPreference;
import com.taltero.mobile.core.setting.TenkeyInputChooserDialog;
import com.taltero.mobile.core.setting.VibrationTimeDialog;
import com.justsystems.atokmobile.pv.service.R;

import dialogs.AutoCursorSpeedDialogFragment;
import dialogs.BsFlickDialogFragment;
import dialogs.ClearSettingDialogFragment;
import dialogs.FlickSensitivityDialogFragment;
import dialogs.GestureShowTimeDialogFragment;
import dialogs.KbdTransparencyDialogFragment;
import dialogs.KeyTopColorDialogFragment;
import dialogs.VibrationTimeDialogFragment;
import dictionary.DownloadDictionaryDialogFragment;
import app.keymap.HardKeyboardUtils;
import settings.BasePreferenceFragment;

/**
 * Each instance builds one subscreen of atok_pref, selected by rootKey. On the floating keyboard
 * subscreen it also keeps the transparent keyboard option in step with the two floating switches.
 */
public abstract class AtokSettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener, h_2.d_2 {
	private Preference transparentKbdPref;
	private String rootKey;
	private Preference floatingPortPref;
	private Preference floatingLandPref;

	/**
	 * Preferences absent from this subscreen, or of another type, are skipped. The default applies
	 * only when the key has never been stored. The stored value is applied only if the change
	 * listener accepts it.
	 */
	private void syncCheckBoxPreference(int resId, boolean defaultValue) {
		String key = M().getString(resId);
		Preference pref = d(key);
		if (pref instanceof CheckBoxPreference) {
			CheckBoxPreference checkBoxPreference = (CheckBoxPreference) pref;
			boolean value = androidx.preference.PreferenceManager.getDefaultSharedPreferences(q().getApplicationContext()).getBoolean(key, defaultValue);
			if (pref.callChangeListener(value)) {
				checkBoxPreference.F0(value);
			}
		}
	}

	private void updateTransparencyPreference() {
		Preference pref = d(M().getString(R.string.pref_sip_transparency));
		if (pref instanceof KbdTransparencyDialog) {
			KbdTransparencyDialog transparencyDialog = (KbdTransparencyDialog) pref;
			transparencyDialog.updateSummary();
		}
	}

	private void updateKeyTopColorPreference() {
		Preference pref = d(M().getString(R.string.setting_key_key_top_color));
		if (pref instanceof KeyTopColorDialog) {
			KeyTopColorDialog keyTopColorDialog = (KeyTopColorDialog) pref;
			keyTopColorDialog.refreshSummary(true);
		}
	}

	private void updateVersionSummary() {
		Preference versionPreference = d(M().getString(R.string.setting_key_atok_version));
		StringBuilder versionBuilder = new StringBuilder();
		versionBuilder.append(S(R.string.ime_copyright_header));
		try {
			// 128 is PackageManager.GET_META_DATA.
			PackageInfo pi = q().getPackageManager().getPackageInfo(q().getPackageName(), 128);
			versionBuilder.append(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			versionBuilder.append("");
		}
		versionBuilder.append(S(R.string.ime_copyright));
		versionPreference.v0(versionBuilder.toString());
	}

	/**
	 * Does nothing until the floating keyboard subscreen has set the field, or when enabled
	 * already equals G().
	 */
	private void setTransparentKbdEnabled(boolean enabled) {
		Preference preference = this.transparentKbdPref;
		if (preference == null || enabled == preference.G()) {
			return;
		}
		this.transparentKbdPref.l0(enabled);
	}

	@Override
	public void E0() {
		super.E0();
		// There is no instance while the input method is not running, and then nothing is
		// refreshed.
		BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
		if (service != null) {
			Logger.logVerbose(this, "save");
			service.refreshInputView();
		}
		// This tag must match the one used when the dialog is shown from the click listener in O1.
		Fragment f = q().Q().e("DownloadDictionaryDialogFragment");
		if (f instanceof DownloadDictionaryDialogFragment) {
			DownloadDictionaryDialogFragment fragment = (DownloadDictionaryDialogFragment) f;
			fragment.F1();
		}
	}

	@Override
	public Fragment H1() {
		return this;
	}

	@Override
	public void J0() {
		// Checkbox states are taken from the stored values each time this runs. The
		// pref_sip_adjuster default follows the debug-log setting.
		syncCheckBoxPreference(R.string.pref_sip_adjuster, CompatUtils.isDebugLogEnabled());
		syncCheckBoxPreference(R.string.pref_sip_auto_fullscreen_land, false);
		syncCheckBoxPreference(R.string.pref_kbd_qwerty_direct_alpha, false);
		syncCheckBoxPreference(R.string.pref_learning, true);
		syncCheckBoxPreference(R.string.pref_sip_floating_kbd_port, false);
		syncCheckBoxPreference(R.string.pref_sip_floating_kbd_land, false);
		syncCheckBoxPreference(R.string.pref_auto_space, false);
		updateTransparencyPreference();
		updateKeyTopColorPreference();
		updateTenkeyInputPreference();
		super.J0();
	}

	@Override
	public void O1(Bundle bundle, String rootKey) {
		// Stored before anything else because every isRootKey check below reads it.
		this.rootKey = rootKey;
		HardKeyboardUtils.initHardKeyPreference(q());
		W1(R.xml.atok_pref, this.rootKey);
		Resources res = M();
		// A null rootKey means the top-level screen.
		if (isRootKey(null)) {
			Preference clearPref = d(res.getString(R.string.setting_key_reset_settings));
			if (clearPref instanceof ClearSettingDialog) {
				ClearSettingDialog clearSettingPref = (ClearSettingDialog) clearPref;
				// The cast requires the hosting activity to be a BaseAtokControlPanel.
				clearSettingPref.setControlPanel((BaseAtokControlPanel) q());
			}
			updateVersionSummary();
		} else if (isRootKey(res.getString(R.string.setting_key_design))) {
			Preference pref = d(res.getString(R.string.setting_floating_kbd));
			if ((pref instanceof PreferenceScreen) && CompatUtils.isSettingsBlocked()) {
				pref.l0(false);
			}
		} else if (isRootKey(res.getString(R.string.setting_key_kbd_common))) {
			Preference pref = d(res.getString(R.string.pref_not_update_composing));
			if ((pref instanceof JBCursorPreference) && CompatUtils.isPremiumUser()) {
				pref.l0(true);
			}
			Preference pref2 = d(res.getString(R.string.pref_use_emoji_always));
			if ((pref2 instanceof CheckBoxPreference) && CompatUtils.isKeyboardHapticsEnabled()) {
				pref2.l0(false);
			}
		} else if (isRootKey(res.getString(R.string.setting_floating_kbd))) {
			// Registering this fragment lets onPreferenceChange react to either orientation
			// switch.
			this.floatingPortPref = d(res.getString(R.string.pref_sip_floating_kbd_port));
			this.floatingPortPref.setOnPreferenceChangeListener(this);
			this.floatingLandPref = d(res.getString(R.string.pref_sip_floating_kbd_land));
			this.floatingLandPref.setOnPreferenceChangeListener(this);
			this.transparentKbdPref = d(res.getString(R.string.pref_sip_transparent_kbd));
			String keyLand = this.floatingLandPref.r();
			// The initial state comes from storage because no change callback runs on load. The
			// option is enabled when either orientation floats.
			boolean land = androidx.preference.PreferenceManager.getDefaultSharedPreferences(q().getApplicationContext()).getBoolean(keyLand, false);
			String keyPort = this.floatingPortPref.r();
			boolean port = androidx.preference.PreferenceManager.getDefaultSharedPreferences(q().getApplicationContext()).getBoolean(keyPort, false);
			setTransparentKbdEnabled(port || land);
		}
		// This runs for every subscreen. The null check covers subscreens without the dictionary
		// entry.
		PreferenceScreen pref3 = (PreferenceScreen) d(res.getString(R.string.setting_key_dldic_settings));
		if (pref3 != null) {
			pref3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Both branches return true, so the click always counts as handled.
					if (DownloadDictionaryDialogFragment.canShowDialog(x())) {
						DownloadDictionaryDialogFragment.newInstance().N1(q().Q(), "DownloadDictionaryDialogFragment");
						return true;
					}
					DownloadDictionaryDialogFragment.handleUnavailable(q());
					return true;
				}
			});
		}
	}

    /**
     * Matches when both are null (top level) or the strings are equal. A null key never matches a
     * non-null rootKey.
     */
    protected boolean isRootKey(String key) {
        String str = this.rootKey;
        return (str == null && key == null) || (str != null && str.equals(key));
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object obj) {
		// Active only on the floating subscreen, where both fields are set. The changed value is
		// not yet stored when this runs, so it comes from obj while the other orientation is read
		// from storage. For example, portrait switched on with landscape stored false enables the
		// transparent option. The boolean passed to forceMargins/resetMargins is true for portrait
		// and false for landscape.
		if (this.floatingPortPref != null && this.floatingLandPref != null) {
			if (this.floatingPortPref == preference) {
				String keyLand = this.floatingLandPref.r();
				boolean land = androidx.preference.PreferenceManager.getDefaultSharedPreferences(q().getApplicationContext()).getBoolean(keyLand, false);
				setTransparentKbdEnabled(((Boolean) obj).booleanValue() || land);
				if (((Boolean) obj).booleanValue()) {
					KeyboardSettings.forceMargins(q(), true);
				} else {
					KeyboardSettings.resetMargins(q(), true);
				}
			} else if (this.floatingLandPref == preference) {
				String keyPort = this.floatingPortPref.r();
				boolean port = androidx.preference.PreferenceManager.getDefaultSharedPreferences(q().getApplicationContext()).getBoolean(keyPort, false);
				setTransparentKbdEnabled(((Boolean) obj).booleanValue() || port);
				if (((Boolean) obj).booleanValue()) {
					KeyboardSettings.forceMargins(q(), false);
				} else {
					KeyboardSettings.resetMargins(q(), false);
				}
			}
		}
		// Always accepts the change.
		return true;
	}

	protected void updateTenkeyInputPreference() {
		Preference pref = d(M().getString(R.string.pref_kbd_tenkey_input));
		if (pref instanceof TenkeyInputChooserDialog) {
			TenkeyInputChooserDialog tenkeyInputDialog = (TenkeyInputChooserDialog) pref;
			tenkeyInputDialog.refreshValue();
		}
	}

	@Override
	public void e(Preference pref) {
		// Shows at most one dialog: nothing opens while a dialog exists under either tag. All
		// custom dialogs here use the support-library tag, which i0 checks as well.
		if (E().e("android.support.v7.preference.PreferenceFragment.DIALOG") == null
				&& E().e("androidx.preference.PreferenceFragment.DIALOG") == null) {
			if (pref instanceof FlickSensitivityDialog) {
				FlickSensitivityDialogFragment dg = FlickSensitivityDialogFragment.newInstance(pref.r());
				dg.A1(this, 0);
				dg.N1(E(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			} else if (pref instanceof GestureShowTimeDialog) {
				GestureShowTimeDialogFragment dg2 = GestureShowTimeDialogFragment.newInstance(pref.r());
				dg2.A1(this, 0);
				dg2.N1(E(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			} else if (pref instanceof AutoCursorSpeedDialog) {
				AutoCursorSpeedDialogFragment dg3 = AutoCursorSpeedDialogFragment.newInstance(pref.r());
				dg3.A1(this, 0);
				dg3.N1(E(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			} else if (pref instanceof VibrationTimeDialog) {
				VibrationTimeDialogFragment dg4 = VibrationTimeDialogFragment.newInstance(pref.r());
				dg4.A1(this, 0);
				dg4.N1(E(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			} else if (pref instanceof BsFlickDialog) {
				BsFlickDialogFragment dg5 = BsFlickDialogFragment.newInstance(pref.r());
				dg5.A1(this, 0);
				dg5.N1(E(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			} else if (pref instanceof ClearSettingDialog) {
				ClearSettingDialogFragment dg6 = ClearSettingDialogFragment.newInstance(pref.r());
				dg6.A1(this, 0);
				dg6.N1(E(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			} else if (pref instanceof KbdTransparencyDialog) {
				KbdTransparencyDialogFragment dg7 = KbdTransparencyDialogFragment.newInstance(pref.r());
				dg7.A1(this, 0);
				dg7.N1(E(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			} else if (pref instanceof KeyTopColorDialog) {
				KeyTopColorDialogFragment dg8 = KeyTopColorDialogFragment.newInstance(pref.r());
				dg8.A1(this, 0);
				dg8.N1(E(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			} else if (pref instanceof OssLicenseListPreference) {
				// Unlike the other dialogs, this one is shown without A1.
				OpenSourceLicenseFragment dg9 = new OpenSourceLicenseFragment();
				dg9.N1(E(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			} else {
				// Other preference types fall through to the base handling.
				super.e(pref);
			}
		}
	}

	@Override
	public void i0(Bundle savedInstanceState) {
		CharSequence title = K1().D();
		q().setTitle(title);
		super.i0(savedInstanceState);
		// Dismiss preference dialogs left over from a previous instance
		Fragment fragment = E().e("android.support.v7.preference.PreferenceFragment.DIALOG");
		if (fragment instanceof androidx.fragment.app.b_2) {
			androidx.fragment.app.b_2 dialog = (androidx.fragment.app.b_2) fragment;
			dialog.F1();
		}
		Fragment fragment2 = E().e("androidx.preference.PreferenceFragment.DIALOG");
		if (fragment2 instanceof androidx.fragment.app.b_2) {
			androidx.fragment.app.b_2 dialog2 = (androidx.fragment.app.b_2) fragment2;
			dialog2.F1();
		}
	}

	@Override
	public boolean l(h_2 parent, Preference pref) {
		// Returns false only for EditTextPreference and ListPreference, and true for every other
		// preference.
		if ((pref instanceof EditTextPreference) || (pref instanceof ListPreference)) {
			return false;
		}
		return true;
	}
}
