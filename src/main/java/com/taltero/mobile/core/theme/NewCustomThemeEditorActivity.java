/*
 * Lets the user edit a custom keyboard theme: background images for portrait and landscape, a gray
 * foreground level, background transparency and a repositioning mode. onCreate clears and
 * recreates a temp directory, loadTheme reads the stored CustomSkin and background bitmaps, and
 * refreshUi pushes those values into the widgets. An image is chosen through the system picker,
 * passed to ImageEditorActivity, and comes back as an ImageEditingInfo plus a preview bitmap in
 * onActivityResult. Saving runs in SaveThemeTask, which reads portraitInfo, landInfo, landBitmap
 * and customSkin from the activity through a weak reference, writes JPEG files and the skin
 * config, then returns a status code. Code 0 finishes the activity; any other code is passed to
 * showOperationDialog.
 */
package com.taltero.mobile.core.theme;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.common.BitmapUtils;
import com.taltero.mobile.core.common.ImageSize;
import com.taltero.mobile.core.common.Logger;
import com.justsystems.atokmobile.pv.service.R;

import analytics.Analytics;
import dialog.DialogFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class NewCustomThemeEditorActivity extends ThemedActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Request codes for startActivityForResult. The first two return a picked image URI; the last
     * two return from ImageEditorActivity with an ImageEditingInfo extra. onActivityResult
     * switches on them.
     */
    private static final int ACTIVITY_RESULT_PORTRAIT = 1;
    private static final int ACTIVITY_RESULT_LAND = 2;
    private static final int ACTIVITY_RESULT_EDIT_PORTRAIT = 3;
    private static final int ACTIVITY_RESULT_EDIT_LAND = 4;

    /**
     * Paired temp names. createEditingInfo swaps between the plain and ALT name each time an image
     * is re-edited, so the new info never reuses the current info's name.
     */
    private static final String TEMP_EDIT_PORTRAIT = "skins_temp_a";
    private static final String TEMP_EDIT_PORTRAIT_ALT = "skins_temp_b";
    private static final String TEMP_EDIT_LAND = "skins_temp_land_a";
    private static final String TEMP_EDIT_LAND_ALT = "skins_temp_land_b";
    /**
     * Temp directory under the skin storage. It is deleted and recreated in onCreate and deleted
     * again in onDestroy.
     */
    private static final String TEMP_DIR_NAME = "skins_temp";

    /**
     * Divisor for an image's long side in the full-size branch of calcSampleSize.
     */
    private static final long MAX_PIXCEL_OF_SHORT_SIDE = 1980;

    /**
     * Unsaved-change flag. It is set by image edits, user seek bar moves and clearing, and cleared
     * by a successful save. onKeyDown checks it before letting back close the screen.
     */
    private boolean dirty;
    private boolean isCustomTheme;
    private String themeName;
    private Dialog dialog = null;
    private ImageView portraitPreview;
    private ImageView landPreview;
    private Bitmap portraitBitmap;
    private Bitmap landBitmap;
    private TextView portraitSubText;
    private TextView landSubText;
    private SeekBar foreSeek;
    private SeekBar transparencySeek;
    private TextView foreValue;
    private TextView transparencyValue;
    private Spinner repositioningSpinner;
    private File tempDir = null;
    private ImageEditingInfo portraitInfo = null;
    private ImageEditingInfo landInfo = null;
    private SaveThemeTask saveTask = null;

    private CustomSkin customSkin;
    /**
     * Seek bar position for transparency, kept equal to background.transparency minus 64.
     */
    private int transparencyProgress;

    /**
     * Saves off the main thread. doInBackground returns 0 on success, 1 when the name is empty and
     * 5 on any failure. onPostExecute hands the code to onSaveResult on the main thread. Each
     * helper re-reads the weak reference and gives up if the activity is gone.
     */
    private class SaveThemeTask extends AsyncTask<Integer, Void, Integer> {
        private final String themeName;
        private final WeakReference<NewCustomThemeEditorActivity> activityRef;

        private SaveThemeTask(NewCustomThemeEditorActivity activity, String themeName) {
            this.activityRef = new WeakReference<NewCustomThemeEditorActivity>(activity);
            this.themeName = themeName;
        }

        /**
         * Gives the screen size in portrait form (short side as width) whatever the current
         * orientation, swapped for landscape. For 1080x2340 metrics it returns 1080x2340 for
         * portrait and 2340x1080 for land.
         */
        private ImageSize getScreenSize(Context context, boolean isLand) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
            int screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);

            if (isLand) {
                // switch width and height
                int temp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }

            return new ImageSize(screenWidth, screenHeight);
        }

        /**
         * Chooses BitmapFactory's inSampleSize. With original set, the image's long side is
         * divided by both the screen's long side and MAX_PIXCEL_OF_SHORT_SIDE, and the larger
         * ratio is rounded up: a 4000 px side on a 2000 px screen gives 2.0 and about 2.02, so 3.
         * Otherwise the image is compared with the target screen, and the result is never below 2.
         */
        private int calcSampleSize(Context context, boolean isLand, boolean original,
                                   BitmapFactory.Options option, int rotation) {
            int scale;
            if (original) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                final int screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);

                final float imageLongSide = Math.max(option.outHeight, option.outWidth);
                float screenSideScale = imageLongSide / screenHeight;
                float resolutionScale = imageLongSide / MAX_PIXCEL_OF_SHORT_SIDE;
                scale = (int) Math.ceil(Math.max(screenSideScale, resolutionScale));
            } else {
                ImageSize screenSize = getScreenSize(context, isLand);

                float widthScale;
                float heightScale;
                // Rotation of 90 or 270 means the image will be turned, so its height is matched
                // against screen width and its width against screen height.
                if (rotation == 90 || rotation == 270) {
                    // width and height are swapped
                    widthScale = (float) option.outHeight / screenSize.width;
                    heightScale = (float) option.outWidth / screenSize.height;
                } else {
                    widthScale = (float) option.outWidth / screenSize.width;
                    heightScale = (float) option.outHeight / screenSize.height;
                }

                // Example: a 3000x4000 image for a 1080x2340 portrait screen gives about 2.78 and
                // 1.71, so the scale is 3. An 800x600 image gives ratios under 1 and rounds up to
                // 1. It is then raised to 2 because both sides are under 1000; a larger image
                // would be raised to 3.
                scale = (int) Math.ceil(Math.max(widthScale, heightScale));
                if (scale < 2) {
                    if (option.outWidth < 1000 && option.outHeight < 1000) {
                        scale = 2;
                    } else {
                        scale = 3;
                    }
                }
            }
            return scale;
        }

        /**
         * Two-pass decode. The first pass reads only the bounds, then the EXIF rotation is read
         * and the sample size chosen. The second pass decodes the pixels, and the result is
         * rotated upright. It returns null for a null URI, a destroyed activity, or any exception,
         * which is logged.
         */
        private Bitmap loadBitmap(Uri uri, boolean isLand, boolean fullSize) {
            if (uri == null) {
                return null;
            }
            NewCustomThemeEditorActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            final Context appContext = activity.getApplicationContext();
            final ContentResolver resolver = appContext.getContentResolver();

            Bitmap bitmap = null;
            InputStream stream = null;
            int rotation = 0;
            try {
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inJustDecodeBounds = true;
                // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
                // calcSampleSize needs these values.
                BitmapFactory.decodeStream(resolver.openInputStream(uri), null, option);

                rotation = ThemeStorage.readExifRotation(resolver, uri);

                final int scale = calcSampleSize(appContext, isLand, fullSize, option, rotation);
                // The same Options object is reused, so the bounds-only flag must be cleared or
                // the second decode would return no bitmap.
                option.inJustDecodeBounds = false;
                option.inSampleSize = scale;
                stream = resolver.openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(stream, null, option);

                // If the rotate call throws, the assignment never happens, so the unrotated decode
                // is returned.
                if (rotation > 0) {
                    try {
                        Bitmap orgBmp = bitmap;
                        bitmap = BitmapUtils.rotate(rotation, orgBmp);
                        orgBmp.recycle();
                    } catch (final Exception e) {
                        Logger.logExceptionFrom("ThemeEditor", e);
                    }
                }
            } catch (final Exception e) {
                Logger.logExceptionFrom("ThemeEditor", e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (final IOException e) {
                        Logger.logExceptionFrom("ThemeEditor", e);
                    }
                }
            }
            return bitmap;
        }

        /**
         * Copies the spinner's repositioning index and each present side's flip, sample size and
         * orientation into customSkin.background, then saves the skin under themeName. A false
         * result from save becomes a failed save. When no land info exists and the land file was
         * just deleted, background.reset() runs before the save.
         */
        private boolean applyThemeConfig(CustomSkin customSkin, ImageEditingInfo portrait,
                                         ImageEditingInfo land, String themeName, boolean deleteImage) {
            NewCustomThemeEditorActivity activity = activityRef.get();
            if (activity == null) {
                return false;
            }

            boolean ok;
            customSkin.background.repositioning = activity.repositioningSpinner.getSelectedItemPosition();
            if (portrait != null) {
                customSkin.background.portraitFlipped = portrait.isFlipped();
                customSkin.background.portraitSampleSize = portrait.getSampleSize();
                customSkin.background.portraitOrientation = portrait.getOrientation();
            }
            if (land != null) {
                customSkin.background.landFlipped = land.isFlipped();
                customSkin.background.landSampleSize = land.getSampleSize();
                customSkin.background.landOrientation = land.getOrientation();
            } else if (deleteImage) {
                customSkin.background.reset();
            }
            ok = customSkin.save(themeName);
            return ok;
        }

        /**
         * Writes one edited background into the theme folder as kbd_bg.jpg or kbd_bg_land.jpg. A
         * null info returns true and leaves any existing file untouched. A flipped image is read
         * from the editor's output URI, otherwise from the original source. The info's own
         * rotation is applied on top of the EXIF rotation done in loadBitmap. It returns false
         * when the image can't be loaded.
         */
        private boolean saveEditedImage(ImageEditingInfo info, boolean isLand, File parent) {
            if (info != null) {
                Uri source;
                if (info.isFlipped()) {
                    source = info.getOutputUri();
                } else {
                    source = info.getSourceUri();
                }

                final String name;
                if (isLand) {
                    name = "kbd_bg_land.jpg";
                } else {
                    name = "kbd_bg.jpg";
                }

                // info.isPortrait() is passed as the full-size flag, so it selects
                // calcSampleSize's long-side branch.
                Bitmap target = loadBitmap(source, isLand, info.isPortrait());
                if (target == null) {
                    return false;
                }
                if (info.getRotation() != 0) {
                    final Bitmap rotated =
                            BitmapUtils.rotate(info.getRotation(), target);
                    target.recycle();
                    target = rotated;
                }
                boolean saved = saveBitmapTo(target, new File(parent, name));
                if (target != null) {
                    target.recycle();
                }
                return saved;
            }
            return true;
        }

        /**
         * A null bitmap means the file should not exist, so it is deleted. The return stays true
         * even if the delete fails or the file was absent.
         */
        private boolean saveBitmapTo(Bitmap target, File to) {
            if (target != null) {
                return ThemeStorage.saveBitmap(to, target, Bitmap.CompressFormat.JPEG);
            }
            // no image: remove the file
            to.delete();
            return true;
        }

        /**
         * Runs the save steps in order: create the folder, write the portrait image, write the
         * land image, delete the land file if no land image remains, then write the config.
         * markSaveTime is set before any write, and resetSaveTime runs on every exit after that
         * point. Example: an empty name returns 1 before anything is touched. onSaveResult then
         * opens the name prompt, whose OK calls startSave with the typed name.
         */
        protected Integer doSave(Integer... params) {
            if (themeName == null || themeName.length() <= 0) {
                return 1;
            }

            NewCustomThemeEditorActivity activity = activityRef.get();
            if (activity == null) {
                return 5;
            }

            ThemeStorage.markSaveTime(activity.getApplicationContext());

            File dir = ThemeStorage.getSkinFile(activity, themeName);
            if (!dir.exists()) {
                dir.mkdir();
            }

            // save edited image
            if (!saveEditedImage(activity.portraitInfo, false, dir)) {
                ThemeStorage.resetSaveTime(activity.getApplicationContext());
                return 5;
            }

            if (!saveEditedImage(activity.landInfo, true, dir)) {
                ThemeStorage.resetSaveTime(activity.getApplicationContext());
                return 5;
            }

            // Both landBitmap and landInfo being null means the user has no separate landscape
            // image (for example, after choosing to clear it). The stored land file is removed so
            // landscape falls back to the portrait image.
            boolean deleteImage = false;
            if (activity.landBitmap == null && activity.landInfo == null) {
                // delete land image file
                deleteImage = saveBitmapTo(null, new File(dir, "kbd_bg_land.jpg"));
                if (!deleteImage) {
                    ThemeStorage.resetSaveTime(activity.getApplicationContext());
                    return 5;
                }
            }

            if (!applyThemeConfig(activity.customSkin, activity.portraitInfo,
                    activity.landInfo, themeName, deleteImage)) {
                ThemeStorage.resetSaveTime(activity.getApplicationContext());
                return 5;
            }

            activity.dirty = false;
            ThemeStorage.resetSaveTime(activity.getApplicationContext());
            return 0;
        }

        /**
         * On success the activity finishes, and onDestroy dismisses the progress dialog. Otherwise
         * showOperationDialog dismisses the progress dialog and shows either the name prompt (1)
         * or the save-failed alert (5).
         */
        protected void onSaveResult(Integer result) {
            final NewCustomThemeEditorActivity activity = activityRef.get();
            if (activity != null) {
                if (result == 0) {
                    activity.finish();
                } else {
                    activity.showOperationDialog(result);
                }
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return doSave(params);
        }

        @Override
        protected void onPostExecute(Integer value) {
            onSaveResult(value);
        }
    }

    /**
     * Builds the ImageEditingInfo passed to the editor. An existing info is copied with every
     * setting kept but its temp name swapped, for example skins_temp_a becomes skins_temp_b and
     * back again on the next edit. With no info it starts blank.
     */
    private ImageEditingInfo createEditingInfo(boolean isPortrait) {
        if (isPortrait) {
            final ImageEditingInfo info;
            if (portraitInfo != null) {
                final String newName;
                if (TEMP_EDIT_PORTRAIT.equals(portraitInfo.getName())) {
                    newName = TEMP_EDIT_PORTRAIT_ALT;
                } else {
                    newName = TEMP_EDIT_PORTRAIT;
                }
                info = new ImageEditingInfo(portraitInfo.getRotation(),
                        portraitInfo.isPortrait(), portraitInfo.isFlipped(),
                        portraitInfo.getSampleSize(), portraitInfo.getOrientation(),
                        newName, portraitInfo.getSourceUri(),
                        portraitInfo.getOutputUri(), portraitInfo.getPreviewUri());
            } else {
                info = new ImageEditingInfo(TEMP_EDIT_PORTRAIT, null, null, null);
            }
            return info;
        } else {
            final ImageEditingInfo info;
            if (landInfo != null) {
                final String newName;
                if (TEMP_EDIT_LAND.equals(landInfo.getName())) {
                    newName = TEMP_EDIT_LAND_ALT;
                } else {
                    newName = TEMP_EDIT_LAND;
                }
                info = new ImageEditingInfo(landInfo.getRotation(),
                        landInfo.isPortrait(), landInfo.isFlipped(),
                        landInfo.getSampleSize(), landInfo.getOrientation(),
                        newName, landInfo.getSourceUri(),
                        landInfo.getOutputUri(), landInfo.getPreviewUri());
            } else if (landBitmap == null && portraitInfo != null) {
                // re-crop from portrait image
                info = new ImageEditingInfo(portraitInfo.getRotation(),
                        portraitInfo.isPortrait(), portraitInfo.isFlipped(),
                        portraitInfo.getSampleSize(), portraitInfo.getOrientation(),
                        TEMP_EDIT_LAND, portraitInfo.getSourceUri(),
                        portraitInfo.getOutputUri(), portraitInfo.getPreviewUri());
            } else {
                info = new ImageEditingInfo(TEMP_EDIT_LAND, null, null, null);
            }
            return info;
        }
    }

    /**
     * Views are cleared before their bitmaps are recycled, so no ImageView keeps drawing a
     * recycled bitmap.
     */
    private void recycleBitmaps() {
        BitmapUtils.setImage(portraitPreview, null);
        if (portraitBitmap != null) {
            portraitBitmap.recycle();
            portraitBitmap = null;
        }

        BitmapUtils.setImage(landPreview, null);
        if (landBitmap != null) {
            landBitmap.recycle();
            landBitmap = null;
        }
    }

    /**
     * Rebuilds customSkin and the preview bitmaps from storage. An unnamed theme starts dirty, and
     * its skin folder stays null, so decodeBackground gets no folder. The fallback foreground is
     * black for the second custom theme (matched by the English or Japanese name, depending on
     * isCustomTheme) and white otherwise. The 1 and 2 arguments fill portraitBitmap and landBitmap
     * respectively.
     */
    private void loadTheme() {
        dirty = themeName == null || themeName.length() <= 0;
        File skins = ThemeStorage.getSkinsDir(this);
        final int fallbackForeColor;
        if (isCustomTheme ? "Custom2".equals(themeName)
                : "カスタム2".equals(themeName)) {
            fallbackForeColor = Color.BLACK;
        } else {
            fallbackForeColor = Color.WHITE;
        }
        customSkin = new CustomSkin(skins, fallbackForeColor);
        customSkin.load(themeName);

        // The transparency seek bar covers 0..191 and maps to 64..255, so a stored transparency of
        // 200 puts the bar at 136.
        transparencyProgress = customSkin.background.transparency - 64;
        File skin = null;
        if (!dirty) {
            skin = ThemeStorage.childFile(skins, themeName);
        }

        portraitBitmap = ThemeStorage.decodeBackground(skin, 1, null);
        landBitmap = ThemeStorage.decodeBackground(skin, 2, null);
    }

    /**
     * The temp directory is wiped first so files from an earlier session cannot leak into this
     * one. All views must be looked up before loadTheme and refreshUi, because refreshUi writes to
     * them. isCustomTheme is true only for the names Custom1 and Custom2.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tempDir = ThemeStorage.getSkinFile(getApplicationContext(), TEMP_DIR_NAME);
        if (tempDir.exists()) {
            ThemeStorage.deleteRecursive(tempDir);
        }
        tempDir.mkdir();

        String thisThemeName = getIntent().getStringExtra("themeName");
        if (thisThemeName != null && thisThemeName.length() > 0) {
            setTitle(thisThemeName);
        } else {
            thisThemeName = "";
        }
        themeName = thisThemeName;

        isCustomTheme = themeName.equals("Custom1")
                || themeName.equals("Custom2");

        setContentView(R.layout.new_theme_editor);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(mToolbar);

        dirty = false;
        portraitInfo = null;
        landInfo = null;
        portraitPreview = (ImageView) findViewById(R.id.theme_image_preview);
        landPreview = (ImageView) findViewById(R.id.theme_image_land_preview);
        portraitSubText = (TextView) findViewById(R.id.theme_image_sub);
        landSubText = (TextView) findViewById(R.id.theme_image_land_sub);
        foreSeek = (SeekBar) findViewById(R.id.theme_fore_seek);
        foreSeek.setOnSeekBarChangeListener(this);
        foreValue = (TextView) findViewById(R.id.theme_fore_value);
        transparencySeek = (SeekBar) findViewById(R.id.theme_transparency_seek);
        transparencySeek.setOnSeekBarChangeListener(this);
        transparencyValue = (TextView) findViewById(R.id.theme_transparency_value);
        repositioningSpinner = (Spinner) findViewById(R.id.repositioning);
        ArrayAdapter<CharSequence> repositioningAdapter = ArrayAdapter.createFromResource(this,
                R.array.custom_theme_repositioning, R.layout.support_simple_spinner_dropdown_item);
        repositioningSpinner.setAdapter(repositioningAdapter);
        repositioningSpinner.setSelection(0);

        findViewById(R.id.theme_image).setOnClickListener(this);
        findViewById(R.id.theme_image_land).setOnClickListener(this);
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        loadTheme();
        refreshUi();
    }

    /**
     * Cleans up in order: temp files, bitmaps, the pending save, then any shown dialog so no
     * window outlives the activity. Cancelling the task stops AsyncTask from calling
     * onPostExecute, so onSaveResult never runs against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (tempDir != null && tempDir.exists()) {
            ThemeStorage.deleteRecursive(tempDir);
        }
        recycleBitmaps();
        if (saveTask != null) {
            saveTask.cancel(true);
            saveTask = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    /**
     * Key code 4 is KEYCODE_BACK. With unsaved changes, the close confirmation is shown and the
     * event is consumed. Otherwise back behaves normally.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back key pressed
        if (dirty && keyCode == 4) {
            showOperationDialog(2);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called before the returned info is stored, so it detects the first image of the session and
     * resets repositioning to its first option.
     */
    private void resetImagesIfNone() {
        if (portraitInfo == null && landInfo == null) {
            customSkin.background.repositioning = 0;
            updateRepositioningUi();
        }
    }

    /**
     * Gallery results are passed straight to the editor. Editor results replace the side's info,
     * then load its preview, rotate it by the info's rotation and swap it into the preview bitmap.
     * A failed preview load shows a toast and sends an analytics event, but the new info has
     * already been stored by then.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }

        Uri uri;
        switch (requestCode) {
            case ACTIVITY_RESULT_PORTRAIT:
                uri = data.getData();
                if (uri == null) {
                    return;
                }
                openImageEditor(true, uri);
                break;

            case ACTIVITY_RESULT_LAND:
                uri = data.getData();
                if (uri == null) {
                    return;
                }
                openImageEditor(false, uri);
                break;

            case ACTIVITY_RESULT_EDIT_PORTRAIT:
                resetImagesIfNone();

                Bundle extras = data.getExtras();
                Parcelable p = extras.getParcelable("KEY_IMAGE_EDITING_INFO");
                if (p instanceof ImageEditingInfo) {
                    portraitInfo = (ImageEditingInfo) p;
                }

                // The Parcelable variable is reused to hold the loaded Bitmap, which is itself
                // Parcelable. It is cast back below.
                p = BitmapUtils.loadBitmap(getApplicationContext(), portraitInfo.getPreviewUri());
                if (p == null) {
                    Toast.makeText(this, R.string.message_cannot_load, Toast.LENGTH_LONG).show();
                    Analytics.getInstance().sendEvent(Analytics.EventType.ERROR_THEME_EDITOR,
                            getString(R.string.message_cannot_load), null);
                } else {
                    if (portraitBitmap != null) {
                        portraitBitmap.recycle();
                    }

                    if (portraitInfo.getRotation() == 0) {
                        portraitBitmap = (Bitmap) p;
                    } else {
                        Bitmap rotated = BitmapUtils.rotate(
                                portraitInfo.getRotation(), (Bitmap) p);
                        ((Bitmap) p).recycle();
                        portraitBitmap = rotated;
                    }
                    dirty = true;

                    // A new portrait while a separate land image exists: the user is asked whether
                    // to drop the land image so landscape falls back to the portrait one.
                    if (landBitmap != null) {
                        showOperationDialog(3);
                    }

                    updatePreviews();
                }
                break;

            case ACTIVITY_RESULT_EDIT_LAND:
                resetImagesIfNone();
                Bundle extras2 = data.getExtras();
                Parcelable p2 = extras2.getParcelable("KEY_IMAGE_EDITING_INFO");
                if (p2 instanceof ImageEditingInfo) {
                    landInfo = (ImageEditingInfo) p2;
                }

                p2 = BitmapUtils.loadBitmap(getApplicationContext(), landInfo.getPreviewUri());
                if (p2 == null) {
                    Toast.makeText(this, R.string.message_cannot_load, Toast.LENGTH_LONG).show();
                    Analytics.getInstance().sendEvent(Analytics.EventType.ERROR_THEME_EDITOR,
                            getString(R.string.message_cannot_load), null);
                } else {
                    if (landBitmap != null) {
                        landBitmap.recycle();
                    }

                    if (landInfo.getRotation() == 0) {
                        landBitmap = (Bitmap) p2;
                    } else {
                        Bitmap rotated = BitmapUtils.rotate(
                                landInfo.getRotation(), (Bitmap) p2);
                        ((Bitmap) p2).recycle();
                        landBitmap = rotated;
                    }
                    dirty = true;
                    updatePreviews();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Deletes the stored folder for a named theme, then reloads, which now yields defaults. dirty
     * is set after refreshUi, because refreshUi's setProgress calls can reach onProgressChanged
     * and overwrite dirty with false. loadTheme does not touch the edit infos, so they are cleared
     * here.
     */
    private void clearThemeData() {
        if (themeName != null && themeName.length() > 0) {
            ThemeStorage.deleteRecursive(ThemeStorage.getSkinFile(this, themeName));
        }
        loadTheme();
        refreshUi();
        dirty = true;

        portraitInfo = null;
        landInfo = null;

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.fullScroll(View.FOCUS_UP);

        Toast.makeText(this, R.string.message_done_clear, Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog can't be cancelled, so the user can't dismiss it while a save runs. It replaces
     * whatever dialog is current, keeping the single dialog field as the only tracked window.
     */
    private void showProgressDialog(int msgId) {
        if (dialog != null) {
            dialog.dismiss();
        }
        Resources res = this.getResources();
        String message = res.getString(msgId);
        ProgressDialog progress = ProgressDialog.show(this, "", message, false, false);
        dialog = progress;
    }

    /**
     * Operation codes: 1 asks for a name and saves, 2 confirms closing without saving, 3 offers to
     * drop the land image, 4 confirms clearing the theme, and 5 reports a failed save. Any other
     * code only dismisses the current dialog.
     */
    private void showOperationDialog(int operation) {
        if (dialog != null) {
            dialog.dismiss();
        }
        switch (operation) {
            case 5:
                AlertDialog.Builder builder = DialogFactory.newBuilder(this);
                builder.setMessage(R.string.dialog_message_save_failed)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });
                dialog = builder.create();
                dialog.show();
                Analytics.getInstance().sendEvent(Analytics.EventType.ERROR_THEME_EDITOR,
                        getString(R.string.dialog_message_save_failed), null);
                break;
            case 4:
                AlertDialog.Builder b_custom_2 = DialogFactory.newBuilder(this);
                b_custom_2.setMessage(R.string.dialog_message_confirm_clear)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearThemeData();
                            }
                        });
                b_custom_2.setNegativeButton(R.string.cancel, null);
                dialog = b_custom_2.create();
                dialog.show();
                break;
            case 3:
                AlertDialog.Builder b_custom_3 = DialogFactory.newBuilder(this);
                b_custom_3.setMessage(R.string.dialog_message_confirm_clear_land)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dropping both landBitmap and landInfo makes the next save delete
                                // the land file and fall back to the portrait image.
                                if (landBitmap != null) {
                                    landBitmap.recycle();
                                    landBitmap = null;
                                    landInfo = null;
                                    updatePreviews();
                                }
                            }
                        });
                b_custom_3.setNegativeButton(R.string.no, null);
                dialog = b_custom_3.create();
                dialog.show();
                break;

            case 2:
                AlertDialog.Builder b_custom_4 = DialogFactory.newBuilder(this);
                b_custom_4.setMessage(R.string.dialog_message_confirm_close)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                b_custom_4.setNegativeButton(R.string.cancel, null);
                dialog = b_custom_4.create();
                dialog.show();
                break;

            case 1:
                final EditText editor = new EditText(this);
                AlertDialog.Builder b_custom_1 = DialogFactory.newBuilder(this);
                b_custom_1.setTitle(R.string.dialog_title_save_theme);
                b_custom_1.setView(editor);
                b_custom_1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty entry makes the task return 1, which reopens this same prompt.
                        startSave(editor.getText().toString());
                    }
                });
                b_custom_1.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        });

                dialog = b_custom_1.create();
                dialog.show();
                break;

            default:
                break;
        }
    }

    /**
     * A running save is cancelled before a new one starts, so only one task's result reaches
     * onSaveResult. The progress dialog is shown right after execute. Its result is only delivered
     * later on the main thread, so the dialog exists by the time it is dismissed.
     */
    private void startSave(String name) {
        if (saveTask != null) {
            saveTask.cancel(true);
            saveTask = null;
        }
        saveTask = new SaveThemeTask(this, name);
        saveTask.execute();

        showProgressDialog(R.string.dialog_message_save_progress);
    }

    /**
     * A null gallery URI means the user is re-editing the info built by createEditingInfo. The
     * request code decides which onActivityResult branch stores the result.
     */
    private void openImageEditor(boolean isPortrait, Uri gallery) {
        final Intent intent = new Intent(this, ImageEditorActivity.class);
        intent.putExtra("KEY_ORIENTATION_IS_PORTRAIT", isPortrait);

        final ImageEditingInfo info = createEditingInfo(isPortrait);
        final int requestCode;
        if (isPortrait) {
            requestCode = ACTIVITY_RESULT_EDIT_PORTRAIT;
        } else {
            requestCode = ACTIVITY_RESULT_EDIT_LAND;
        }
        intent.putExtra("KEY_IMAGE_EDITING_INFO", info);
        if (gallery != null) {
            intent.putExtra("KEY_GALLERY_IMAGE_URI", gallery);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the system picker for any image type. The chosen URI comes back through data.getData()
     * in onActivityResult.
     */
    private void pickImage(int requestCode) {
        final Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Portrait shows its own bitmap or a default drawable picked by theme name. The sub text is
     * visible only when no own image is shown. Landscape shows its own bitmap, else the portrait
     * bitmap with the sub text visible, else the same default drawable.
     */
    private void updatePreviews() {
        if (portraitBitmap != null) {
            portraitPreview.setImageBitmap(portraitBitmap);
            portraitPreview.invalidate();
            portraitSubText.setVisibility(View.GONE);
        } else {
            final int defaultImage;
            if (isCustomTheme) {
                defaultImage = ("Custom2".equals(themeName) ? R.drawable.new_custom2_kbd_bg
                        : R.drawable.new_custom1_kbd_bg);
            } else {
                defaultImage = ("カスタム2".equals(themeName) ? R.drawable.custom2_kbd_bg
                        : R.drawable.custom1_kbd_bg);
            }
            portraitPreview.setImageResource(defaultImage);
            portraitSubText.setVisibility(View.VISIBLE);
        }

        if (landBitmap != null) {
            landPreview.setImageBitmap(landBitmap);
            landSubText.setVisibility(View.GONE);
        } else if (portraitBitmap != null) {
            landPreview.setImageBitmap(portraitBitmap);
            landSubText.setVisibility(View.VISIBLE);
        } else {
            final int defaultImage;
            if (isCustomTheme) {
                defaultImage = ("Custom2".equals(themeName) ? R.drawable.new_custom2_kbd_bg
                        : R.drawable.new_custom1_kbd_bg);
            } else {
                defaultImage = ("カスタム2".equals(themeName) ? R.drawable.custom2_kbd_bg
                        : R.drawable.custom1_kbd_bg);
            }

            landPreview.setImageResource(defaultImage);
            landSubText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The gray level is read from the red channel, since the seek bar always sets equal RGB
     * values. The shadow uses the inverse gray so the number stays readable: level 200 gets a
     * shadow of 55. adjustSeekBar is false when called from onProgressChanged, to avoid setting
     * the bar from its own callback.
     */
    private void updateForeColorUi(boolean adjustSeekBar) {
        final int foreColor = customSkin.foreground;
        final int foreColorValue = Color.red(foreColor);
        foreValue.setText(String.valueOf(foreColorValue));
        foreValue.setTextColor(foreColor);
        final int inverse = 255 - foreColorValue;
        foreValue.setShadowLayer(
                1.5f, 1.5f, 1.5f, Color.rgb(inverse, inverse, inverse));
        if (adjustSeekBar) {
            foreSeek.setProgress(foreColorValue);
        }
    }

    private void updateRepositioningUi() {
        repositioningSpinner.setSelection(customSkin.background.repositioning);
    }

    private void refreshUi() {
        updatePreviews();
        updateForeColorUi(true);
        updateTransparencyUi(true);
        updateRepositioningUi();
    }

    /**
     * The label shows the stored value (64..255) while the bar uses the offset position, so a bar
     * at 0 reads 64.
     */
    private void updateTransparencyUi(boolean adjustSeekBar) {
        final int transparency = customSkin.background.transparency;
        transparencyValue.setText(String.valueOf(transparency));
        if (adjustSeekBar) {
            transparencySeek.setProgress(transparencyProgress);
        }
    }

    /**
     * Save uses the current name, and an empty one leads to the name prompt. Cancel finishes at
     * once, even with unsaved changes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.theme_image:
                onThemeImageClicked(true);
                break;
            case R.id.theme_image_land:
                onThemeImageClicked(false);
                break;
            case R.id.clear:
                showOperationDialog(4);
                break;
            case R.id.save:
                startSave(themeName);
                break;
            case R.id.cancel:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * An existing edit is reopened in the editor; otherwise the picker is shown. For landscape,
     * the editor also opens when there is no land image but a portrait edit exists, matching
     * createEditingInfo's re-crop case. Here && binds before ||.
     */
    private void onThemeImageClicked(boolean isPortrait) {
        if (isPortrait) {
            if (portraitInfo != null) {
                openImageEditor(true, null);
            } else {
                pickImage(ACTIVITY_RESULT_PORTRAIT);
            }
        } else if (landInfo != null || landBitmap == null && portraitInfo != null) {
            openImageEditor(false, null);
        } else {
            pickImage(ACTIVITY_RESULT_LAND);
        }
    }

    /**
     * The foreground value is clamped to 0..255 and stored as a gray colour. Transparency is
     * clamped to 0..191 and stored plus 64, so a bar at 191 stores 255. dirty takes the fromUser
     * value on every change, so programmatic setProgress calls from refreshUi clear it.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (R.id.theme_fore_seek == seekBar.getId()) {
            int progress2 = Math.min(Math.max(progress, 0), 255);
            dirty = fromUser;

            customSkin.foreground = Color.rgb(progress2, progress2, progress2);
            updateForeColorUi(false);
        } else if (R.id.theme_transparency_seek == seekBar.getId()) {
            int progress3 = Math.min(Math.max(progress, 0), 191);
            dirty = fromUser;
            transparencyProgress = progress3;
            customSkin.background.transparency = progress3 + 64;
            updateTransparencyUi(false);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing.
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // do nothing
    }
}
