package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the image cropper library's crop screen (the library is not served by a
 * registry). It crops the image given as the intent's data at once, without a screen: the
 * largest centred area with the aspect of the requested output size, scaled to that size, saved
 * as a JPEG in the cache directory, whose uri is returned through getResultIntent.
 */
public class CropImageActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CropImageOptions options = getIntent().getParcelableExtra("CROP_IMAGE_EXTRA_OPTIONS");
        Uri output = null;
        Exception error = null;
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            Bitmap source = BitmapFactory.decodeStream(in);
            Bitmap cropped = crop(source, options == null ? 0 : options.outputRequestWidth,
                    options == null ? 0 : options.outputRequestHeight);
            File file = new File(getCacheDir(), "cropped.jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            output = Uri.fromFile(file);
        } catch (Exception e) {
            error = e;
        }
        setResult(error == null ? Activity.RESULT_OK : 204, getResultIntent(output, error, 1));
        finish();
    }

    static Bitmap crop(Bitmap source, int width, int height) {
        if (width <= 0 || height <= 0) {
            return source;
        }
        int cropWidth = source.getWidth();
        int cropHeight = (int) ((long) cropWidth * height / width);
        if (cropHeight > source.getHeight()) {
            cropHeight = source.getHeight();
            cropWidth = (int) ((long) cropHeight * width / height);
        }
        Bitmap area = Bitmap.createBitmap(source, (source.getWidth() - cropWidth) / 2,
                (source.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
        return Bitmap.createScaledBitmap(area, width, height, true);
    }

    protected Intent getResultIntent(Uri uri, Exception error, int sampleSize) {
        Intent result = new Intent();
        result.setData(uri);
        result.putExtra("CROP_IMAGE_EXTRA_RESULT", uri);
        if (error != null) {
            result.putExtra("CROP_IMAGE_EXTRA_ERROR", error.toString());
        }
        result.putExtra("CROP_IMAGE_EXTRA_SAMPLE_SIZE", sampleSize);
        return result;
    }
}
