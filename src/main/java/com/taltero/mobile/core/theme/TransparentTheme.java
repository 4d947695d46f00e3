/*
 * An ImageTheme named "transparent" with a fixed custom colour; decodeBitmap always returns null,
 * and isNewTheme reports the family passed to the constructor, which ThemeManager checks before
 * reusing it.
 */
package com.taltero.mobile.core.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

//
// For transparent theme
//
public final class TransparentTheme extends ImageTheme {
    private final boolean newThemeFlag2;

    TransparentTheme(boolean isNewTheme) {
        super("transparent", -8355712);
        this.newThemeFlag2 = isNewTheme;
    }
    
    @Override
    public boolean isNewTheme() {
        return this.newThemeFlag2;
    }

    @Override
    protected Bitmap decodeBitmap(Resources resources, int nResourceId, BitmapFactory.Options options) {
        return null;
    }
}
