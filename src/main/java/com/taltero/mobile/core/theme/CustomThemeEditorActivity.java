/*
 * Lets the user edit a named keyboard skin: pick portrait and landscape background images, set a
 * gray foreground level, clear everything, and save. onCreate reads the theme name from the
 * intent, loadTheme builds a CustomSkin and decodes any stored backgrounds, and refreshViews
 * pushes that state into the previews and seek bar. Picked images come back in onActivityResult,
 * are downsampled and rotated by decodeSampledBitmap, and mark their side as modified. saveTheme
 * writes only the modified images as JPEG files into the skin folder, then the skin itself, and
 * finishes; the modified flag drives the confirm-on-back dialog.
 */
package com.taltero.mobile.core.theme;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.common.ImageSize;
import com.taltero.mobile.core.common.Logger;
import com.justsystems.atokmobile.pv.service.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import dialog.DialogFactory;

/**
 * Holds the loaded skin plus two in-memory background bitmaps; the activity recycles these bitmaps
 * when a new pick replaces them, when dialog 3 removes the landscape one, and in onDestroy.
 */
public class CustomThemeEditorActivity extends ThemedActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Request code for the portrait image picker; onActivityResult treats 1 as portrait and 2
     * (MENU_SAVE) as landscape, so these values must stay in step with that method.
     */
    private static final int MENU_LOAD = 1;
    private static final int MENU_SAVE = 2;

    /**
     * ID of clear backgrounds dialog
     */
    private static final int CLEAR_BACKGROUNDS_ID = 4;

    /**
     * portrait image view
     */
    private ImageView portraitPreview;

    /**
     * landscape image view
     */
    private ImageView landscapePreview;

    /**
     * portrait subtitle
     */
    private TextView portraitSubtitle;

    /**
     * landscape subtitle
     */
    private TextView landscapeSubtitle;

    /**
     * foreground seek bar
     */
    private SeekBar foreSeekBar;

    /**
     * foreground value
     */
    private TextView foreValue;

    /**
     * Name of the skin being edited, empty when the intent gives none; an empty name makes saving
     * ask for a name first.
     */
    private String themeName;

    /**
     * True only for the names "Custom1" and "Custom2"; picks which set of default background
     * drawables to show and which name selects the black default foreground.
     */
    private boolean isCustomTheme;

    /**
     * Skin settings loaded by loadTheme; its foreground field is changed directly by the seek bar
     * and written by saveTheme.
     */
    private CustomSkin skin;

    /**
     * whether the theme is modified
     */
    private boolean modified;

    /**
     * activity callback
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing or empty extra leaves the default title and becomes "", so later code never
        // sees null from here.
        String themeName = intent.getStringExtra("themeName");
        if (themeName != null && themeName.length() > 0)
            setTitle(themeName);
        else
            themeName = "";
        this.themeName = themeName;

        if (this.themeName.equals("Custom1") || this.themeName.equals("Custom2"))
            isCustomTheme = true;
        else
            isCustomTheme = false;

        setContentView(R.layout.theme_editor);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // All change flags start false here; loadTheme below sets modified to true again for an
        // unnamed theme.
        modified = false;
        portraitModified = false;
        landscapeModified = false;
        /*
         * setup each controls
         */
        portraitPreview = findViewById(R.id.theme_image_preview);
        landscapePreview = findViewById(R.id.theme_image_land_preview);
        portraitSubtitle = findViewById(R.id.theme_image_sub);
        landscapeSubtitle = findViewById(R.id.theme_image_land_sub);

        foreSeekBar = findViewById(R.id.theme_fore_seek);
        foreSeekBar.setOnSeekBarChangeListener(this);
        foreValue = findViewById(R.id.theme_fore_value);

        findViewById(R.id.theme_image).setOnClickListener(this);
        findViewById(R.id.theme_image_land).setOnClickListener(this);
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);

        // Order matters: loadTheme must create skin before refreshViews reads skin.foreground.
        loadTheme();
        refreshViews();
    }

    /**
     * Shows the picked or stored image in each preview, or a built-in drawable with the subtitle
     * visible when no image is set. The landscape preview falls back to the portrait bitmap before
     * the drawable.
     */
    private void updatePreviews() {
        if (portraitBitmap != null) {
            portraitPreview.setImageBitmap(portraitBitmap);
            portraitPreview.invalidate();
            portraitSubtitle.setVisibility(View.GONE);
        } else {
            final int portraitImageId;
            // Non-custom themes are matched by the name "カスタム2", custom ones by "Custom2"; any
            // other name gets the first drawable of its set.
            if (!isCustomTheme) {
                if ("カスタム2".equals(themeName))
                    portraitImageId = R.drawable.custom2_kbd_bg;
                else
                    portraitImageId = R.drawable.custom1_kbd_bg;
            } else if ("Custom2".equals(themeName)) {
                portraitImageId = R.drawable.new_custom2_kbd_bg;
            } else
                portraitImageId = R.drawable.new_custom1_kbd_bg;
            portraitPreview.setImageResource(portraitImageId);
            portraitSubtitle.setVisibility(View.VISIBLE);
        }

        if (landscapeBitmap != null) {
            landscapePreview.setImageBitmap(landscapeBitmap);
            landscapeSubtitle.setVisibility(View.GONE);
        } else {
            // The subtitle stays visible here even though the portrait image is shown, since the
            // landscape side has no image of its own.
            if (portraitBitmap != null) {
                /* use portraitBitmap */
                landscapePreview.setImageBitmap(portraitBitmap);
            } else {
                final int landscapeImageId;
                if (!isCustomTheme) {
                    if ("カスタム2".equals(themeName))
                        landscapeImageId = R.drawable.custom2_kbd_bg;
                    else
                        landscapeImageId = R.drawable.custom1_kbd_bg;
                } else if ("Custom2".equals(themeName)) {
                    landscapeImageId = R.drawable.new_custom2_kbd_bg;
                } else
                    landscapeImageId = R.drawable.new_custom1_kbd_bg;
                landscapePreview.setImageResource(landscapeImageId);
            }
            landscapeSubtitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The foreground is always a gray with equal channels, so the red channel is its 0-255 level.
     * The label is drawn in that gray with an inverted shadow, e.g. level 200 gives a shadow of
     * 55. Passing true also moves the seek bar; onProgressChanged passes false because the bar
     * already holds that value.
     */
    private void updateForeValue(final boolean fromUser) {
        int rgb = skin.foreground;
        int color = Color.red(rgb);
        foreValue.setText(Integer.toString(color));
        foreValue.setTextColor(rgb);
        int shadow = 0xFF - color;
        foreValue.setShadowLayer(1.5f, 1.5f, 1.5f, Color.rgb(shadow, shadow, shadow));
        if (fromUser) {
            foreSeekBar.setProgress(color);
        }
    }

    /**
     * setProgress inside updateForeValue can fire onProgressChanged, which sets modified to false
     * for a non-user change, so callers must set modified after this call.
     */
    private void refreshViews() {
        updatePreviews();
        updateForeValue(true);
    }

    /**
     * Returns the full screen size in the requested orientation regardless of the current one: for
     * 1080x2340 metrics, portrait gives 1080x2340 and landscape 2340x1080.
     */
    static private ImageSize getPreviewSize(Context context, final boolean isLandscape) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int w = Math.min(dm.widthPixels, dm.heightPixels);
        int h = Math.max(dm.widthPixels, dm.heightPixels);
        if (isLandscape)
            return new ImageSize(h, w);
        else
            return new ImageSize(w, h);
    }

    /**
     * Deletes the stored skin folder, reloads defaults and redraws; modified is set after
     * refreshViews so the seek-bar callback cannot reset it, and the per-side flags are cleared
     * because nothing is left to write.
     */
    private void clearTheme() {
        if (themeName != null && themeName.length() > 0) {
            // With an empty name nothing is deleted and only the in-memory state is reset.
            ThemeStorage.deleteRecursive(ThemeStorage.getSkinFile(this, themeName));
        }
        loadTheme();
        refreshViews();
        modified = true;
        portraitModified = false;
        landscapeModified = false;

        // Scrolls back to the top so the reset previews are in view.
        final ScrollView scrollView = findViewById(R.id.scrollView);
        scrollView.fullScroll(ScrollView.FOCUS_UP);

        Toast.makeText(this, R.string.message_done_clear, Toast.LENGTH_SHORT).show();
    }

    private void recycleBitmaps() {
        if (portraitBitmap != null) {
            portraitBitmap.recycle();
            portraitBitmap = null;
        }
        if (landscapeBitmap != null) {
            landscapeBitmap.recycle();
            landscapeBitmap = null;
        }
    }

    /**
     * Decodes the picked image at reduced size for one orientation and applies its EXIF rotation,
     * returning null when the URI is null or decoding fails. The stream is opened twice: once to
     * read bounds only and once to decode the pixels.
     */
    static private Bitmap decodeSampledBitmap(final ContentResolver cr, final Context context,
                                              final Uri u, final boolean isLandscape) {
        if (u == null)
            return null;

        Bitmap result = null;
        InputStream is = null;
        try {
            /* decode image information only  */
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            is = cr.openInputStream(u);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            is = null;

            /* calculate sampled size */
            final int orientation = ThemeStorage.readExifRotation(cr, u);
            final ImageSize size = getPreviewSize(context, isLandscape);
            int w, h;
            // At 90 or 270 degrees the stored image is sideways, so width and height are swapped
            // to compare it with the screen as it will be shown.
            if (orientation == 90 || orientation == 270) {
                w = options.outHeight;
                h = options.outWidth;
            } else {
                w = options.outWidth;
                h = options.outHeight;
            }
            // Integer division gives whole-number ratios and the larger one wins. On a 1080x1920
            // portrait screen a 3000x4000 image gives 2 and 2, so scale 2; a 1200x800 image gives
            // 1 and 0, raised below to 3 because one side is at least 1000, while an 800x600 image
            // gets 2.
            int wscale = w / size.width;
            int hscale = h / size.height;
            int scale = Math.max(wscale, hscale);
            // The scale is never below 2, so every picked image is decoded at reduced size.
            if (scale < 2) {
                if (options.outWidth >= 1000 || options.outHeight >= 1000)
                    scale = 3;
                else
                    scale = 2;
            }

            /* decode with sampling */
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;
            is = cr.openInputStream(u);
            result = BitmapFactory.decodeStream(is, null, options);
            is.close();
            is = null;

            /* rotate bitmap */
            if (orientation > 0) {
                // The rotated copy replaces result and the unrotated bitmap is recycled straight
                // after, so only one decoded bitmap is kept.
                final Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                final Bitmap tmp = result;
                result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(),
                        matrix, true);
                tmp.recycle();
            }
        } catch (Exception e) {
            // Any exception is only logged; result keeps what it held at that point, null if
            // decoding had not finished.
            Logger.logExceptionFrom("ThemeEditor", e);
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e2) {
                    Logger.logExceptionFrom("ThemeEditor", e2);
                }
        }
        return result;
    }

    /**
     * Current backgrounds, null when none; a null landscape bitmap means the portrait one is shown
     * in its place.
     */
    private Bitmap portraitBitmap, landscapeBitmap;
    /**
     * Mark which background files saveTheme must rewrite; a true flag with a null bitmap makes
     * saveBitmap delete that file.
     */
    private boolean portraitModified, landscapeModified;

    /**
     * Rebuilds skin and both bitmaps from storage for themeName. An unnamed theme counts as
     * modified from the start and decodes its backgrounds with a null folder.
     */
    private void loadTheme() {
        modified = themeName == null || themeName.length() <= 0;
        final File skinsDir = ThemeStorage.getSkinsDir(this);
        final int defaultForeground;
        // The default foreground is black for the second custom theme under either naming and
        // white otherwise.
        if (isCustomTheme ? "Custom2".equals(themeName) : "カスタム2".equals(themeName))
            defaultForeground = Color.BLACK;
        else
            defaultForeground = Color.WHITE;
        skin = new CustomSkin(skinsDir, defaultForeground);
        skin.load(themeName);

        File dir = null;
        if (!modified)
            dir = ThemeStorage.childFile(skinsDir, themeName);
        // Index 1 is read as the portrait background and 2 as the landscape one.
        portraitBitmap = ThemeStorage.decodeBackground(dir, 1, null);
        landscapeBitmap = ThemeStorage.decodeBackground(dir, 2, null);
    }

    /**
     * Writes modified images and the skin under name and closes the editor, returning true only
     * when every write succeeded. An empty name shows dialog 1, whose OK button calls back here
     * with the typed text. Writing stops at the first failure, leaving modified set and the
     * activity open.
     */
    private boolean saveTheme(final String name) {
        if (name == null || name.length() <= 0) {
            showDialog(1);
            return false;
        }

        /* save background images */
        File dir = ThemeStorage.getSkinFile(this, name);
        if (!dir.exists()) {
            (dir).mkdir();
        }
        File file;
        final Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        // Only sides changed in this session are written, so an untouched stored image stays as it
        // is.
        if (portraitModified) {
            file = new File(dir, "kbd_bg.jpg");
            if (!saveBitmap(portraitBitmap, file, format))
                return false;
        }
        if (landscapeModified) {
            file = new File(dir, "kbd_bg_land.jpg");
            if (!saveBitmap(landscapeBitmap, file, format))
                return false;
        }

        // The skin is saved after the images, so a failed image write leaves its settings unsaved
        // too.
        if (!skin.save(name))
            return false;
        modified = false;
        finish();
        return true;
    }

    /**
     * Writes the bitmap at quality 100 through a buffered stream and returns true only when
     * compress and flush finish without IOException; an error while closing is ignored and does
     * not change the result.
     */
    private static boolean compressToFile(final File file, final Bitmap bitmap,
                                          final Bitmap.CompressFormat format) {
        boolean result = false;
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            os = new BufferedOutputStream(os);
            bitmap.compress(format, 100, os);
            os.flush();
            result = true;
        } catch (IOException e) {
            // result stays false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e2) {
                    // ignore.
                }
            }
        }
        return result;
    }

    /**
     * A null bitmap means the background was removed, so its file is deleted and the call still
     * counts as successful.
     */
    private static boolean saveBitmap(final Bitmap bitmap, final File file,
                                      final Bitmap.CompressFormat format) {
        boolean result;
        if (bitmap != null) {
            result = compressToFile(file, bitmap, format);
        } else {
            result = true;
            file.delete();
        }
        return result;
    }

    /**
     * Opens the system content chooser for any image type; the result arrives in onActivityResult
     * under requestCode.
     */
    private void pickImage(final int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent intent) {
        // A cancelled pick or a missing result intent changes nothing.
        if (intent == null)
            return;
        if (resultCode != RESULT_OK)
            return;
        Uri u = intent.getData();
        if (requestCode == 1) {
            final Bitmap bitmap = decodeSampledBitmap(getContentResolver(), this, u, false);
            if (bitmap == null) {
                Toast.makeText(this, R.string.message_cannot_load, Toast.LENGTH_LONG).show();
            } else {
                // Picking a new portrait while a landscape image exists asks whether to drop the
                // landscape one; the portrait image is replaced either way.
                if (landscapeBitmap != null)
                    showDialog(3);
                // The old bitmap is recycled only after a new one decoded, so a failed pick keeps
                // the previous image.
                if (portraitBitmap != null)
                    portraitBitmap.recycle();
                portraitBitmap = bitmap;
                modified = true;
                portraitModified = true;
                updatePreviews();
            }
        } else if (requestCode == 2) {
            final Bitmap bitmap = decodeSampledBitmap(getContentResolver(), this, u, true);
            if (bitmap == null) {
                Toast.makeText(this, R.string.message_cannot_load, Toast.LENGTH_LONG).show();
            } else {
                if (landscapeBitmap != null)
                    landscapeBitmap.recycle();
                landscapeBitmap = bitmap;
                modified = true;
                landscapeModified = true;
                updatePreviews();
            }
        }
    }

    /**
     * The two image areas start pickers with request codes 1 and 2, clear asks for confirmation,
     * save uses the current name, and cancel closes without the unsaved-changes prompt.
     */
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.theme_image:
                pickImage(MENU_LOAD);
                break;
            case R.id.theme_image_land:
                pickImage(MENU_SAVE);
                break;
            case R.id.clear:
                showDialog(CLEAR_BACKGROUNDS_ID);
                break;
            case R.id.save:
                saveTheme(themeName);
                break;
            case R.id.cancel:
                finish();
                break;
        }
    }

    /**
     * Builds the dialogs by id: 1 prompts for a theme name and saves with it, 2 confirms closing
     * with unsaved changes, 3 offers to remove the landscape image, and CLEAR_BACKGROUNDS_ID
     * confirms clearing the whole skin.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final DialogInterface.OnClickListener l;
        switch (id) {
            case 1:
                final EditText edit = new EditText(this);
                l = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            saveTheme(edit.getText().toString());
                    }
                };
                return DialogFactory.newBuilder(this)
                        .setTitle(R.string.dialog_title_save_theme)
                        .setView(edit)
                        .setPositiveButton(R.string.ok, l)
                        .setNegativeButton(R.string.cancel, l)
                        .create();
            case 2:
                l = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            finish();
                    }
                };
                return DialogFactory.newBuilder(this)
                        .setMessage( R.string.dialog_message_confirm_close)
                        .setPositiveButton(R.string.ok, l)
                        .setNegativeButton(R.string.cancel, null)
                        .create();
            case 3:
                l = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Removing the landscape image sets landscapeModified so the next save
                            // deletes its stored file, and the preview falls back to the portrait
                            // image.
                            if (landscapeBitmap != null) {
                                landscapeBitmap.recycle();
                                landscapeBitmap = null;
                                landscapeModified = true;
                                updatePreviews();
                            }
                        }
                    }
                };
                return DialogFactory.newBuilder(this)
                        .setMessage(R.string.dialog_message_confirm_clear_land)
                        .setPositiveButton(R.string.yes, l)
                        .setNegativeButton(R.string.no, null)
                        .create();

            case CLEAR_BACKGROUNDS_ID:
                l = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            clearTheme();
                    }
                };
                return DialogFactory.newBuilder(this)
                        .setMessage(R.string.dialog_message_confirm_clear)
                        .setPositiveButton(R.string.ok, l)
                        .setNegativeButton(R.string.cancel, null)
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the bitmap memory held for the previews once the activity is gone.
        recycleBitmaps();
    }

    /**
     * key down callback
     *
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with unsaved changes opens the close confirmation (dialog 2) and consumes the key.
        if (modified && keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(2);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps the seek bar level to an equal-channel gray, clamped to 0-255. modified follows
     * fromUser, so a programmatic setProgress marks the theme as unchanged. The label is refreshed
     * with false so the bar is not set again from inside its own callback.
     */
    public void onProgressChanged(final SeekBar seekBar, int progress, final boolean fromUser) {
        modified = fromUser;
        progress = Math.max(progress, 0);
        progress = Math.min(progress, 0xFF);
        skin.foreground = Color.rgb(progress, progress, progress);
        updateForeValue(false);
    }

    public void onStartTrackingTouch(final SeekBar seekBar) {
        // do nothing.
    }

    public void onStopTrackingTouch(final SeekBar seekBar) {
        // do nothing.
    }
}
