/*
 * Static helpers for loading, rotating and showing bitmaps; none of them keeps state.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public abstract class BitmapUtils {

    /**
     * Decodes the image at the uri; null when it cannot be opened or decoded.
     */
    public static Bitmap loadBitmap(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // try-with-resources closes the stream even when decoding fails; a source that is not an
        // image gives null from decodeStream.
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException | RuntimeException e) {
            Logger.logExceptionFrom("BitmapUtils", e);
            return null;
        }
    }

    /**
     * Returns a new bitmap turned clockwise by the given degrees; the source is left as it is.
     */
    public static Bitmap rotate(int degrees, Bitmap source) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        // filter=true smooths the result. For 90 or 270 degrees the new bitmap's width and height
        // are swapped, so 100x50 becomes 50x100.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
    }

    /**
     * A null bitmap clears the view, so that it no longer draws a bitmap about to be recycled.
     */
    public static void setImage(ImageView view, Bitmap bitmap) {
        if (view != null) {
            view.setImageBitmap(bitmap);
        }
    }
}
