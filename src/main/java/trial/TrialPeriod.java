/*
 * Decides whether a trial is still running from a stored preference flag and a fixed cutoff
 * timestamp. On expiry it resets cloud and dictionary preferences through activate.
 */
package trial;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltero.mobile.core.cloud.CloudPreferences;
import com.taltero.mobile.core.lma.DateUtil;
import com.taltero.mobile.core.nantokadic.NantokaDicPrefs;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPrefs;
import com.justsystems.atokmobile.pv.service.R;

/**
 * Check trial time period.
 */
public abstract class TrialPeriod
{
	private static boolean eternal = false;

	public static void activate(Context context) {
		CloudPreferences.open(context).edit().getSessionToken().clear();
		SyncPrefs.enableSync();
		NantokaDicPrefs.from(context).beginEdit().clear().apply();
	}

	/**
	 * Check trial status.
	 */
	public static boolean checkTrial(Context context) {
		// Returns true only while the trial flag is set and today's start is not past the cutoff.
		// After the cutoff it runs activate when cloud is enabled and still returns false.
		if (isUsingTrial(context)) {
			if (isPastCutoff()) {
				if (CloudPreferences.open(context).isCloudEnabled()) {
					activate(context);
				}
			}
			else {
				return true;
			}
		}
		return false;
	}

	public static boolean isPastCutoff() {
		return DateUtil.todayStart() > 1421074800000L;
	}

	public static boolean isUsingTrial(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
			context.getString(R.string.prefname_eternal),
			Context.MODE_PRIVATE);
		// The static eternal field short-circuits the preference lookup; the preference defaults
		// to false when it was never stored.
		return eternal || pref.getBoolean(context.getString(R.string.pref_using_trial), false);
	}

	public static void clearTrial(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
			context.getString(R.string.prefname_eternal),
			Context.MODE_PRIVATE);
		// commit writes synchronously, so a following isUsingTrial call sees false.
		prefs.edit().putBoolean(context.getString(R.string.pref_using_trial), false).commit();
	}
}
