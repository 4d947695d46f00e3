/*
 * Immutable pairing of a word's text with its word-type ids, one entry of a cloud search result.
 * The ids list is held as given, not copied.
 */
package com.taltero.mobile.core.cloud;

import java.util.List;

/**
 * One word of a cloud search: its text and the ids (decimal strings) of the word types it
 * belongs to, which pick its icon.
 */
public final class InputState {
    private final String text;
    private final List ids;

    public InputState(String text, List ids) {
        this.text = text;
        this.ids = ids;
    }

    public String getText() {
        return text;
    }

    public List getIds() {
        return ids;
    }
}
