/*
 * Holds int colour values as package-private final fields, set once in the constructor and never
 * changed; it has no behaviour of its own.
 */
package com.taltero.mobile.core.theme;

/**
 * The twelve colours a palette-built theme passes to ThemeApplier.apply, by position. The fourth
 * and fifth are taken but not used by ThemeApplier.
 */
final class ThemePalette {
    final int primaryColor;
    final int accentColor;
    final int secondaryColor;
    final int candidateColor;
    final int cursorColor;
    final int candidateFill;
    final int background;
    final int borderColor;
    final int highlightTextColor;
    final int pressedColor;

    /**
     * The twelve arguments match only by position, and all are int, so swapped colours still
     * compile; keep the order ThemeApplier.apply expects. primaryDark and white are not stored.
     */
    ThemePalette(int primaryColor, int accentColor, int secondaryColor, int primaryDark, int white,
            int candidateColor, int cursorColor, int candidateFill, int background, int borderColor,
            int highlightTextColor, int pressedColor) {
        this.primaryColor = primaryColor;
        this.accentColor = accentColor;
        this.secondaryColor = secondaryColor;
        this.candidateColor = candidateColor;
        this.cursorColor = cursorColor;
        this.candidateFill = candidateFill;
        this.background = background;
        this.borderColor = borderColor;
        this.highlightTextColor = highlightTextColor;
        this.pressedColor = pressedColor;
    }
}
