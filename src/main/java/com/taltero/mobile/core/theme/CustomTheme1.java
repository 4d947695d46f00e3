/*
 * An ImageTheme given only a name, so its custom colour stays white. decodeBitmap ignores
 * nResourceId and always decodes the custom1 keyboard background with the caller's options.
 */
package com.taltero.mobile.core.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.justsystems.atokmobile.pv.service.R;

//
// For Custom image Theme
//
final class CustomTheme1 extends ImageTheme {
    CustomTheme1() {
        super("カスタム1");
    }

    @Override
    protected Bitmap decodeBitmap(Resources resources, int nResourceId, BitmapFactory.Options options) {
        return BitmapFactory.decodeResource(resources, R.drawable.custom1_kbd_bg, options);
    }
}
