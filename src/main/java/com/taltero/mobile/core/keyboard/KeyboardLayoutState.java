/*
 * Groups small mutable holders for layout data. Every subclass shares width, height and spacing.
 * The subclasses add either offsets, paired key and target position arrays with their counts and
 * capacities, or three normal and three pressed icon slots.
 */
package com.taltero.mobile.core.keyboard;

import android.graphics.drawable.Drawable;

abstract class KeyboardLayoutState {
    int width;
    int height;
    int spacing;

    static final class OffsetInfo extends KeyboardLayoutState {
        int offsetX;
        int offsetY;
    }

    static final class KeyPositionData extends KeyboardLayoutState {
        int[] intKeys;
        int[] intTargets;

        float[] floatKeys;
        float[] floatTargets;

        int intCount = 0;
        int floatCount = 0;

        int intCapacity = 0;
        int floatCapacity = 0;
    }

    static final class IconSet extends KeyboardLayoutState {
        final Drawable[] normalIcons = new Drawable[3];
        final Drawable[] pressedIcons = new Drawable[3];

        /**
         * The index must be 0..2; pressed selects the pressed-state array.
         */
        public Drawable getIcon(int index, boolean pressed) {
            return pressed ? pressedIcons[index] : normalIcons[index];
        }
    }
}
