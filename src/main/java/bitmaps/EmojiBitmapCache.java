/*
 * Makes and keeps one solid-disc bitmap per carrier pictograph code point. The methods are
 * synchronized, so concurrent callers share the one cached bitmap per code point.
 */
package bitmaps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;

/**
 * Images of the carriers' own pictographs (U+FE000 to U+FEE15), which fonts don't have. No art
 * ships for them: each is a plain solid disc whose colour tells the code points apart, made once
 * and kept.
 */
public final class EmojiBitmapCache {
    private static final int FIRST = 0xFE000;
    private static final int LAST = 0xFEE15;
    private static final int SIZE = 32;
    private static final SparseArray<Bitmap> cache = new SparseArray<>();

    private EmojiBitmapCache() {
    }

    /** Null for a code point outside the carriers' range. */
    public static synchronized Bitmap getBitmap(int codePoint) {
        // Code points outside 0xFE000 to 0xFEE15 return null and are never cached.
        if (codePoint < FIRST || codePoint > LAST) {
            return null;
        }
        Bitmap bitmap = cache.get(codePoint);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The hue steps 37 degrees per code point: 0xFE001 gets 37, and 0xFE00A gets 370 mod
            // 360, which is 10. Because 37 and 360 share no factor, hues repeat only every 360
            // code points.
            paint.setColor(Color.HSVToColor(new float[]{(codePoint - FIRST) * 37 % 360, 0.8f, 0.9f}));
            // A radius of 15 in a 32-pixel square leaves a one-pixel margin for the anti-aliased
            // edge.
            new Canvas(bitmap).drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f - 1, paint);
            cache.put(codePoint, bitmap);
        }
        return bitmap;
    }
}
