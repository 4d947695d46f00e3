/*
 * The projection order gives the cursor indexes: _id 0, title 1, sort_index 2.
 */
package com.taltero.mobile.core.fixedform;

/**
 * The category columns a category list reads.
 */
public final class CategoryColumns {
    public static final String[] projection = { "_id", "title", "sort_index" };

    private CategoryColumns() {
    }
}
