/*
 * Applies synced word data to the engine session. A leading file and then the given reflection
 * file are read through one listener, which adds each converted word to the session. The session
 * is then saved to a working path, preferences are recorded, a "last" reflection file is rebuilt
 * from every word in the session, and the working file replaces the original. Read or format
 * failures return 500, reader-reported errors 314, and save or I/O failures 503; otherwise the
 * result is 650 if any add conflicted, else 0.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.content.Context;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.EngineSession;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.sync.SyncFileReader;
import com.taltero.mobile.core.sync.SyncWordEntry;
import com.justsystems.atokmobile.pv.service.R;

import syncctx.SyncContext;

import java.io.File;
import java.io.IOException;

class ReflectionCommand implements SyncSequence.SyncCommand {
    private static final String TAG = "w";
    /**
     * Its value is stored as the last node name, but only after the session has been saved
     * successfully.
     */
    private final SyncSequence.StringValue paramSupplier;
    private final File reflectionFile;

    ReflectionCommand(SyncSequence.StringValue objectProvider, File reflectionFile) {
        this.paramSupplier = objectProvider;
        this.reflectionFile = reflectionFile;
    }

    static String getTag() {
        return TAG;
    }

    @Override
    public SyncError execute(SyncContext ctx) {
        long startTime = System.currentTimeMillis();
        Logger.logInfo("ATOK Sync AP", "SyncAdvancedPlusReflectionCommand start: " + startTime);
        Context context = BaseAtok.getContext();
        EngineSession session = AtokEngine.getEngineSession(context);

        session.isEmpty();

        ReflectionListener listener = new ReflectionListener(session);

        File leadingFile = ReflectionFileWriter.getFile(context, R.string.reflection_file_leading);

        // Both files feed the same listener, so added counts and the conflict flag accumulate
        // across them, with the leading file read first.
        try {
            SyncFileReader.readFile(leadingFile, listener);
            SyncFileReader.readFile(reflectionFile, listener);
        } catch (SyncFileReader.SyncFormatException | SyncFileReader.SyncIoException e) {
            return SyncError.ofError(500);
        }

        // Errors reported through onError do not throw; they only clear ok, which is checked here
        // after both reads have finished.
        if (!listener.ok) {
            return SyncError.ofError(314);
        }

        // Save into a working file first, then swap it in place of the original
        String targetPath = session.getName();
        String tmpPath = targetPath + ".working";
        boolean learnSuccess = session.learnWord(tmpPath);
        if (!learnSuccess) {
            return SyncError.ofError(503);
        }

        // These preferences are updated only after learnWord succeeds, so a failed save leaves
        // them unchanged.
        SyncPrefs.setLastNodeName((String) paramSupplier.get());
        SyncPrefs.migrateDataVersion();

        // This is the number of words added during both reads, not the session's total word count.
        SyncPrefs.setWordCount(listener.addedCount);

        ReflectionFileWriter writer = new ReflectionFileWriter(context, R.string.reflection_file_last);

        try {
            int count = session.getCount();
            // Null words are skipped, and each remaining word may yield several entries, all of
            // which go to the "last" file.
            for (int i = 0; i < count; i++) {
                Word currentWord = session.getWord(i);
                if (currentWord != null) {
                    SyncWordEntry[] entries = SyncWordEntry.createEntries(context, currentWord);
                    for (SyncWordEntry entry : entries) {
                        writer.append(entry);
                    }
                }
            }

            File destFile = new File(targetPath);
            File srcFile = new File(tmpPath);

            if (destFile.exists()) {
                destFile.delete();
            }
            srcFile.renameTo(destFile);

        } catch (IOException io) {
            Logger.logInfo(TAG, io.getMessage());
            return SyncError.ofError(503);
        } finally {
            // Because this is in finally, the writer still flushes whatever was appended even when
            // an IOException returns 503.
            writer.writeAll();
        }

        // Conflicts do not abort the run: the data is saved and the result carries 650 instead of
        // 0.
        return SyncError.ofCode(listener.hadConflict ? 650 : 0);
    }

    @Override
    public String getName() {
        return "SyncAPのデータの反映";
    }

    private static class ReflectionListener implements SyncFileReader.LineCallback {
        boolean ok = true;
        boolean hadConflict;
        int addedCount;
        EngineSession wordStore;

        ReflectionListener(EngineSession session) {
            wordStore = session;
        }

        @Override
        public void onError(int code) {
            ok = false;
        }

        @Override
        public boolean onEntry(SyncWordEntry entry, String line) {
            // This local ok is separate from the field; it becomes false only when addWord returns
            // -1.
            boolean ok = true;
            if (entry != null) {
                Context context = BaseAtok.getContext();
                context = context.getApplicationContext();
                Word word = SyncWordEntry.toWord(context, entry);
                if (word != null) {
                    // Negative indexes other than -1 are neither counted as added nor flagged as
                    // conflicts.
                    int index = wordStore.addWord(word);
                    if (index >= 0) {
                        addedCount++;
                    } else if (index == -1) {
                        hadConflict = true;
                        ok = false;
                    }
                    // The word is recycled after the add attempt whatever the index was.
                    word.recycle();
                }
            } else {
                // A null entry is logged and skipped, and the method returns true for it.
                Logger.logInfo(getTag(), "could not convert: " + line + "\nreflection skipping");
            }
            return ok;
        }
    }
}
