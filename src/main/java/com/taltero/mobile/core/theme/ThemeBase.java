/*
 * An abstract base for the themes. It holds public mutable colour, gradient and stop fields that
 * subclasses fill in their constructors and callers read directly, plus hooks with do-nothing
 * defaults for loading and releasing resources. Ints left unset stay 0 (transparent) and arrays
 * stay null, so the array getters below depend on a subclass having set their arrays.
 * createVariant and isNewTheme tie each theme to one of the two families ThemeManager lists.
 */
package com.taltero.mobile.core.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public abstract class ThemeBase {
    /**
     * Raw packed ARGB defaults; ImageTheme's colour methods reset toolbarIconColor to 0.
     */
    public int toolbarIconColor = -15461356;
    public int separatorColor = -459521;
    public int keyboardBackgroundColor;
    public int keySecondaryTextColor;
    public int keyTextColor;
    /**
     * An opaque dark grey default: rgb(53, 56, 57) at alpha 255.
     */
    public int defaultTextColor = Color.argb(255, 53, 56, 57);
    public int popupTextColor;
    public int hintTextColor;
    public int accentTextColor;
    public int candidateColor;
    public int[] candidateGradientColors;
    public float[] candidateGradientStops;
    public float[] candidateGradientStopsAlt;

    public int candidateHighlightColor;
    public int candidateHighlightTextColor;
    public int candidateBorderColor;
    public int candidateShadowColor;

    public int[] keyGradientColors;
    public int[] keyFillColors;
    public float[] keyFillStops;
    public int barColor;
    public int keyShadowColor;
    public int keyBorderColor;
    public int[] keyBorderColors;
    public float[] keyGradientStops;
    public int[] keyPressedColors;
    public int[] candidateFillColors;
    public float[] keyPressedStops;
    public int[] functionKeyColors;
    public float[] functionKeyStops;
    public int functionKeyTextColor;
    public int symbolKeyColor;
    public int symbolTextColor;
    public int symbolShadowColor;

    public int cursorColor;
    public int[] cursorColors;
    public float[] cursorStops;
    public int[] separatorColors;
    public float[] separatorStops;
    public int[] highlightColors;
    public float[] highlightStops;
    public int highlightTextColor;
    public int keyPressedTextColor;
    public int pressedKeyColor;
    public int keyboardEdgeColor;

    public int toolbarColor;
    public int panelColor;
    public int inputBackgroundColor;

    public int[] pressedShiftColors;
    public int[] shiftKeyColors;
    public float[] shiftKeyStops;
    public int symbolKeyTextColor;
    public int[] symbolKeyColors;
    public float[] symbolKeyStops;
    public int enterKeyTextColor;
    public int[] enterKeyColors;
    public float[] enterKeyStops;
    public float[] enterKeyStopsAlt;
    public int[] modifierKeyColors;
    public float[] modifierKeyStops;
    public int modifierKeyTextColor;

    public int[] spaceKeyColors;
    public float[] spaceKeyStops;
    public int[] spaceBarColors;
    public float[] spaceBarStops;

    /**
     * Shadow and border colours the key preview painter reads; no theme sets them, so they stay 0
     * (transparent) and draw nothing.
     */
    public int pressedTextShadowColor;
    public int frameTextShadowColor;
    public int framePressedTextShadowColor;
    public int enterKeyBorderColor;

    /**
     * Backs isNewTheme. ThemeManager compares the first listed theme's isNewTheme with the
     * requested family to decide whether its cached list is stale.
     */
    protected boolean newThemeFlag;
	protected int accentColor;
    protected int[] paletteColors;

    /**
     * Does nothing by default; ImageTheme overrides it to recycle its cached bitmap.
     */
    void releaseResources() {};

    public final int getCandidateColor() {
        return this.candidateColor;
    }

    public Bitmap loadBitmap(Context context) {
        return null;
    }

    public ThemeImageSettings getImageSettings() {
        return null;
    }

    /**
     * Returns a fresh default theme of the same family: GreyLightTheme when isNewTheme is true,
     * DefaultThemeColors otherwise. Nothing from this theme is copied.
     */
    public ThemeBase createVariant() {
        if (this.isNewTheme()) {
            return new GreyLightTheme();
        }
        return new DefaultThemeColors();
    }

    public int[] getPaletteColors() {
        return this.paletteColors;
    }

    public int getAccentColor() {
        return this.accentColor;
    }

    /**
     * Throws if candidateGradientColors is null or empty.
     */
    public final int getCandidateTopColor() {
        return this.candidateGradientColors[0];
    }

    public final int getKeyBottomColor() {
        // Reads the last colour: a three-entry array returns index 2, and a one-entry array, as
        // applyAccentColor sets, returns the same colour as getKeyTopColor. An empty array would
        // index -1 and throw.
        int nLength = this.keyGradientColors.length;
        return this.keyGradientColors[nLength - 1];
    }

    public final int getKeyTopColor() {
        return this.keyGradientColors[0];
    }

    public boolean isImageBased() {
        return false;
    }

    public boolean isDark() {
        return false;
    }

    public boolean isTransparent() {
        return false;
    }
    
    public boolean isNewTheme() {
        return this.newThemeFlag;
    }

    /**
     * Does nothing by default; ThemeManager.loadCurrentTheme calls it on each theme it selects.
     */
    void prepareResources(Context context) {};
}
