/*
 * Checks that PreferenceReader.getParsedInt returns the caller's default whenever the stored value
 * is not a plain int string. That covers an absent value, an empty one, one with leading space,
 * one beyond int range, and one stored as an int rather than a string.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.justsystems.atokmobile.pv.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceReaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void parsedIntFallsBackToTheDefault() {
        PreferenceReader reader = new PreferenceReader(context);
        assertEquals(7, reader.getParsedInt(R.string.pref_prediction_delay, 7));
        PreferenceWriter.saveString(context, R.string.pref_prediction_delay, "");
        assertEquals(7, reader.getParsedInt(R.string.pref_prediction_delay, 7));
        // Leading whitespace is not trimmed before parsing, so this still yields the default.
        PreferenceWriter.saveString(context, R.string.pref_prediction_delay, " 42");
        assertEquals(7, reader.getParsedInt(R.string.pref_prediction_delay, 7));
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so parsing must fail rather than
        // wrap to a negative number.
        PreferenceWriter.saveString(context, R.string.pref_prediction_delay, "3000000000");
        assertEquals(7, reader.getParsedInt(R.string.pref_prediction_delay, 7));
        // A value stored as an int, not as the string a list preference writes.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.pref_prediction_delay), 5).commit();
        assertEquals(7, reader.getParsedInt(R.string.pref_prediction_delay, 7));
    }
}
