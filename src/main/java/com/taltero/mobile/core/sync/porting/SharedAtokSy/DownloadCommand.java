/*
 * Sync step that decides whether the server copy must be fetched and, if so, downloads it into a
 * temporary file. execute takes the target name from paramSupplier and asks needsUpdate, which
 * checks the stored data version, the last synced name in SyncPrefs and the current user
 * dictionary against the last-sync file. Only when something differs does it run a LicenseStatus
 * task on the connection. A successful download hands the temporary file to fileCallback for later
 * steps, while a failed one deletes it.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.content.Context;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.dictionary.UserDictionary;
import com.taltero.mobile.core.sync.SyncFileReader;
import com.taltero.mobile.core.sync.SyncWordEntry;
import com.justsystems.atokmobile.pv.service.R;

import syncctx.SyncContext;
import license.LicenseStatus;
import license.SyncConnection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class DownloadCommand implements SyncSequence.SyncCommand {
    private static final String TAG = "v";
    private final SyncConnection connection;
    private final SyncSequence.StringValue paramSupplier;
    private final SyncSequence.ProgressHolder fileCallback;

    DownloadCommand(SyncConnection conn, SyncSequence.StringValue paramSupplier, SyncSequence.ProgressHolder fileCallback) {
        connection = conn;
        this.paramSupplier = paramSupplier;
        this.fileCallback = fileCallback;
    }

    /**
     * Returns true at the first sign that local state differs from the last sync, trying the cheap
     * checks first: data version, then stored node name, then whether the last-sync file exists,
     * and only then a word-by-word comparison. A read or format error while comparing also counts
     * as needing an update.
     */
    private boolean needsUpdate(String targetName) {
        if (SyncPrefs.getDataVersion() <= 1) {
            Logger.logVerbose(TAG, "old data scheme. force update.");
            return true;
        }
        String lastTarget = SyncPrefs.getLastNodeName();
        // targetName must be non-null here, because equals is called on it; the stored name
        // defaults to an empty string, so any non-empty target differs on a first sync.
        if (!targetName.equals(lastTarget)) {
            Logger.logVerbose(TAG, "needs updating.\n Specified Name: " + targetName + "\n Last Name: " + lastTarget);
            return true;
        }

        Context context = BaseAtok.getContext();
        context = context.getApplicationContext();
        List<SyncWordEntry> entries = new ArrayList<>();
        UserDictionary dict = UserDictionary.open(context);
        int count = dict.getWordCount();

        File lastFile = ReflectionFileWriter.getFile(context, R.string.reflection_file_last);
        if (!lastFile.exists()) {
            return true;
        }

        // Each dictionary word may expand into several entries, appended in dictionary index
        // order; ReflectionCommand writes the last-sync file in the same word order, which is what
        // the positional comparison relies on.
        for (int i = 0; i < count; i++) {
            Word word = dict.getWord(i);
            if (word != null) {
                Collections.addAll(entries, SyncWordEntry.createEntries(context, word));
            }
        }

        // Compare the current words against those written at the last sync
        WordComparisonListener listener = new WordComparisonListener(entries);

        try {
            SyncFileReader.readFile(lastFile, listener);
            // A match needs both no failed line and exactly as many matched lines as entries; for
            // example 5 entries against a file whose 4 lines all match leaves index at 4, so
            // isComplete is false and an update is forced.
            boolean match = listener.isComplete();
            if (!match) {
                return true;
            }
            Logger.logVerbose(TAG, "words are identical when previously synced");
            return false;
        } catch (SyncFileReader.SyncFormatException | SyncFileReader.SyncIoException e) {
            Logger.logWarn(e.getMessage());
            return true;
        }
    }

    @Override
    public SyncError execute(SyncContext ctx) {
        String targetName = (String) paramSupplier.get();
        if (!needsUpdate(targetName)) {
            // Returns code 2 without creating a temporary file or contacting the connection.
            return SyncError.ofCode(2);
        }

        // The temporary file is created first so its absolute path can be passed to LicenseStatus
        // as the download destination.
        File target = SyncSequence.createTempFile("synctargetsvr");
        String path = target.getAbsolutePath();
        LicenseStatus task = new LicenseStatus(connection, path, targetName);
        SyncError result = SyncSequence.waitFor(task, 0, 3);
        // Only on success does the file outlive this step; on failure it is deleted so nothing
        // from the failed download is left behind.
        if (result.isSuccess()) {
            fileCallback.set(target);
        } else {
            target.delete();
        }
        return result;
    }

    @Override
    public String getName() {
        return "ダウンロード";
    }

    /**
     * Checks each entry read from the last-sync file against the entry at the same position in
     * expected; index counts how many have matched so far and mismatch, once set, is never
     * cleared.
     */
    private static class WordComparisonListener implements SyncFileReader.LineCallback {
        private int index = 0;
        private boolean mismatch;
        private List expected;

        WordComparisonListener(List expectedEntries) {
            expected = expectedEntries;
        }

        @Override
        public void onError(int i) {
            Logger.logInfo("SyncWordsFileParser", "error occurred: " + i);
            mismatch = true;
            index = 0;
        }

        @Override
        public boolean onEntry(SyncWordEntry entry, String line) {
            boolean ok = true;
            if (entry != null) {
                if (expected.size() == 0) {
                    mismatch = true;
                    ok = false;
                } else if (index >= expected.size()) {
                    mismatch = true;
                    ok = false;
                } else if (!((SyncWordEntry) expected.get(index)).equals(entry)) {
                    mismatch = true;
                    ok = false;
                } else {
                    index++;
                }
            } else {
                mismatch = true;
                ok = false;
            }

            return ok;
        }

        boolean isComplete() {
            return !mismatch && index == expected.size();
        }
    }
}
