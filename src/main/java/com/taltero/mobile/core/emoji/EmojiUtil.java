/*
 * Finds characters whose code point is between 0xFE000 and 0xFEE15 in UTF-16 text, replaces each
 * with one ideographic space while recording where it went, and later paints the matching cached
 * bitmap over that space. replaceEmojis produces the display string and an EmojiMarker list in
 * ascending position order. drawEmojis relies on that order to walk one laid-out line left to
 * right, measuring the text between markers to place each bitmap.
 */
package com.taltero.mobile.core.emoji;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

import bitmaps.EmojiBitmapCache;

import java.util.List;

public abstract class EmojiUtil {
    public static final String EMOJI_SPACE = "\u3000"; //IDEOGRAPHIC SPACE

    public static boolean isEmojiEnabled() {
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        if (service == null) {
            return false;
        }
        KeyboardSettings.OperatorType opType = KeyboardSettings.OperatorType.UNDEF;
        service.getSettings().getOperatorType();
        return false;
    }

    /**
     * Moves rect.left and rect.right for each bitmap, so the caller must reset rect for every
     * line.
     */
    static void drawEmojis(Canvas canvas, List emojis, Rect rect, Paint p, String text, int ls, int le, float emojiCharW) {
        int startX = rect.left;
        int posIndex = -1; // used for measure emoji bitmap position
        for (final EmojiMarker e : (List<EmojiMarker>) emojis) {
            final int codePoint = e.codePoint;
            final int position = e.position;
            if (position < ls || position >= le) {
            	continue;
            }
            Bitmap emojiBmp = EmojiBitmapCache.getBitmap(codePoint);
            if (emojiBmp == null) {
            	continue;
            }
            // measure emoji bitmap position
            if (position != 0) {
                // For the first marker on a line, measuring starts at the line start; for later
                // markers, posIndex++ steps past the previous placeholder. With line "ab␣c␣"
                // starting at 0, the first marker at 2 advances by the width of "ab", and the
                // second at 4 advances by the width of "c".
                if (posIndex == -1) {
                    posIndex = ls;
                } else {
                    posIndex++;
                }
                // A marker at position 0 takes no measurement and is drawn at the line's left
                // edge.
                startX += (int)p.measureText(text, posIndex, position);
            }

            rect.left = startX;
            rect.right = startX + (int)emojiCharW;

            canvas.drawBitmap(emojiBmp, null, rect, p);

            startX = rect.right;
            posIndex = position;
        }
    }

    public static char[] toCharArray(final CharSequence cs) {
        final int charCount = cs.length();
        final char[] buffer = new char[charCount];
        for (int i = 0; i < charCount; i++) {
            buffer[i] = (new Character(cs.charAt(i))).charValue();
        }
        return buffer;
    }

    public static boolean containsEmoji(final CharSequence cs) {
        final char[] cc = toCharArray(cs);
        final int len = cc.length;
        for (int i = 0; i < len; i++) {
            final char ch = cc[i];
            // Only a surrogate with a following char is decoded, so a lone surrogate at the end is
            // never read past the array.
            if ((ch >= 0xd800 && ch <= 0xdfff) && (i + 1 < len)) {
                final int codePoint = Character.codePointAt(cc, i);
                if (codePoint >= 0xfe000 && codePoint <= 0xfee15) {
                	return true;
                }
            }
        }

        return false;
    }

    /**
     * Each marker position is counted in the output string: every replaced two-char pair shrinks
     * the text by one, which offset subtracts. For "a", pair, "b", pair, the pairs at input
     * indexes 1 and 4 become markers at 1 and 3 in "a␣b␣".
     */
    public static CharSequence replaceEmojis(final CharSequence cs, final List emojis) {
        StringBuilder sb = new StringBuilder();
        int offset = 0;
        final char[] cc = toCharArray(cs);
        final int len = cc.length;
        for (int i = 0; i < len; i++) {
            final char c = cc[i];
            if ((c >= 0xd800 && c <= 0xdfff) && (i + 1 < len)) {
                final int codePoint = Character.codePointAt(cc, i);
                if (codePoint >= 0xfe000 && codePoint <= 0xfee15) {
                    sb.append(EMOJI_SPACE);
                    emojis.add(new EmojiMarker(i - offset, codePoint));
                    offset++;
                    // Skips the low surrogate that codePointAt already consumed.
                    i++; // cuz 2 bytes for emoji
                } else {
                    // Other surrogates are copied one char at a time, so pairs outside the range
                    // pass through unchanged across two iterations.
                    sb.append(cc[i]);
                }
            } else {
                sb.append((new Character(c)).toString());
            }
        }
        return sb.toString();
    }
    
    /**
     * position indexes the replaced text, not the original.
     */
    public static class EmojiMarker {
        int position;
        int codePoint;

        EmojiMarker(int position, int codePoint) {
            this.position = position;
            this.codePoint = codePoint;
        }
    }
}
