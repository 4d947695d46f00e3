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
    private static SyncSettings instance;

    private final Context context;
    private final File file;
    private Set<SyncWordEntry> words;

    private SyncSettings(Context context) {
        this.context = context;
        this.file = new File(context.getFilesDir(), FILE_NAME);
    }

    public static synchronized SyncSettings getInstance(Context context) {
        if (instance == null) {
            instance = new SyncSettings(context.getApplicationContext());
        }
        return instance;
    }

    /** A copy of the unsent entries. */
    public synchronized Set<SyncWordEntry> getAndroidReflecting() {
        return new LinkedHashSet<SyncWordEntry>(load());
    }

    public synchronized Set<SyncWordEntry> loadWords() {
        return getAndroidReflecting();
    }

    public synchronized void storeWords(Set<SyncWordEntry> entries) {
        words = new LinkedHashSet<SyncWordEntry>(entries);
        save();
    }

    public synchronized void addWord(Word word) {
        Collections.addAll(load(), SyncWordEntry.createEntries(context, word));
        save();
    }

    public synchronized void addWords(List<Word> list) {
        for (Word word : list) {
            Collections.addAll(load(), SyncWordEntry.createEntries(context, word));
        }
        save();
    }

    public synchronized void removeWord(Word word) {
        for (SyncWordEntry entry : SyncWordEntry.createEntries(context, word)) {
            load().remove(entry);
        }
        save();
    }

    public synchronized void clear() {
        words = new LinkedHashSet<SyncWordEntry>();
        file.delete();
    }

    private Set<SyncWordEntry> load() {
        if (words == null) {
            words = new LinkedHashSet<SyncWordEntry>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    SyncWordEntry entry = SyncFileReader.parseEntryLine(line);
                    if (entry != null) {
                        words.add(entry);
                    }
                }
            } catch (IOException e) {
                // no file yet: nothing unsent
            }
        }
        return words;
    }

    private void save() {
        try (OutputStream out = new FileOutputStream(file)) {
            for (SyncWordEntry entry : words) {
                out.write(entry.toLine().getBytes("UTF-8"));
            }
        } catch (IOException e) {
            // kept in memory; written again on the next change
        }
    }
}
