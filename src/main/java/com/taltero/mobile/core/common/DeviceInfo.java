/*
 * Static checks of what the device can draw. createEmojiCache probes every code point in the range
 * with Paint.hasGlyph and stores the hits in a BitSet. hasEmojiCache tells callers whether the
 * current cache matches their typeface and version, and getCachedEmoji lists the hits. The three
 * cache fields change together under the class lock, so readers never see a mix of two caches.
 */
package com.taltero.mobile.core.common;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * What the device's system and fonts offer: Unicode emoji, and a cache of which emoji the
 * keyboard's typeface has a glyph for (hasGlyph is slow, so it is asked once per typeface and
 * emoji version).
 */
public abstract class DeviceInfo {
    /**
     * The range probed is 0x1F000 to 0x1FAFF inclusive, 2816 code points; bit i stands for
     * EMOJI_FIRST + i.
     */
    private static final int EMOJI_FIRST = 0x1F000;
    private static final int EMOJI_LAST = 0x1FAFF;

    private static Typeface cacheTypeface;
    private static int cacheVersion;
    private static BitSet emojiGlyphs;

    /**
     * True where the system shows Unicode emoji, so no carrier's own pictographs are needed.
     */
    public static boolean isCompatible() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Paint.hasGlyph, which the cache is built with, exists from API 23.
     */
    public static boolean isEmojiCacheSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static synchronized boolean hasEmojiCache(Typeface typeface, int emojiVersion) {
        // The typeface is compared by identity, so an equal but separate Typeface object misses
        // the cache.
        return emojiGlyphs != null && cacheTypeface == typeface && cacheVersion == emojiVersion;
    }

    /**
     * Calls Paint.hasGlyph, so use it only where isEmojiCacheSupported is true. The slow loop runs
     * outside the lock; two concurrent calls each probe, and the one that publishes last wins.
     */
    public static void createEmojiCache(Typeface typeface, int emojiVersion) {
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        BitSet glyphs = new BitSet(EMOJI_LAST - EMOJI_FIRST + 1);
        for (int codePoint = EMOJI_FIRST; codePoint <= EMOJI_LAST; codePoint++) {
            // Character.toChars gives a surrogate pair for these supplementary code points, so
            // each probe string is two chars long.
            if (paint.hasGlyph(new String(Character.toChars(codePoint)))) {
                glyphs.set(codePoint - EMOJI_FIRST);
            }
        }
        synchronized (DeviceInfo.class) {
            cacheTypeface = typeface;
            cacheVersion = emojiVersion;
            emojiGlyphs = glyphs;
        }
    }

    /** The emoji the cached typeface has glyphs for, in code point order; none without a cache. */
    public static synchronized List<String> getCachedEmoji() {
        List<String> emoji = new ArrayList<>();
        if (emojiGlyphs != null) {
            // nextSetBit returns -1 after the last set bit, which ends the loop.
            for (int i = emojiGlyphs.nextSetBit(0); i >= 0; i = emojiGlyphs.nextSetBit(i + 1)) {
                emoji.add(new String(Character.toChars(EMOJI_FIRST + i)));
            }
        }
        return emoji;
    }

    /**
     * True when every character is 7-bit ASCII; an empty or null label counts as ASCII.
     */
    public static boolean isAsciiText(CharSequence text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            // Any char at or above 0x80 makes the text non-ASCII, including each half of a
            // surrogate pair.
            if (text.charAt(i) >= 0x80) {
                return false;
            }
        }
        return true;
    }

    /**
     * ASCII labels are drawn without fake bold, as on the keys themselves.
     */
    public static boolean isFakeBoldExcluded(String label) {
        return isAsciiText(label);
    }
}
