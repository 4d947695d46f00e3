/*
 * Turns a twelve-colour ThemePalette into a full set of theme fields, so palette themes only
 * declare constants and call apply from their constructor. Every gradient becomes a one-colour
 * array paired with the shared ZERO_STOP array, and many fields are fixed to 0 (fully transparent)
 * or white. When the theme reports isDark(), the function, space and symbol keys take
 * GreyLightTheme constants instead of palette colours.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

public abstract class ThemeApplier {

    public static final int BLACK = Color.rgb(0, 0, 0);
    public static final int GREY = Color.rgb(189, 189, 189);
    public static final int WHITE = Color.rgb(255, 255, 255);
    static final int BACKGROUND_WHITE = Color.rgb(255, 255, 255);
    /**
     * Every theme built by apply shares this one array, so a stops array must never be written to
     * in place, or all palette themes would change together.
     */
    static final float[] ZERO_STOP = new float[] { 0f };

    /**
     * Fills every colour of the theme from the flat palette, using single-colour gradients.
     */
    public static void apply(ThemeBase out, ThemePalette pal) {
        // A null pal or out throws NullPointerException in this first statement, before any field
        // of out is written.
        out.defaultTextColor = out.inputBackgroundColor = out.keyboardBackgroundColor = pal.background;
        out.barColor = 0;
        out.keyTextColor = 0;
        out.toolbarColor = out.keySecondaryTextColor = BACKGROUND_WHITE;
        out.panelColor = out.hintTextColor = 0;
        out.candidateColor = pal.candidateColor;
        out.candidateGradientColors = new int[] {pal.primaryColor };
        out.candidateGradientStops = ZERO_STOP;
        out.modifierKeyTextColor = pal.accentColor;
        out.candidateHighlightColor = 0;
        out.keyGradientColors = new int[] { pal.secondaryColor };
        out.keyGradientStops = ZERO_STOP;
        // This must run before highlightColors and keyPressedColors are built below, because those
        // read highlightTextColor and pressedKeyColor back from out.
        out.pressedKeyColor = out.keyPressedTextColor = out.highlightTextColor = pal.pressedColor;
        out.keyboardEdgeColor = 0;
        out.highlightColors = new int[] { out.highlightTextColor };
        out.highlightStops = ZERO_STOP;
        out.cursorColors = new int[] { pal.cursorColor };
        out.cursorColor = BACKGROUND_WHITE;
        out.cursorStops = ZERO_STOP;
        out.separatorColors = new int[] { pal.candidateFill };
        out.separatorStops = ZERO_STOP;
        out.symbolTextColor = pal.accentColor;
        out.symbolShadowColor = pal.borderColor;
        // The inner assignment sets keyShadowColor to WHITE and puts that same value in the
        // one-entry fill array.
        out.keyFillColors = new int[] { out.keyShadowColor = WHITE };
        out.keyFillStops = ZERO_STOP;
        out.keyPressedColors = new int[] { out.pressedKeyColor };
        out.keyPressedStops = ZERO_STOP;
        out.keyBorderColor = 0;
        out.candidateFillColors = new int[] { pal.candidateFill };
        out.candidateBorderColor = pal.accentColor;
        out.candidateShadowColor = 0;
        // apply runs inside subclass constructors, so this virtual call happens before those
        // subclasses finish initialising. Overrides must therefore not depend on instance state.
        // GreyDarkTheme's override returns true and takes this branch.
        if (out.isDark()) {
            out.functionKeyColors = new int[] { GreyLightTheme.BACKGROUND };
            out.functionKeyStops = ZERO_STOP;
            out.functionKeyTextColor = GreyLightTheme.LIGHT_ACCENT;
            // symbolKeyColor is assigned inside the array initializer, so it always equals the
            // single space key colour.
            out.spaceKeyColors = new int[] {out.symbolKeyColor = GreyLightTheme.PRIMARY_DARK};
            out.spaceKeyStops = ZERO_STOP;
            out.symbolKeyColors = new int[] { GreyLightTheme.BACKGROUND };
            out.symbolKeyStops = ZERO_STOP;
            out.symbolKeyTextColor = GreyLightTheme.LIGHT_ACCENT;
        }  else {
            out.functionKeyColors = new int[] { pal.primaryColor };
            out.functionKeyStops = ZERO_STOP;
            out.functionKeyTextColor = pal.accentColor;
            out.spaceKeyColors = new int[] {out.symbolKeyColor = pal.pressedColor};
            out.spaceKeyStops = ZERO_STOP;
            out.symbolKeyColors = new int[] { pal.primaryColor };
            out.symbolKeyStops = ZERO_STOP;
            out.symbolKeyTextColor = pal.accentColor;
        }
        out.enterKeyColors = new int[] { pal.primaryColor };
        out.spaceBarColors = new int[] { pal.primaryColor };
        out.enterKeyStops = ZERO_STOP;
        out.enterKeyStopsAlt = ZERO_STOP;
        out.accentTextColor = pal.highlightTextColor;
        out.enterKeyTextColor = pal.primaryColor;
        out.shiftKeyColors = new int[] { pal.pressedColor };
        out.shiftKeyStops = ZERO_STOP;
        // popupTextColor is assigned inside the initializer, so pressed shift and popup text both
        // get pal.pressedColor.
        out.pressedShiftColors = new int[] { out.popupTextColor = pal.pressedColor };
        out.candidateGradientStopsAlt = ZERO_STOP;
        out.modifierKeyColors = new int[] { pal.pressedColor };
        out.modifierKeyStops = ZERO_STOP;
        out.candidateHighlightTextColor = pal.highlightTextColor;
        out.spaceBarStops = ZERO_STOP;
        // Palette themes get an accentColor of 0, while the hand-built ClassicDarkTheme and
        // YellowTheme set an opaque value.
        out.accentColor = 0;
        // Two copies of the same colour, matching the two-entry paletteColors that the hand-built
        // themes provide.
        out.paletteColors = new int[] { pal.secondaryColor, pal.secondaryColor };
        // This is set to true for every theme built here; ClassicDarkTheme and YellowTheme set it
        // to false.
        out.newThemeFlag = true;
    }
}
