/*
 * Catches the lift of a finger over a link in a TextView and reports the link's target as a Uri to
 * the listener set through setOnLinkClickListener. Every other touch, and any touch while no
 * listener is set or no layout exists yet, gets the default link behaviour.
 */
package com.taltero.mobile.core.lma;

import android.net.Uri;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement that hands a tapped link to a listener instead of opening it.
 */
public class AddThemeEntry extends LinkMovementMethod {

    public interface LinkClickListener {
        void onLinkClick(TextView textView, Uri uri);
    }

    private LinkClickListener listener;

    public void setOnLinkClickListener(LinkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (listener != null && event.getAction() == MotionEvent.ACTION_UP
                && widget.getLayout() != null) {
            // Moves the touch into layout coordinates by removing padding and adding scroll, so
            // the line and character offset match the text under the finger.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int line = widget.getLayout().getLineForVertical(y);
            int offset = widget.getLayout().getOffsetForHorizontal(line, x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                // Only the first span at that offset is reported, and returning true keeps the
                // default handler from opening it.
                listener.onLinkClick(widget, Uri.parse(links[0].getURL()));
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
