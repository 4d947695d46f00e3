/*
 * An ImageTheme created with black as its custom colour instead of the default white. decodeBitmap
 * ignores nResourceId and always decodes the custom2 keyboard background with the caller's
 * options.
 */
package com.taltero.mobile.core.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.justsystems.atokmobile.pv.service.R;

//
// For Custom image Theme
//
final class CustomTheme2 extends ImageTheme {
    CustomTheme2() {
        super("カスタム2", Color.BLACK);
    }

    @Override
    protected Bitmap decodeBitmap(Resources resources, int nResourceId, BitmapFactory.Options options) {
        return BitmapFactory.decodeResource(resources, R.drawable.custom2_kbd_bg, options);
    }
}
