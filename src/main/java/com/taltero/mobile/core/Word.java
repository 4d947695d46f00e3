/*
 * Value type for a dictionary word (reading, text, hinshi), with equality over all three fields.
 * It also has a one-slot pool: recycle parks an instance and the next obtain reuses it instead of
 * allocating.
 */
package com.taltero.mobile.core;

public class Word {
    private String reading;
    private String text;
    private int hinshi;

    // single recycled instance reused by obtain()
    private static volatile Word pool;

    public Word(String reading, String text, int hinshi) {
        validate(reading, text, hinshi);
        this.reading = reading;
        this.text = text;
        this.hinshi = hinshi;
    }

    private static void validate(String reading, String text, int hinshi) {
        if (reading == null) {
            throw new IllegalArgumentException("a_reading is null.");
        }
        if (text == null) {
            throw new IllegalArgumentException("a_text is null.");
        }
        // hinshi must be 1 to 33, so 0 and 34 both throw.
        if ((hinshi <= 0) || (hinshi > 33)) {
            throw new IllegalArgumentException("a_hinshi is " + hinshi);
        }
    }

    public static synchronized Word obtain(String reading, String text, int hinshi) {
        if (pool != null) {
            // Validation runs before the pool is taken, so a bad argument throws and leaves the
            // pooled instance in place.
            validate(reading, text, hinshi);
            Word recycled = pool;
            pool = null;
            recycled.reading = reading;
            recycled.text = text;
            recycled.hinshi = hinshi;
            return recycled;
        }
        return new Word(reading, text, hinshi);
    }

    public int getHinshi() {
        return hinshi;
    }

    public String getReading() {
        return reading;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Word) {
            Word other = (Word) obj;
            result = (hinshi == other.hinshi)
                    && (reading.equals(other.reading))
                    && (text.equals(other.text));
        }
        return result;
    }

    @Override
    public int hashCode() {
        // XOR of hinshi and the two string hashes. Words that are equal under equals have the same
        // three fields and so the same hash.
        return (hinshi ^ reading.hashCode()) ^ text.hashCode();
    }

    /**
     * Clears the fields and makes this the pooled instance, replacing any earlier one. The caller
     * must stop using it: its getters then return null and 0, and the next obtain hands it out
     * again.
     */
    public void recycle() {
        synchronized (Word.class) {
            text = null;
            reading = null;
            hinshi = 0;
            pool = this;
        }
    }
}
