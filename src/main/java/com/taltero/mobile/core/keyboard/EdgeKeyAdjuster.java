/*
 * While keys are built from XML, collects the keys of the current row in static fields shared by
 * every instance. When a key with the right-edge flag (bit 2) arrives, it stretches or shrinks
 * every key collected for that row so the row ends at the inherited displayWidth. Rows are told
 * apart by identity, so keys must arrive row by row.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;

import com.taltero.mobile.core.common.KeyboardSettings;

import java.util.ArrayList;

abstract class EdgeKeyAdjuster extends ScrollableKeyboard {

    /**
     * Keys of the current row, in creation order; cleared when a new row starts or after a
     * right-edge key has been handled.
     */
    private static ArrayList rowKeys = new ArrayList();
    private static Row currentRow = null;

    protected EdgeKeyAdjuster(Context context, KeyboardType keyboardType, AtokKeyboardView atokKeyboardView, KeyboardSettings keyboardSettings) {
        super(context, keyboardType, atokKeyboardView, keyboardSettings);
    }

    protected EdgeKeyAdjuster(Context paramContext, KeyboardType paramKeyboardType, AtokKeyboardView paramAtokKeyboardView, KeyboardSettings paramKeyboardSettings, int direction, int size) {
        super(paramContext, paramKeyboardType, paramAtokKeyboardView, paramKeyboardSettings, direction, size);
    }

    @Override
    protected Keyboard.Key createKeyFromXml(Resources resources, Row row, int paramInt1, int paramInt2, XmlResourceParser xmlResourceParser) {
        Key key = super.createKeyFromXml(resources, row, paramInt1, paramInt2, xmlResourceParser);

        // A different Row object means a new row, so keys left over from a row without a
        // right-edge key are discarded here.
        if (currentRow != row) {
            rowKeys.clear();
            currentRow = row;
        }

        rowKeys.add(key);
        if ((key.edgeFlags & 2) != 0) {
            int keyWidth = key.x + key.width;

            int diffDisplayKeyWidth = Math.abs(displayWidth - keyWidth);
            // A row that already ends exactly at displayWidth is left unchanged.
            if (diffDisplayKeyWidth >= 1) {
                // Example: displayWidth 1080 and a row ending at 1000 give a ratio of 1.08, so a
                // key at x=500 with width 100 becomes x=540 and width 648-540=108.
                final float widthRatio = (float) displayWidth / keyWidth;
                for (Object rowKey : this.rowKeys) {
                    Key rowKey2 = (Key) rowKey;

                    int oldX = rowKey2.x;
                    rowKey2.x = (int) (oldX * widthRatio);
                    // The width is taken from the scaled old right edge minus the new x, so
                    // truncation does not add up along the row and neighbouring keys stay aligned.
                    rowKey2.width = (int) ((oldX + rowKey2.width) * widthRatio) - rowKey2.x;
                }
            }

            rowKeys.clear();
        }

        return key;
    }

}
