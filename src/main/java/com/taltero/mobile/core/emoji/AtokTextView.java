/*
 * Displays text with certain characters swapped for placeholder spaces, then paints a bitmap over
 * each placeholder after normal drawing. setText keeps the caller's text as rawText, and when
 * EmojiUtil allows it, displays the replaced text while filling spans with one marker per
 * placeholder. onDraw walks each laid-out line, narrows that line's bounds to a box the size of
 * one placeholder, and passes it to EmojiUtil.drawEmojis.
 */
package com.taltero.mobile.core.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import bitmaps.EmojiBitmapCache;

import java.util.ArrayList;
import java.util.List;

public class AtokTextView extends TextView {
	private final Rect lineBounds = new Rect(); // save object to cache
	/**
	 * Markers from the latest setText, ordered by position; null when no replacement was made.
	 */
	private List spans;
	/**
	 * Field initializers run after the TextView constructor, so this holds whatever getText()
	 * returns at that point and replaces any value setText stored during construction.
	 */
	private CharSequence rawText = getText();
	
	public AtokTextView(Context context) {
		super(context);
	}

	public AtokTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}
	
	public AtokTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CharSequence getRawText() {
		return rawText;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (spans == null || spans.size() < 1) {
			return;
		}
		
        int lineCount = 0;

        // Every bitmap is scaled as if it had this first marker's size.
        Bitmap emojiBmp = EmojiBitmapCache.getBitmap(((EmojiUtil.EmojiMarker) spans.get(0)).codePoint); // one of them is ok.

        if (emojiBmp == null) {
            return;
        }

        Layout layout = getLayout();
        if (layout == null) {
            return;
        }
        final float destBitmapH = emojiBmp.getHeight();
        final float emojiW = emojiBmp.getWidth();

        int emojiWH = getGravity();
        
        canvas.save();

        Paint p = layout.getPaint();

        if (layout.getAlignment() == Layout.Alignment.ALIGN_OPPOSITE) {
            // not yet supported Right Gravity
        } else {
            final String text = getText().toString();

            final float emojiCharW = p.measureText(EmojiUtil.EMOJI_SPACE);
            
            // Scales the bitmap height to the placeholder width, keeping the aspect ratio: a 40×40
            // bitmap with a 20 px space width gives emojiH 20.
            final float emojiH = destBitmapH * (emojiCharW / emojiW);

            final int paddingTop = getTotalPaddingTop();
            final int paddingLeft = getTotalPaddingLeft();
            
            final Rect rect = lineBounds;// save object to cache

            for (lineCount = 0; lineCount < getLineCount(); lineCount++) {
                layout.getLineBounds(lineCount, rect);
                final int lineStart = layout.getLineStart(lineCount);
                final int lineEnd = layout.getLineEnd(lineCount);
                // Line bounds are relative to the layout, so the view's total padding is added to
                // reach canvas coordinates; getLineBounds overwrites the rect each line, so
                // offsets do not build up.
                rect.bottom += paddingTop;
                rect.top += paddingTop;
                rect.right += paddingLeft;
                rect.left += paddingLeft;
                if ((emojiWH & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
                    final float lineW = p.measureText(text, lineStart, lineEnd);
                    final int space = (int)(layout.getWidth() - lineW) >> 1;
                    rect.left += space;
                    rect.right -= space;
                }
                // Centers the box vertically: a 30 px line with emojiH 20 trims 5 px from the top
                // and from the bottom.
                final int space = (int)(rect.height() - emojiH) >> 1;
                rect.top += space;
                rect.bottom -= space;
                EmojiUtil.drawEmojis(canvas, spans, rect, p, text, lineStart, lineEnd, emojiCharW);
            }
        }

        canvas.restore();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
    	// Cleared first, so old markers are never drawn over new text; the assignment inside the
    	// call fills a fresh list only when replacement happens.
    	spans = null;
    	rawText = text;
    	super.setText(!EmojiUtil.isEmojiEnabled() || !EmojiUtil.containsEmoji(text) ? text : EmojiUtil.replaceEmojis(text, spans = new ArrayList<EmojiUtil.EmojiMarker>()), type);
    }
}
