/*
 * Always returns Typeface.DEFAULT; the context is not used.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The typeface the keyboard draws its labels with: the system's default one.
 */
public final class FontManager {
    public Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }
}
