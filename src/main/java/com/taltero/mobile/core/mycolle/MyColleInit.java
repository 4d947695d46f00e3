/*
 * Keeps four symbol collections in memory behind a lazily created singleton and persists them to
 * one private UTF-8 file. The first load reads the whole file into all four CollectionCacheEntry
 * lists at once. Editing methods change a list in place and mark it dirty. save rewrites the file
 * only when some list is dirty and clears the flags as it writes, so read and write must walk the
 * lists in the same order.
 */
package com.taltero.mobile.core.mycolle;

import android.content.Context;

import com.taltero.mobile.core.common.InputHistory;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.keyboard.KeyboardType;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * The user's own collections (general symbols, emoticons, pictographs and the unicode/other
 * symbols), one list per symbol keyboard, kept in a private file in the order general, emoticon,
 * pictograph, other: each a count line and that many entry lines, as MycolleFileHandler exports.
 */
public final class MyColleInit {
    private static final String FILENAME = "mycolle.dat";

    /** The most entries one collection holds, the limit the editor checks. */
    private static final int COLLECTION_MAX = 500;

    /**
     * Created on the first getInstance and kept from then on, so every caller shares the same four
     * lists.
     */
    private static MyColleInit instance;

    /** All four stay null until the file is read on the first lookup. */
    private CollectionCacheEntry general;
    private CollectionCacheEntry emoticon;
    private CollectionCacheEntry pictograph;
    private CollectionCacheEntry other;

    /**
     * One collection in the order the user arranged it; index 0 is the first entry.
     */
    public static final class CollectionCacheEntry implements InputHistory.IndexedList {
        private final ArrayList<String> items = new ArrayList<>();
        /**
         * Set by every change and cleared by writeList; save skips the file when all four lists
         * are clean.
         */
        private boolean dirty;

        @Override
        public CharSequence get(int index) {
            return items.get(index);
        }

        @Override
        public int size() {
            return items.size();
        }

        public boolean contains(String item) {
            return items.contains(item);
        }

        /** The index of the entry, or -1. */
        public int find(CharSequence item) {
            // Compares by string content, so any CharSequence with the same characters matches the
            // stored String.
            return items.indexOf(item.toString());
        }

        /** Appends the entry unless the collection is full. */
        public boolean tryAdd(String item) {
            // Only this method checks the limit: a list with 500 entries refuses the add and
            // returns false, while append itself adds without a check.
            if (items.size() >= COLLECTION_MAX) {
                return false;
            }
            append(item);
            return true;
        }

        public void append(String item) {
            dirty = true;
            items.add(item);
        }

        public void replace(String item, int index) {
            dirty = true;
            items.set(index, item);
        }

        public void delete(CharSequence item) {
            // remove returns false when the entry is absent; the OR keeps an earlier unsaved
            // change from being forgotten.
            dirty = items.remove(item.toString()) || dirty;
        }

        public void deleteAll() {
            dirty = true;
            items.clear();
        }

        public void moveUp(CharSequence item) {
            int index = find(item);
            // An index of 0 is already first and -1 means not found, so both are left alone.
            if (index > 0) {
                move(index, index - 1);
            }
        }

        public void moveDown(CharSequence item) {
            int index = find(item);
            // Neither the last entry nor a missing one moves.
            if (index != -1 && index < items.size() - 1) {
                move(index, index + 1);
            }
        }

        public void moveFirst(CharSequence item) {
            int index = find(item);
            if (index > 0) {
                move(index, 0);
            }
        }

        public void moveLast(CharSequence item) {
            int index = find(item);
            // The last entry itself is not skipped here: moving it to its own index leaves the
            // order as it was but still marks the list dirty.
            if (index != -1) {
                move(index, items.size() - 1);
            }
        }

        private void move(int from, int to) {
            dirty = true;
            // The target index is applied to the list after the removal. For example, with
            // [a,b,c], move(0,2) first gives [b,c], then adds at 2 to give [b,c,a]; move(2,0)
            // gives [a,b], then [c,a,b].
            items.add(to, items.remove(from));
        }

        /** One entry a line, each ended by a newline. */
        public String toText() {
            StringBuilder sb = new StringBuilder();
            for (String item : items) {
                // The reader takes each line as one entry, so an entry must hold no newline or it
                // would come back as two and shift every later count.
                sb.append(item).append('\n');
            }
            return sb.toString();
        }
    }

    private MyColleInit() {
    }

    public static MyColleInit getInstance() {
        if (instance == null) {
            instance = new MyColleInit();
        }
        return instance;
    }

    /**
     * Called after the carrier changed: the pictographs of the old carrier are dropped, like the
     * pictograph history.
     */
    public static void init(Context context) {
        MyColleInit mci = getInstance();
        // load reads the file first when needed, so the other three collections are in memory and
        // are written back unchanged by save.
        mci.load(KeyboardType.SYMBOL_PICTOGRAPH, context).deleteAll();
        mci.save(context);
    }

    /**
     * The collection a symbol keyboard shows; SYMBOL_UNICODE and SYMBOL_OTHER share one. Other
     * types get a new empty list that is not kept.
     */
    public CollectionCacheEntry load(KeyboardType type, Context context) {
        // read sets all four lists together, so checking general alone tells whether the file was
        // read.
        if (general == null) {
            read(context);
        }
        switch (type) {
            case SYMBOL_GENERAL:
                return general;
            case SYMBOL_EMOTICON:
                return emoticon;
            case SYMBOL_PICTOGRAPH:
                return pictograph;
            case SYMBOL_UNICODE:
            case SYMBOL_OTHER:
                return other;
            default:
                // Changes to this fresh list are never written, since save writes only the four
                // fields.
                return new CollectionCacheEntry();
        }
    }

    private void read(Context context) {
        // The lists exist before the file is opened, so a missing or broken file still leaves four
        // empty or partly read lists, and load does not try again.
        general = new CollectionCacheEntry();
        emoticon = new CollectionCacheEntry();
        pictograph = new CollectionCacheEntry();
        other = new CollectionCacheEntry();
        LineNumberReader reader = null;
        try {
            FileInputStream in = context.openFileInput(FILENAME);
            reader = new LineNumberReader(new InputStreamReader(in, "UTF-8"));
            readList(reader, general);
            readList(reader, emoticon);
            readList(reader, pictograph);
            readList(reader, other);
        } catch (Exception e) {
            // No file yet, or a damaged one: the lists read so far are kept.
            Logger.logErrorWithCause(this, "read", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void readList(LineNumberReader reader, CollectionCacheEntry entry) throws IOException {
        // With no count line readLine gives null and parseInt throws NumberFormatException, which
        // read catches; an empty file therefore leaves all four lists empty.
        int count = Integer.parseInt(reader.readLine());
        for (int i = 0; i < count; i++) {
            String line = reader.readLine();
            // A file cut short ends the list early instead of failing; the next readList then
            // finds no count line and the read stops there.
            if (line == null) {
                break;
            }
            entry.items.add(line);
        }
    }

    private static void writeList(Writer w, CollectionCacheEntry entry) throws IOException {
        // The count comes from size(), so it always matches the number of lines toText writes
        // after it.
        w.write(entry.size() + "\n");
        w.write(entry.toText());
        // The flag is cleared as each list is written, even if writing a later list then fails.
        entry.dirty = false;
    }

    /**
     * Writes the four collections when one changed since it was read or saved.
     */
    public void save(Context context) {
        // Before the first load all four fields are null, so nothing is written and the file stays
        // as it was.
        if (general == null || !(general.dirty || emoticon.dirty || pictograph.dirty || other.dirty)) {
            return;
        }
        Writer w = null;
        try {
            // MODE_PRIVATE replaces the whole file, so all four lists are written every time, not
            // only the dirty ones.
            w = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(FILENAME, Context.MODE_PRIVATE), "UTF-8"));
            writeList(w, general);
            writeList(w, emoticon);
            writeList(w, pictograph);
            writeList(w, other);
        } catch (IOException e) {
            Logger.logErrorWithCause(this, "save", e);
        } finally {
            if (w != null) {
                try {
                    // Closing flushes the buffered text into the file; a failure at that point is
                    // ignored.
                    w.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
