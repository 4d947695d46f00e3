/*
 * Decodes the source at least twice: once for its bounds, to choose a power-of-two sample size,
 * and once at that size for the preview. A third, full-size decode happens only when a flip must
 * be saved. The on-screen rotation and flip are just two fields, and each redraw rebuilds the
 * shown bitmap from the untouched preview. Nothing is written until OK. Cancel, a failed decode or
 * a failed save finishes without setting a result.
 */
package com.taltero.mobile.core.theme;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.common.BitmapUtils;
import com.taltero.mobile.core.common.Logger;
import com.justsystems.atokmobile.pv.service.R;

import java.io.File;
import java.io.InputStream;

/**
 * Turns and flips one background image for the custom theme editor. It takes the editing info
 * (and a newly picked image, if any) and returns the info with a preview file in the editor's temp
 * directory; a flipped image is also written there in full, as the info's output.
 */
public class ImageEditorActivity extends ThemedActivity implements View.OnClickListener {
    /** Long side of the preview image. */
    private static final int PREVIEW_SIZE = 480;

    private ImageEditingInfo info;
    private Uri source;
    private int rotation;
    private boolean flipped;
    private int exifRotation;
    private Bitmap preview;
    private ImageView previewView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_editor);
        info = getIntent().getParcelableExtra("KEY_IMAGE_EDITING_INFO");
        Uri gallery = getIntent().getParcelableExtra("KEY_GALLERY_IMAGE_URI");
        // A newly picked image starts unturned and unflipped; only a re-edit restores the earlier
        // rotation and flip from the info.
        if (gallery != null) {
            source = gallery;
        } else {
            source = info.getSourceUri();
            rotation = info.getRotation();
            flipped = info.isFlipped();
        }
        // The EXIF turn is read from whichever source was chosen and applied to every decode, so
        // the user's rotation counts from upright.
        exifRotation = ThemeStorage.readExifRotation(getContentResolver(), source);
        previewView = (ImageView) findViewById(R.id.image_editor_preview);
        findViewById(R.id.image_editor_rotate).setOnClickListener(this);
        findViewById(R.id.image_editor_flip).setOnClickListener(this);
        findViewById(R.id.image_editor_ok).setOnClickListener(this);
        findViewById(R.id.image_editor_cancel).setOnClickListener(this);
        // A null preview means the source could not be opened or decoded, so the editor closes at
        // once.
        preview = decode(sampleSize());
        if (preview == null) {
            finish();
            return;
        }
        showPreview();
    }

    @Override
    protected void onDestroy() {
        // The view lets go of its image before the preview is recycled, so it never draws a
        // recycled bitmap.
        BitmapUtils.setImage(previewView, null);
        if (preview != null) {
            preview.recycle();
            preview = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.image_editor_rotate) {
            // Each press adds a quarter turn: 0, 90, 180, 270, then back to 0.
            rotation = (rotation + 90) % 360;
            showPreview();
        } else if (id == R.id.image_editor_flip) {
            flipped = !flipped;
            showPreview();
        } else if (id == R.id.image_editor_ok) {
            finishWithResult();
        } else if (id == R.id.image_editor_cancel) {
            finish();
        }
    }

    private void showPreview() {
        // The flip comes before the turn, each on a new bitmap, so the preview field always stays
        // the upright, unflipped decode.
        Bitmap shown = BitmapUtils.rotate(rotation, flipped ? flip(preview) : preview);
        previewView.setImageBitmap(shown);
    }

    /**
     * The preview is written unturned (the caller turns it by the info's rotation); a flip is
     * written into both the preview and the full-size output.
     */
    private void finishWithResult() {
        File tempDir = ThemeStorage.getSkinFile(this, "skins_temp");
        tempDir.mkdirs();
        File previewFile = new File(tempDir, info.getName() + ".jpg");
        Uri output = info.getOutputUri();
        // The sample size is worked out again from the source bounds and returned, so the caller
        // can decode at the same scale as the preview.
        int sampleSize = sampleSize();
        if (!ThemeStorage.saveBitmap(previewFile, flipped ? flip(preview) : preview, Bitmap.CompressFormat.JPEG)) {
            finish();
            return;
        }
        if (flipped) {
            // The full-size decode (sample 1, EXIF applied) is needed only when flipped; an
            // unflipped image keeps the info's own output Uri.
            Bitmap full = decode(1);
            File outputFile = new File(tempDir, info.getName() + "_flipped.jpg");
            if (full == null || !ThemeStorage.saveBitmap(outputFile, flip(full), Bitmap.CompressFormat.JPEG)) {
                finish();
                return;
            }
            output = Uri.fromFile(outputFile);
        }
        // The orientation extra defaults to portrait when the caller did not send it.
        ImageEditingInfo result = new ImageEditingInfo(rotation,
                getIntent().getBooleanExtra("KEY_ORIENTATION_IS_PORTRAIT", true), flipped, sampleSize,
                exifRotation, info.getName(), source, output, Uri.fromFile(previewFile));
        setResult(RESULT_OK, new Intent().putExtra("KEY_IMAGE_EDITING_INFO", result));
        finish();
    }

    private int sampleSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // loaded.
        options.inJustDecodeBounds = true;
        decode(options);
        int sample = 1;
        // Doubles while the halved long side still reaches 480. A 4000-pixel side goes 1, 2, 4, 8
        // (500 pixels) and stops before 16 (250). Bounds that could not be read leave the sample
        // at 1.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= PREVIEW_SIZE) {
            sample *= 2;
        }
        return sample;
    }

    /** The source decoded with the given sampling and turned upright by its EXIF rotation. */
    private Bitmap decode(int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = decode(options);
        // Skips the extra copy when there is no EXIF turn.
        if (bitmap == null || exifRotation == 0) {
            return bitmap;
        }
        return BitmapUtils.rotate(exifRotation, bitmap);
    }

    private Bitmap decode(BitmapFactory.Options options) {
        // Opens a new stream on each call, because a decoded stream cannot be rewound; any failure
        // is logged and reported as null.
        try (InputStream in = getContentResolver().openInputStream(source)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            Logger.logExceptionFrom("ImageEditor", e);
            return null;
        }
    }

    private static Bitmap flip(Bitmap bitmap) {
        Matrix m = new Matrix();
        // Mirrors left to right; filtering is on for the copy.
        m.preScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }
}
