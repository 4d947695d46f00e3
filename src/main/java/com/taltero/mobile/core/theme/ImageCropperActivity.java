/*
 * Extends the cropper library's crop screen to add the requested output width and height to its
 * result, hide the up arrow and apply edge-to-edge insets.
 */
package com.taltero.mobile.core.theme;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.ActionBar;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.theartofdev.edmodo.cropper.CropImageOptions;

public class ImageCropperActivity extends CropImageActivity {
    private EdgeToEdgeActivity.EdgeToEdgeInsetsHelper edgeToEdgeHelper = new EdgeToEdgeActivity.EdgeToEdgeInsetsHelper();

    @Override
    protected Intent getResultIntent(Uri uri, Exception exc, int requestedSize) {
        Intent result;
        Parcelable optionsParcel = getIntent().getParcelableExtra("CROP_IMAGE_EXTRA_OPTIONS");
        result = super.getResultIntent(uri, exc, requestedSize);
        if(optionsParcel != null && optionsParcel instanceof CropImageOptions) {
            CropImageOptions options = (CropImageOptions) optionsParcel;
            result.putExtra("KEY_CROP_WIDTH", options.outputRequestWidth);
            result.putExtra("KEY_CROP_HEIGHT", options.outputRequestHeight);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        // The up arrow is hidden only when an action bar exists.
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(false);
        }
        edgeToEdgeHelper.install(this, null);
    }
}
