/*
 * Holds one word record for the sync format: reading, text, part-of-speech name and its numeric
 * id. Entries are built directly, from an engine Word through createEntries, or through obtain,
 * which reuses a single pooled instance when one is present. toLine writes the CRLF-terminated,
 * tab-separated form that SyncFileReader parses, and toWord maps an entry back to a Word.
 */
package com.taltero.mobile.core.sync;

import android.content.Context;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.dictionary.PartOfSpeechMapper;

public class SyncWordEntry {
    private String reading;
    private String text;
    private String hinshi;
    private int hinshiId;
    /**
     * A single-slot pool, read and written only inside the class-locked obtain.
     */
    private static volatile SyncWordEntry pool;

    public SyncWordEntry(String a_reading, String a_text, String a_hinshi, int a_hinshi_id) {
        // All three strings must be non-null; the id is not checked.
        validateArgs(a_reading, a_text, a_hinshi);
        this.reading = a_reading;
        this.text = a_text;
        this.hinshi = a_hinshi;
        this.hinshiId = a_hinshi_id;
    }

    public static SyncWordEntry create(String a_reading, String a_text, String a_hinshi, int a_hinshi_id) {
        return new SyncWordEntry(a_reading, a_text, a_hinshi, a_hinshi_id);
    }

    /**
     * Builds one entry per part-of-speech name mapped from the word's id. If the id maps to two
     * names, the two entries share reading, text and id but differ in name.
     */
    public static SyncWordEntry[] createEntries(Context context, Word sourceWord) {
        String[] hinshiNames = PartOfSpeechMapper.getNamesForId(sourceWord.getHinshi(), context);
        SyncWordEntry[] entries = new SyncWordEntry[hinshiNames.length];
        int i = 0;
        for (String hinshi : hinshiNames) {
            entries[i] = create(sourceWord.getReading(), sourceWord.getText(), hinshi, sourceWord.getHinshi());
            i++;
        }
        return entries;
    }

    public int getHinshiId() {
        return this.hinshiId;
    }

    public String getHinshi() {
        return this.hinshi;
    }

    /**
     * Equality and hashCode use reading, text and name only, so entries that differ only in id are
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SyncWordEntry) {
            SyncWordEntry other = (SyncWordEntry) obj;
            return this.reading.equals(other.reading) &&
                   this.text.equals(other.text) &&
                   this.hinshi.equals(other.hinshi);
        }
        return false;
    }

    public String getReading() {
        return this.reading;
    }

    public String getText() {
        return this.text;
    }

    @Override
    public int hashCode() {
        return this.reading.hashCode() ^
               this.text.hashCode() ^
               this.hinshi.hashCode();
    }

    /**
     * Ends with CRLF, the line ending SyncFileReader.readFileStream requires. Reading "a", text
     * "b" and name "c" give "a\tb\tc\r\n".
     */
    public String toLine() {
        return getReading() + "\t" + getText() + "\t" + getHinshi() + "\r\n";
    }

    private static void validateArgs(String fr, String ft, String fh) {
        if (fr == null) {
            throw new IllegalArgumentException("a_reading is null.");
        }
        if (ft == null) {
            throw new IllegalArgumentException("a_text is null.");
        }
        if (fh == null) {
            throw new IllegalArgumentException("hinshi title is null.");
        }
    }

    /**
     * Arguments are validated before the pooled instance is taken, so a null argument leaves the
     * pool intact. A taken instance is removed from the pool and overwritten in place.
     */
    public static synchronized SyncWordEntry obtain(String reading, String text, String hinshi_title, int hinshi_id) {
        SyncWordEntry entry;
        if (pool != null) {
            validateArgs(reading, text, hinshi_title);
            entry = pool;
            pool = null;
            entry.reading = reading;
            entry.text = text;
            entry.hinshi = hinshi_title;
            entry.hinshiId = hinshi_id;
        } else {
            entry = new SyncWordEntry(reading, text, hinshi_title, hinshi_id);
        }
        return entry;
    }

    public static Word toWord(Context context, SyncWordEntry entry) {
        String a_reading = entry.getReading();
        String a_text = entry.getText();
        int hinshiId = entry.getHinshiId();
        // An id of -1 triggers a lookup by name. Any id still negative after that returns null.
        if (hinshiId == -1) {
            hinshiId = PartOfSpeechMapper.getIdForName(entry.getHinshi(), context);
        }
        if (hinshiId < 0) {
            return null;
        }
        return Word.obtain(a_reading, a_text, hinshiId);
    }
}
