/*
 * Builds a fixed set of equal-sized keys along one line, which the grid then fills. setKeyLabel or
 * setText sets what a key shows and whether it sends, setDetail and setSubText add to that, and
 * getKeyAt finds the key under a point.
 */
package com.taltero.mobile.core.keyboard;

import android.inputmethodservice.Keyboard;

/**
 * One row (or, when not horizontal, one column) of keys of a scrollable grid key, with an optional
 * header key in front of it. The keys commit their label (code -80).
 */
final class KeyRow {
    final AtokKey headerKey;
    final AtokKey[] keys;

    /**
     * @param horizontal true lays the keys out left to right after the header, false stacks them
     *                   top to bottom
     */
    KeyRow(Keyboard.Row row, int count, int x, int y, int headerWidth, float keyWidth,
            float keyHeight, boolean horizontal) {
        if (headerWidth > 0) {
            // The header carries code 0 and sends no key events, so it only shows a label.
            headerKey = new AtokKey(row, new int[]{0}, KeyType.HEAD, x, y, headerWidth, (int) keyHeight);
            headerKey.sendKeyEvent = false;
        } else {
            headerKey = null;
        }
        keys = new AtokKey[count];
        for (int i = 0; i < count; i++) {
            // Each offset truncates the whole product, so rounding does not add up along the row.
            // With width 33.5 the fourth key starts 100 past the header, not 3 * 33 = 99.
            int keyX = horizontal ? x + headerWidth + (int) (keyWidth * i) : x + headerWidth;
            int keyY = horizontal ? y : y + (int) (keyHeight * i);
            keys[i] = new AtokKey(row, new int[]{-80}, KeyType.NORMAL, keyX, keyY, (int) keyWidth, (int) keyHeight);
        }
    }

    AtokKey getKeyAt(int x, int y) {
        // Only the row's keys are searched, never the header. The first key containing the point
        // wins, and null means no key.
        for (AtokKey key : keys) {
            if (key.isInside(x, y)) {
                return key;
            }
        }
        return null;
    }

    void setHeaderLabel(String label) {
        if (headerKey != null) {
            headerKey.setLabel(label);
        }
    }

    /** A sentence's title: the key's label, which it is remembered under when committed. */
    void setText(int index, String text) {
        setKeyLabel(index, text);
    }

    /**
     * The numbered line shown under the title, left aligned; null clears the key, which then
     * sends nothing.
     */
    void setSubText(int index, CharSequence subText) {
        AtokKey key = keys[index];
        if (subText == null) {
            // A null sub text clears the label as well, so the key stops sending.
            setKeyLabel(index, null);
        }
        key.subLabel1 = subText == null ? null : subText.toString();
        key.alignLeft = true;
        key.cachedLabelWidth = -1.0f;
    }

    /** The text a key commits in place of its label. */
    void setDetail(int index, String detail) {
        keys[index].text = detail;
    }

    void setVisible(int index, boolean visible) {
        keys[index].visible = visible;
    }

    int getWidth(int index) {
        return keys[index].width;
    }

    /** A null label clears the key, which then sends nothing. */
    void setKeyLabel(int index, String label) {
        AtokKey key = keys[index];
        key.setLabel(label);
        // Because this clears text, setDetail must come after the label is set, or the detail is
        // lost.
        key.text = null;
        key.sendKeyEvent = label != null;
    }
}
