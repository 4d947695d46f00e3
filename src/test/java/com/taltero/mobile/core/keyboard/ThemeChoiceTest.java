/*
 * Tests the two theme choosers by calling their gallery callbacks and clicking their buttons, then
 * reading back the preferences they write and the special-key colour that a KeyDrawer built for
 * the loaded theme paints. The new chooser stores its theme number under pref_new_theme with theme
 * type "2"; the classic list, opened from it by intent, stores under pref_theme with type "1".
 * specialKeyFill loads the current theme on every call, so it reflects the last saved choice.
 */
package com.taltero.mobile.core.keyboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;

import androidx.preference.PreferenceManager;

import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.theme.NewThemeSelectionActivity;
import com.taltero.mobile.core.theme.ThemeBase;
import com.taltero.mobile.core.theme.ThemeManager;
import com.taltero.mobile.core.theme.ThemeSelectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ThemeChoiceTest {

    @Test
    public void aThemeChosenInTheChooserIsSavedAndTheKeysDrawInItsColours() {
        Context context = RuntimeEnvironment.getApplication();
        NewThemeSelectionActivity chooser = Robolectric.buildActivity(NewThemeSelectionActivity.class).setup().get();
        Gallery gallery = chooser.findViewById(R.id.theme_gallery);

        // the fourth theme of the list: pink
        chooser.onItemClick(gallery, new View(context), 3, 3);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("4", prefs.getString(context.getString(R.string.pref_new_theme), null));
        assertEquals("2", prefs.getString(context.getString(R.string.pref_set_theme_type), null));
        // The colour is checked after the preferences, because specialKeyFill loads whichever
        // theme is saved as current.
        assertEquals(Color.rgb(236, 64, 122), specialKeyFill(context));

        // the fifth: teal
        chooser.onItemClick(gallery, new View(context), 4, 4);
        assertEquals(Color.rgb(77, 182, 172), specialKeyFill(context));
    }

    @Test
    public void cancelRightAfterASwipeKeepsTheThemeSetBefore() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Theme "2" of type "2" is set as the starting choice before the chooser opens.
        prefs.edit().putString(context.getString(R.string.pref_new_theme), "2")
                .putString(context.getString(R.string.pref_set_theme_type), "2").commit();
        NewThemeSelectionActivity chooser = Robolectric.buildActivity(NewThemeSelectionActivity.class).setup().get();

        ((Gallery) chooser.findViewById(R.id.theme_gallery)).setSelection(3);
        // Only 100 ms of posted work runs before Cancel is clicked, then a full second after it;
        // the saved theme must still be "2" once both have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        chooser.findViewById(R.id.theme_selection_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("2", prefs.getString(context.getString(R.string.pref_new_theme), null));
    }

    @Test
    public void theOldListChoosesAClassicTheme() {
        Context context = RuntimeEnvironment.getApplication();
        NewThemeSelectionActivity chooser = Robolectric.buildActivity(NewThemeSelectionActivity.class).setup().get();
        // The old-list button starts ThemeSelectionActivity by intent. Robolectric does not launch
        // it, so the test reads that intent from the shadow and builds the activity from it.
        chooser.findViewById(R.id.theme_old_list).performClick();
        Intent oldList = shadowOf(chooser).getNextStartedActivity();
        assertEquals(ThemeSelectionActivity.class.getName(), oldList.getComponent().getClassName());
        ThemeSelectionActivity classic = Robolectric.buildActivity(ThemeSelectionActivity.class, oldList).setup().get();

        // the fourth classic theme: green
        classic.onItemClick((Gallery) classic.findViewById(R.id.theme_gallery), new View(context), 3, 3);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("4", prefs.getString(context.getString(R.string.pref_theme), null));
        assertEquals("1", prefs.getString(context.getString(R.string.pref_set_theme_type), null));
        assertEquals(Color.rgb(170, 202, 6), specialKeyFill(context));
    }

    /** The fill of a special key, as the key drawer made for the loaded theme paints it. */
    private static int specialKeyFill(Context context) {
        // loadCurrentTheme is called on every use so the last saved choice is read.
        ThemeBase theme = ThemeManager.getInstance().loadCurrentTheme(context);
        // The drawer is built with the theme's own new-design flag and false as the last argument.
        KeyDrawer drawer = KeyDrawer.forTheme(context.getResources(), theme, theme.isNewTheme(), false);
        // The style of SPECIAL keys is cast to KeyPositionData, and its intKeys[0] is the fill
        // compared with the Color.rgb values in the tests.
        return ((KeyboardLayoutState.KeyPositionData) drawer.getStyle(KeyType.SPECIAL)).intKeys[0];
    }
}
