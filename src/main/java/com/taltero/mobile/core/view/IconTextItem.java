/*
 * Holds a drawable and a label with no setters; IconTextAdapter reads both to fill one row.
 */
package com.taltero.mobile.core.view;

import android.graphics.drawable.Drawable;

public class IconTextItem {
    private Drawable icon;
    private String label;

    public IconTextItem(Drawable icon, String label) {
        this.icon = icon;
        this.label = label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }
}
