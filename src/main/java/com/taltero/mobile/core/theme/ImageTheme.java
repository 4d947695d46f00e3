/*
 * A theme whose keyboard background is an image. loadBitmap decodes the image through a
 * ThemeStorage bound to this theme and caches it; releaseResources or finalize recycles the cache,
 * and prepareResources asks the storage to refresh. isImageBased (true) and isDark (false) are
 * final, so subclasses such as CustomTheme1 and TransparentTheme change only the name, the custom
 * colour, decodeBitmap or isNewTheme. applyAccentColor and applyBaseColor overwrite the inherited
 * colour fields in place.
 */
package com.taltero.mobile.core.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.taltero.mobile.core.common.ImageSize;
import com.justsystems.atokmobile.pv.service.R;

//
// For Custom image Theme
//
public class ImageTheme extends ThemeBase {
    /**
     * Null until the first loadBitmap and again after releaseResources, so the next loadBitmap
     * decodes afresh instead of returning a recycled bitmap.
     */
    private Bitmap cachedBitmap;
    private final String themeName;
    private final ThemeStorage bitmapLoader;
    private int customColor = Color.WHITE;
    /**
     * Left null here, and getImageSettings returns it as is, so readers must handle null.
     */
    ThemeImageSettings imageSettings = null;
    
    ImageTheme(String themeName) {
        this.themeName = themeName;
        this.bitmapLoader = new ThemeStorage(this);
    }
    
    ImageTheme(String themeName, int customColor) {
        this.themeName = themeName;
        this.customColor = customColor;
        this.bitmapLoader = new ThemeStorage(this);
    }
    
    @Override
    void releaseResources() {
        // The null check makes repeated calls harmless; both ThemeManager.releaseCurrentTheme and
        // finalize call this.
        if (this.cachedBitmap != null) {
            this.cachedBitmap.recycle();
            this.cachedBitmap = null;
        }
    }
    
    @Override
    public Bitmap loadBitmap(Context context) {
        if (this.cachedBitmap == null) {
            // Decoded once; later calls return the same Bitmap object until it is released.
            this.cachedBitmap = this.bitmapLoader.decodeBackgroundBitmap(context, null);
        }
        return this.cachedBitmap;
    }
    
    @Override
    public ThemeImageSettings getImageSettings() {
        return imageSettings;
    }
    
    @Override
    protected final void finalize() throws Throwable {
        this.releaseResources();
        super.finalize();
    }

    @Override
    public final boolean isImageBased() {
        return true;
    }

    @Override
    public final boolean isDark() {
        return false;
    }

    /**
     * Always false, ignoring newThemeFlag; TransparentTheme overrides it to report its own family.
     */
    @Override
    public boolean isNewTheme() {
    	return false;
    }

    
    @Override
    void prepareResources(Context context) {
        // ThemeManager.loadCurrentTheme calls this each time it selects a theme.
        this.bitmapLoader.refreshTheme(context);
    }
    
    public int getCustomColor() {
        return this.customColor;
    }
    

    final String getThemeName() {
        return this.themeName;
    }
    
    /**
     * Ignores nResourceId and decodes the custom1 background; subclasses override it to pick their
     * own image.
     */
    protected Bitmap decodeBitmap(Resources resources, int nResourceId, BitmapFactory.Options options) {
        return BitmapFactory.decodeResource(resources, R.drawable.custom1_kbd_bg, options);
    }
    
    protected final Bitmap loadCustomBitmap(Context context, ImageSize imageSize) {
        // A sampled decode sized by imageSize; the result is not stored in cachedBitmap.
        return this.bitmapLoader.decodeSampledBackground(context, imageSize);
    }
    
    //
    // For changing accent color
    //
    void applyAccentColor(int accentColor) {
        int[] gradientBackground;

        // Only the fields set before the constants below take the accentColor argument. The
        // gradient arrays set afterwards become one-element arrays of fixed GreyLightTheme and
        // ThemeApplier colours, whatever the argument is.
        this.defaultTextColor = accentColor;
        this.cursorColor = accentColor;
        this.keySecondaryTextColor = accentColor;
        this.keyboardBackgroundColor = accentColor;
        this.separatorColor = accentColor;
        this.candidateBorderColor = accentColor;
        this.keyPressedTextColor = accentColor;
        this.highlightTextColor = accentColor;
        this.modifierKeyTextColor = accentColor;
        this.keyShadowColor = accentColor;
        this.toolbarIconColor = 0;

        int nLightPurple= GreyLightTheme.PRIMARY;
        this.keyGradientColors = new int[]{GreyLightTheme.ACCENT};
        gradientBackground = new int[]{nLightPurple};
        this.modifierKeyColors = gradientBackground;
        gradientBackground = new int[]{nLightPurple};
        this.pressedShiftColors= gradientBackground;

        gradientBackground = new int[]{nLightPurple};
        this.shiftKeyColors= gradientBackground;
        this.highlightColors = new int[]{nLightPurple};
        this.cursorColors = new int[]{GreyLightTheme.HIGHLIGHT};
        // Overwrites the accentColor assigned to cursorColor above.
        this.cursorColor = ThemeApplier.BACKGROUND_WHITE;
        this.separatorColors = new int[]{GreyLightTheme.SURFACE};

        this.symbolTextColor= GreyLightTheme.LIGHT_ACCENT;
        this.symbolShadowColor = GreyLightTheme.DARKER_PRIMARY;

        this.pressedKeyColor = nLightPurple;

        this.spaceBarColors = new int[]{GreyLightTheme.BACKGROUND};
        int nWhiteColor = ThemeApplier.WHITE;
        gradientBackground = new int[]{nWhiteColor};
        this.keyFillColors = gradientBackground;
        // Replaces the accentColor given to keyShadowColor earlier.
        this.keyShadowColor = nWhiteColor;

        gradientBackground = new int[]{GreyLightTheme.BACKGROUND};
        this.functionKeyColors = gradientBackground;
        this.functionKeyTextColor = GreyLightTheme.LIGHT_ACCENT;

        this.spaceKeyColors = new int[]{nLightPurple};
        this.symbolKeyColor = nLightPurple;

        this.symbolKeyColors = new int[]{GreyLightTheme.BACKGROUND};
        this.symbolKeyTextColor = GreyLightTheme.LIGHT_ACCENT;

        this.enterKeyColors = new int[]{GreyLightTheme.BACKGROUND};
        this.enterKeyTextColor = GreyLightTheme.BACKGROUND;

        this.accentTextColor = GreyLightTheme.PRIMARY_TRANSLUCENT;

        this.popupTextColor = nLightPurple;
        this.candidateHighlightTextColor = GreyLightTheme.PRIMARY_TRANSLUCENT;
    }

    //
    // For changing base colors
    //
    void applyBaseColor(int baseColor) {
        // Sets only flat colour fields; unlike applyAccentColor, it replaces no gradient array.
        this.cursorColor = baseColor;
        this.keySecondaryTextColor = baseColor;
        this.keyboardBackgroundColor = baseColor;
        this.separatorColor = baseColor;
        this.candidateBorderColor = baseColor;
        this.keyPressedTextColor= baseColor;
        this.highlightTextColor= baseColor;
        this.modifierKeyTextColor= baseColor;
        this.keyShadowColor= baseColor;

        // Text colours derive from the red channel alone. For example, baseColor rgb(200, 50, 50)
        // gives defaultTextColor argb(200, 200, 200, 200), and since 200 > 122 the key and hint
        // text become black; a red of 100 would make them white.
        int nRed = Color.red(baseColor);
        this.defaultTextColor = Color.argb(200, nRed, nRed, nRed);

        int nGreen = nRed > 122 ? 0 : 255;
        int nGreenColor = Color.rgb(nGreen, nGreen, nGreen);
        this.keyTextColor = nGreenColor;
        this.hintTextColor= nGreenColor;

        this.toolbarIconColor = 0;
    }
}
