/*
 * Holds one batch of result pages with the total count found. The fields are final, but the list
 * is stored and returned as the same reference, so changes to it show through.
 */
package webdrt;

import java.util.ArrayList;

/**
 * One batch of the pages a web dictionary found for a word (WebDrtPage summaries), and how many
 * it found in all.
 */
public final class WebDrtResultSet {
    private final ArrayList pages;
    private final int totalCount;

    public WebDrtResultSet(ArrayList pages, int totalCount) {
        this.pages = pages;
        this.totalCount = totalCount;
    }

    public ArrayList getPages() {
        return pages;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
