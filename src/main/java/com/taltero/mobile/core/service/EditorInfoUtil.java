/*
 * Provides static helpers that decide whether an editor field takes composition and that turn key
 * presses into engine calls. Each key helper returns the engine's boolean result unchanged. Space,
 * up and down step through candidates. The left and right helpers branch on the engine's input
 * state: before conversion they move the cursor in the reading, and in any other state they change
 * the focused clause.
 */
package com.taltero.mobile.core.service;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.AtokEngine;

/**
 * Editor checks and the engine steps behind the cursor, space and arrow keys.
 */
final class EditorInfoUtil {

    private EditorInfoUtil() {
    }

    /**
     * A field without an input class (TYPE_NULL) takes no composition.
     */
    static boolean isEditable(EditorInfo attr) {
        // Masks inputType with TYPE_MASK_CLASS so that variation and flag bits do not count. A
        // null EditorInfo counts as not editable.
        return attr != null && (attr.inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_NULL;
    }

    /**
     * The first character of the preedit, or 0 when there is none.
     */
    static char commitChar(AtokEngine engine) {
        final String preedit = engine.getPreedit();
        // A null preedit and an empty one both give char 0, so callers cannot tell them apart.
        return preedit == null || preedit.length() == 0 ? 0 : preedit.charAt(0);
    }

    /**
     * Converts the reading, or moves to the next candidate while converting.
     */
    static boolean pressSpace(AtokEngine engine, AtokEngine.KanaOutputMode mode) {
        // Space and down both call convertForward; only up calls convertBackward.
        return engine.convertForward();
    }

    static boolean moveUp(AtokEngine engine, AtokEngine.KanaOutputMode mode) {
        return engine.convertBackward();
    }

    static boolean moveDown(AtokEngine engine) {
        return engine.convertForward();
    }

    /**
     * Before conversion the cursor moves in the reading; while converting the focus moves to the
     * neighbouring clause.
     */
    static boolean moveLeft(AtokEngine engine, AtokEngine.KanaOutputMode mode) {
        // Only BEFORE_CONVERT takes the cursor path; every other input state moves the clause
        // focus.
        if (engine.getInputState() == AtokEngine.InputMode.BEFORE_CONVERT) {
            return engine.moveCursorLeft();
        }
        return engine.focusLeftClause();
    }

    static boolean moveRight(AtokEngine engine, AtokEngine.KanaOutputMode mode) {
        if (engine.getInputState() == AtokEngine.InputMode.BEFORE_CONVERT) {
            return engine.moveCursorRight();
        }
        return engine.focusRightClause();
    }
}
