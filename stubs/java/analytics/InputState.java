/*
 * create ignores the fragment and returns a new instance on each call; registered as a listener,
 * it reacts to no change.
 */
package analytics;

import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

/**
 * Stand-in for the analytics service's recorder of setting changes on a settings screen, an
 * outside service: it records and sends nothing.
 */
public final class InputState implements SharedPreferences.OnSharedPreferenceChangeListener {
    private InputState() {
    }

    public static InputState create(Fragment fragment) {
        return new InputState();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    }

    public void onValueChanged(String key, String oldValue, String newValue) {
    }

    public void onPreferenceClicked(Preference preference) {
    }
}
