/*
 * Every change loads the whole file into an ordered set, edits it and writes it back, all under
 * one static lock. getInstance makes a new object on each call, but all of them share that lock
 * and the same file. Changes through different instances therefore never interleave.
 */
package sync;

import android.content.Context;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.sync.SyncFileReader;
import com.taltero.mobile.core.sync.SyncWordEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The device's word changes not yet sent to the sync server, kept in a file of sync lines.
 */
public final class SyncSettings {
    private static final String FILE_NAME = "sync_unsent_words";
    private static final Object lock = new Object();

    private final Context context;
    private final File file;

    private SyncSettings(Context context) {
        this.context = context;
        this.file = new File(context.getFilesDir(), FILE_NAME);
    }

    public static SyncSettings getInstance(Context context) {
        return new SyncSettings(context.getApplicationContext());
    }

    /** The unsent entries. */
    public Set<SyncWordEntry> getAndroidReflecting() {
        // Returns a fresh set on each call, and changing it alters nothing on disk until
        // storeWords.
        synchronized (lock) {
            return load();
        }
    }

    public Set<SyncWordEntry> loadWords() {
        return getAndroidReflecting();
    }

    public void storeWords(Set<SyncWordEntry> entries) {
        // Replaces the whole file with the given set; an empty set leaves an empty file.
        synchronized (lock) {
            save(entries);
        }
    }

    public void addWord(Word word) {
        addWords(Collections.singletonList(word));
    }

    public void addWords(List<Word> list) {
        synchronized (lock) {
            Set<SyncWordEntry> words = load();
            for (Word word : list) {
                // One word may yield several entries, and an entry already present is not added
                // twice, by the set's equality.
                Collections.addAll(words, SyncWordEntry.createEntries(context, word));
            }
            save(words);
        }
    }

    public void removeWord(Word word) {
        synchronized (lock) {
            Set<SyncWordEntry> words = load();
            // Removes the entries that createEntries builds for the word, matched by equality.
            for (SyncWordEntry entry : SyncWordEntry.createEntries(context, word)) {
                words.remove(entry);
            }
            save(words);
        }
    }

    public void clear() {
        synchronized (lock) {
            // Deleting the file makes the next load return an empty set.
            file.delete();
        }
    }

    private Set<SyncWordEntry> load() {
        Set<SyncWordEntry> words = new LinkedHashSet<SyncWordEntry>();
        // A missing file or a read error yields the entries read up to that point, which may be
        // none.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines for which parseEntryLine returns null are dropped.
                SyncWordEntry entry = SyncFileReader.parseEntryLine(line);
                if (entry != null) {
                    words.add(entry);
                }
            }
        } catch (IOException e) {
            // no file yet: nothing unsent
        }
        return words;
    }

    private void save(Set<SyncWordEntry> words) {
        try (OutputStream out = new FileOutputStream(file)) {
            for (SyncWordEntry entry : words) {
                // Each entry's toLine text is written as UTF-8, back to back, with no separator
                // added here.
                out.write(entry.toLine().getBytes("UTF-8"));
            }
        } catch (IOException e) {
            // the change is lost; the words themselves stay in the dictionary
        }
    }
}
