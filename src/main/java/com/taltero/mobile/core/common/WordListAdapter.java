/*
 * ArrayAdapter over its own copy of the word list, whose rows are WordCell views. The public
 * constructor copies the caller's list into an ArrayList that becomes the adapter's backing list.
 * updateWords can therefore change that list in place and notify the adapter without touching the
 * caller's list.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.taltero.mobile.core.Word;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows words in rows inflated from the given layout, whose root is a WordCell.
 */
public class WordListAdapter extends ArrayAdapter<Word> {

    private final int layoutResId;
    private final List<Word> words;
    private final LayoutInflater inflater;

    public WordListAdapter(Context context, int layoutResId, List<Word> words) {
        // Copied so that later changes to the caller's list do not change the rows, and so that
        // updateWords never clears the caller's list.
        this(context, layoutResId, new ArrayList<Word>(words));
    }

    private WordListAdapter(Context context, int layoutResId, ArrayList<Word> words) {
        super(context, layoutResId, words);
        this.layoutResId = layoutResId;
        this.words = words;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the shown words; false, with nothing redrawn, when they are the same words in the
     * same order.
     */
    public boolean updateWords(List<Word> newWords) {
        // List.equals compares element by element with Word.equals, in order.
        if (words.equals(newWords)) {
            return false;
        }
        // Cleared and refilled in place, because the ArrayAdapter reads this same list object.
        words.clear();
        words.addAll(newWords);
        notifyDataSetChanged();
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is. A new row is inflated with the parent's layout params
        // but is not attached to the parent.
        if (view == null) {
            view = inflater.inflate(layoutResId, parent, false);
        }
        ((WordCell) view).setItem(getItem(position));
        return view;
    }
}
