package config;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.cloud.CloudTokenManager;
import com.taltero.mobile.core.common.CandidateView2;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.ThemedTextSize;
import com.taltero.mobile.core.dictionary.UserDictionary;
import com.taltero.mobile.core.dictionary.UserDictionaryManager;
import com.taltero.mobile.core.sync.AtokSyncIntentService;
import com.taltero.mobile.core.sync.SyncFragment;
import com.taltero.mobile.core.theme.NewCustomThemeEditorActivity;
import com.taltero.mobile.core.theme.ThemeBase;
import com.justsystems.atokmobile.pv.fixedform.SentenceProvider;
import com.justsystems.atokmobile.pv.service.AtokControlPanel;
import com.justsystems.atokmobile.pv.service.AtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;
import app.prefs.PreferenceReader;
import session.SessionPool;
import settings.SettingsLoader;

public abstract class AppBridge {
	public final static String SENTENCE_PROVIDER_CLASS_NAME = SentenceProvider.class.getName();
	public final static Class CONTROL_PANEL_CLASS = AtokControlPanel.class;
	public final static Class INPUT_METHOD_SERVICE_CLASS = AtokInputMethodService.class;

	public static int getTenkeyInputMode(PreferenceReader prefReader) {
		// A stored -1 is treated like the default, so the result is mode 1.
		int parsedInt = prefReader.getParsedInt(R.string.pref_kbd_tenkey_input, 1);
		if (parsedInt == -1) {
			return 1;
		}
		return parsedInt;
	}

	public static boolean isLandscape() {
		// Landscape is only reported while cloud sync is enabled; 2 is
		// Configuration.ORIENTATION_LANDSCAPE.
		if (CompatUtils.isCloudSyncEnabled() && BaseAtok.getContext().getResources().getConfiguration().orientation == 2) {
			return true;
		}
		return false;
	}

	public static boolean isLandscapeFor(Resources resources) {
		// Same check as isLandscape, but against the given resources instead of the global
		// context.
		if (CompatUtils.isCloudSyncEnabled() && resources.getConfiguration().orientation == 2) {
			return true;
		}
		return false;
	}

	public static boolean isEnabled(Context context) {
		return true;
	}

	public static boolean isSyncAvailable(Context context) {
		// Both conditions are required; a licence without the running sync service reports false.
		return (CompatUtils.isLicensed() && CompatUtils.isServiceRunning(context, AtokSyncIntentService.class.getCanonicalName()));
	}

	public static void flushSession(Context context) {
		// acquire may return null, in which case nothing is flushed; otherwise the lease is
		// released even when flush throws.
		SessionPool.Lease lease = SessionPool.getInstance(context).acquire();
		if (lease != null) {
			try {
				lease.getSession().flush();
			} finally {
				lease.release();
			}
		}
	}

	public static void reloadSettings(Context context) {
		SettingsLoader.reload(context, true);
	}

	public static void resetCloud() {
		CloudTokenManager.resetInstance();
	}

	public static CandidateView2 createView(Resources resources, int paletteId, int usePalette, ThemeBase theme) {
		return new ThemedTextSize(resources, paletteId, usePalette, theme);
	}

	public static UserDictionary createDictionary() {
		return new UserDictionaryManager();
	}

	public static Intent createThemeEditorIntent(Context context, String startWith) {
		Intent intent = new Intent(context, NewCustomThemeEditorActivity.class);
		// With a null name the extra is left unset.
		if (startWith != null) {
			intent.putExtra("themeName", startWith);
		}
		return intent;
	}

	public static Fragment createSyncFragment() {
		return new SyncFragment();
	}
}
