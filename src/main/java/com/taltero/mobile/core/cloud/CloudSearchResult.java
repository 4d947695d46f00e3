/*
 * Holds the words a cloud search found, with their number.
 */
package com.taltero.mobile.core.cloud;

import java.util.ArrayList;

/**
 * The words a cloud search found for a reading, each an InputState.
 */
public final class CloudSearchResult {
    public int count;
    public ArrayList words;

    public CloudSearchResult(ArrayList words) {
        this.words = words;
        // count is fixed here; later changes to words do not update it.
        this.count = words.size();
    }
}
