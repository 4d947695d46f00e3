/*
 * Static depth-first searches over a view tree. find returns the first view, root included, that
 * is an instance of the given type; findText returns the first TextView whose text equals the
 * given string. Both visit children in index order and return null when nothing matches.
 */
package com.taltero.mobile.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds a view in a tree, depth first, for the tests that look at what a screen shows. */
public final class ViewFinder {
    private ViewFinder() {
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static View findText(View view, String text) {
        // contentEquals compares with any CharSequence, so styled text matches by its characters
        // alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
