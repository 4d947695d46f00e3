/*
 * Static bridge from settings code to the keyboard's engine, service and UI classes. It reads
 * preference values, checks orientation and sync availability, and builds the views, dictionaries,
 * intents and fragments its callers ask for. flushSession is the one method that touches the
 * engine: it loads a DictionaryConfig from a raw resource, then opens, flushes and releases the
 * engine in that order. reloadSettings and resetCloud act on the shared service and token-manager
 * instances.
 */
package config;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.cloud.CloudTokenManager;
import com.taltero.mobile.core.common.CandidateView2;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.ThemedTextSize;
import com.taltero.mobile.core.dictionary.UserDictionary;
import com.taltero.mobile.core.dictionary.UserDictionaryManager;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.sync.AtokSyncIntentService;
import com.taltero.mobile.core.sync.SyncAdvancedPlusSettingsFragment;
import com.taltero.mobile.core.theme.NewCustomThemeEditorActivity;
import com.taltero.mobile.core.theme.ThemeBase;
import com.justsystems.atokmobile.pv.fixedform.SentenceProvider;
import com.justsystems.atokmobile.pv.service.AtokControlPanel;
import com.justsystems.atokmobile.pv.service.AtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;
import app.prefs.PreferenceReader;

import java.io.IOException;
import java.io.InputStream;

public abstract class AppBridge {
	/**
	 * Expose the concrete sentence provider, control panel and input method service classes to
	 * callers of this bridge.
	 */
	public final static String sentenceProviderName = SentenceProvider.class.getName();
	public final static Class controlPanelClass = AtokControlPanel.class;
	public final static Class inputMethodServiceClass = AtokInputMethodService.class;

	public static int getTenkeyInputMode(PreferenceReader prefReader) {
		// A parsed -1 is turned into 1, the same as the default passed in, so callers never get
		// -1; any other value, including other negatives, passes through unchanged.
		int parsedInt = prefReader.getParsedInt(R.string.pref_kbd_tenkey_input, 1);
		if (parsedInt == -1) {
			return 1;
		}
		return parsedInt;
	}

	public static boolean isLandscape() {
		// Orientation 2 is Configuration.ORIENTATION_LANDSCAPE, and it counts only while
		// CompatUtils.isCloudSyncEnabled() is true; with that false, every orientation yields
		// false.
		if (CompatUtils.isCloudSyncEnabled() && BaseAtok.getContext().getResources().getConfiguration().orientation == 2) {
			return true;
		}
		return false;
	}

	public static boolean isLandscapeFor(Resources resources) {
		// Same check as isLandscape, but on the given Resources instead of the BaseAtok context.
		if (CompatUtils.isCloudSyncEnabled() && resources.getConfiguration().orientation == 2) {
			return true;
		}
		return false;
	}

	public static boolean isEnabled(Context context) {
		return true;
	}

	public static boolean isSyncAvailable(Context context) {
		// Both conditions must hold: a license, and the sync service running, found by its
		// canonical class name.
		return (CompatUtils.isLicensed() && CompatUtils.isServiceRunning(context, AtokSyncIntentService.class.getCanonicalName()));
	}

	public static void flushSession(Context context) {
		// The engine's open count is the lease: a session that cannot be opened (count 0) is not
		// flushed; otherwise it is released even when flush throws.
		AtokEngine engine = AtokEngine.getInstance();
		DictionaryConfig config;
		// The config is read from the raw resource on each call, and try-with-resources closes the
		// stream; if reading fails, the method returns before the engine is opened.
		try (InputStream in = context.getResources().openRawResource(R.raw.atokengine)) {
			config = PropertiesDictionaryConfig.create(in);
		} catch (IOException e) {
			return;
		}
		if (engine.open(context, config, AtokEngine.getLicense()) > 0) {
			try {
				engine.flush();
			} finally {
				try {
					engine.release();
				} catch (IOException e) {
					// The flushed data is already written; a failed close changes nothing.
				}
			}
		}
	}

	public static void reloadSettings(Context context) {
		// A running input method rereads its settings; otherwise they are read at its next start.
		BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
		if (service != null) {
			service.reloadSettings();
		}
	}

	public static void resetCloud() {
		CloudTokenManager.resetInstance();
	}

	public static CandidateView2 createView(Resources resources, int paletteId, int usePalette, ThemeBase theme) {
		// The four arguments go unchanged into ThemedTextSize, which is returned as a
		// CandidateView2.
		return new ThemedTextSize(resources, paletteId, usePalette, theme);
	}

	public static UserDictionary createDictionary() {
		return new UserDictionaryManager();
	}

	public static Intent createThemeEditorIntent(Context context, String startWith) {
		Intent intent = new Intent(context, NewCustomThemeEditorActivity.class);
		// When startWith is null, no themeName extra is added to the intent.
		if (startWith != null) {
			intent.putExtra("themeName", startWith);
		}
		return intent;
	}

	public static Fragment createSyncFragment() {
		return new SyncAdvancedPlusSettingsFragment();
	}
}
