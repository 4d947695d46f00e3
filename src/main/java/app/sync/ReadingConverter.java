/*
 * Checks and normalises a reading in two passes: convertReading maps katakana to hiragana, and
 * toAtokReading then checks every resulting character against the allowed ranges.
 */
package app.sync;

/**
 * Brings a word's reading to the form the dictionary sorts by: katakana become hiragana.
 */
abstract class ReadingConverter {
    /**
     * The hiragana form of the reading, or null when it holds a character that no reading has
     * (only kana, the long-vowel mark and ASCII or full-width ASCII characters are readings).
     */
    static String toAtokReading(String reading) {
        if (reading == null || reading.length() == 0) {
            return null;
        }
        String converted = convertReading(reading);
        for (int i = 0; i < converted.length(); i++) {
            char c = converted.charAt(i);
            // Allowed are hiragana U+3041 to U+309F, the long-vowel mark U+30FC, printable ASCII
            // except space, and full-width U+FF01 to U+FF5E; a space or a kanji makes the result
            // null.
            boolean valid = (c >= '\u3041' && c <= '\u309f') || c == '\u30fc'
                    || (c > ' ' && c <= '~') || (c >= '\uff01' && c <= '\uff5e');
            if (!valid) {
                return null;
            }
        }
        return converted;
    }

    /** The reading with each katakana that has a hiragana counterpart turned into it. */
    static String convertReading(String reading) {
        StringBuilder sb = new StringBuilder(reading.length());
        for (int i = 0; i < reading.length(); i++) {
            char c = reading.charAt(i);
            if (c >= '\u30a1' && c <= '\u30f6') {
                // The two kana blocks lie 0x60 apart, so katakana U+30A2 becomes hiragana U+3042.
                // Katakana above U+30F6 stay unchanged and, apart from U+30FC, fail the check that
                // follows.
                c = (char) (c - 0x60);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
