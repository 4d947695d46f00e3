/*
 * Creates text views on demand and adds them to the parent of the keyboard view. It keeps one
 * separate view for measuring and a growable pool of candidate views, and each getter creates its
 * views the first time it needs them. The keyboard view must therefore already sit in a ViewGroup
 * parent when either getter is first called. removeAllViews detaches everything from that parent
 * and forgets it, so the next getter call builds fresh views.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltero.mobile.core.emoji.AtokTextView;

import java.util.ArrayList;
import java.util.List;

class CandidateViewPool {
    AtokKeyboardView keyboardView;
    private TextView measureView;
    private List<TextView> pooledViews;

    CandidateViewPool(AtokKeyboardView keyboardView) {
        pooledViews = new ArrayList<TextView>();
        this.keyboardView = keyboardView;
    }

    /**
     * Returns early once the measure view exists, so repeated calls add only one measure view to
     * the parent.
     */
    private void ensureMeasureView() {
        if (measureView != null) {
            return;
        }

        ViewGroup parentView = (ViewGroup) keyboardView.getParent();
        Context context = keyboardView.getContext();
        AtokTextView atokTextView = new AtokTextView(context);

        atokTextView.setVisibility(8);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-2, -2);
        atokTextView.setLayoutParams(params);
        parentView.addView(atokTextView);

        measureView = atokTextView;
    }

    /**
     * The pool only grows: asking for 3 when 5 exist adds nothing, and asking for 5 when 3 exist
     * adds 2.
     */
    private void ensurePooledViews(int count) {
        ViewGroup parentView = (ViewGroup) keyboardView.getParent();
        Context context = keyboardView.getContext();
        int currentSize = pooledViews.size();
        if (count > currentSize) {
            int neededViews = count - currentSize;
            for (int i = 0; i < neededViews; i++) {
                AtokTextView atokTextView = new AtokTextView(context);
                atokTextView.setVisibility(8);
                atokTextView.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
                parentView.addView(atokTextView);
                pooledViews.add(atokTextView);
            }
        }
    }

    TextView getMeasureView() {
        ensureMeasureView();
        return measureView;
    }

    /**
     * Returns the internal list itself, which may hold more than count views, so callers must use
     * only the first count entries they asked for.
     */
    List<TextView> getPooledViews(int count) {
        ensurePooledViews(count);
        return pooledViews;
    }

    public void removeAllViews() {
        ViewGroup parentView = (ViewGroup) keyboardView.getParent();
        for (int i = 0; i < pooledViews.size(); i++) {
            parentView.removeView(pooledViews.get(i));
        }
        // A fresh list replaces the old one, so a list returned earlier by getPooledViews still
        // holds the detached views.
        pooledViews = new ArrayList<TextView>();
        if (measureView != null) {
            parentView.removeView(measureView);
            measureView = null;
        }
    }
}
