/*
 * Drives the custom theme editor end to end under Robolectric. Seek bars set the colour and the
 * transparency, and the image is picked and edited through activity results that ShadowActivity
 * hands over. Save is then pressed, the theme is chosen in the selection screen, and the loaded
 * ThemeBase is checked. Setup clears ThemeStorage's static skinDir so the path comes from this
 * test's app.
 */
package com.taltero.mobile.core.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.SeekBar;


import com.justsystems.atokmobile.pv.service.R;

import config.AppBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NewCustomThemeEditorActivityTest {

    /** Each test has its own files directory; the app keeps the first one it sees. */
    @Before
    public void forgetSkinsDir() throws Exception {
        // The field is looked up by name, so a rename makes setup throw.
        Field skinDir = ThemeStorage.class.getDeclaredField("skinDir");
        skinDir.setAccessible(true);
        skinDir.set(null, null);
    }

    @Test
    public void aCustomThemeWithAColourAndAnImageIsSavedAndApplied() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File picked = new File(context.getCacheDir(), "picked.png");
        // A red PNG 40 by 20 pixels; the width of 40 checked at the end shows the saved background
        // came from this image.
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        NewCustomThemeEditorActivity editor = Robolectric.buildActivity(NewCustomThemeEditorActivity.class,
                AppBridge.createThemeEditorIntent(context, "Custom1")).setup().get();
        // Fore progress 200 comes back as Color.rgb(200, 200, 200), and transparency progress 100
        // is stored as the 164 asserted below.
        editor.onProgressChanged((SeekBar) editor.findViewById(R.id.theme_fore_seek), 200, true);
        editor.onProgressChanged((SeekBar) editor.findViewById(R.id.theme_transparency_seek), 100, true);

        // the portrait image: picked from the gallery, then passed through the image editor
        editor.findViewById(R.id.theme_image).performClick();
        ShadowActivity shadow = shadowOf(editor);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked file's URI comes back as the gallery result. The editor then starts the image
        // editor, whose intent is taken next.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent edit = shadow.getNextStartedActivityForResult().intent;
        ImageEditorActivity imageEditor = Robolectric.buildActivity(ImageEditorActivity.class, edit).setup().get();
        imageEditor.findViewById(R.id.image_editor_ok).performClick();
        // The image editor was built on its own, so its result code and data are handed back to
        // the theme editor by hand.
        shadow.receiveResult(edit, shadowOf(imageEditor).getResultCode(), shadowOf(imageEditor).getResultIntent());

        editor.findViewById(R.id.save).performClick();
        // Saving finishes the editor later, so the loop idles the main looper every 50 ms for up
        // to 100 rounds, about 5 seconds.
        for (int i = 0; i < 100 && !editor.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(editor.isFinishing());

        // chosen in the theme list, the keyboard's theme draws with the saved colour and image
        NewThemeSelectionActivity chooser = Robolectric.buildActivity(NewThemeSelectionActivity.class).setup().get();
        // onItemClick is called directly with position 7 and id 7, not through a touch on the
        // gallery.
        chooser.onItemClick((Gallery) chooser.findViewById(R.id.theme_gallery), new View(context), 7, 7);
        ThemeBase theme = ThemeManager.getInstance().loadCurrentTheme(context);
        assertEquals(Color.rgb(200, 200, 200), theme.keyboardBackgroundColor);
        assertEquals(164, theme.getImageSettings().transparency);
        Bitmap background = theme.loadBitmap(context);
        assertNotNull(background);
        assertEquals(40, background.getWidth());
    }
}
