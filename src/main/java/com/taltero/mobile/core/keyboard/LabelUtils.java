package com.taltero.mobile.core.keyboard;

/**
 * Helpers on key labels.
 */
public final class LabelUtils {
    private LabelUtils() {
    }

    /**
     * True for a label made only of half-width katakana and half-width CJK punctuation
     * (U+FF61 to U+FF9F), which the keys mark with a small "half" sign.
     */
    static boolean isHalfWidthLabel(CharSequence label) {
        if (label == null || label.length() == 0) {
            return false;
        }
        for (int i = 0; i < label.length(); i++) {
            char c = label.charAt(i);
            if (c < '\uFF61' || c > '\uFF9F') {
                return false;
            }
        }
        return true;
    }
}
