/*
 * Builds background tasks that work on the engine's word session for a sync plan. startWith reads
 * params.file entry by entry, adds each entry that yields a Word to the session, then saves the
 * session under its own name. startFinal fetches the session for the application context and
 * always reports 0. Both tasks report 0 for success. startWith instead passes through any error
 * code the reader reports, and returns 3 for a format or I/O exception or for a failed save.
 */
package syncctx;

import android.content.Context;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.EngineSession;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.sync.SyncFileReader;
import com.taltero.mobile.core.sync.SyncWordEntry;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncParams;

import common.BackgroundTask;

/**
 * The engine side of one sync plan: applies a downloaded dictionary file to the engine's sync
 * dictionary and reloads that dictionary when the plan ends.
 */
public class SyncContext {

    /** 0 while the engine can take sync data. */
    public int getMode() {
        return 0;
    }

    /** Replaces the engine's sync dictionary by the words of params.file and saves it. */
    public BackgroundTask startWith(final SyncParams params) {
        return new BackgroundTask() {
            @Override
            public int computeStatus() {
                final Context context = BaseAtok.getContext().getApplicationContext();
                final EngineSession session = AtokEngine.getEngineSession(context);
                session.isEmpty();
                // A one-element array lets the anonymous callback record an error code; it stays 0
                // when onError is never called.
                final int[] status = {0};
                try {
                    SyncFileReader.readFile(params.file, new SyncFileReader.LineCallback() {
                        @Override
                        public boolean onEntry(SyncWordEntry entry, String raw) {
                            // A null entry, or one that toWord turns into null, adds nothing; each
                            // added Word is recycled right after addWord.
                            Word word = entry == null ? null : SyncWordEntry.toWord(context, entry);
                            if (word != null) {
                                session.addWord(word);
                                word.recycle();
                            }
                            // The callback answers true for every entry, whether or not it
                            // produced a word.
                            return true;
                        }

                        @Override
                        public void onError(int message) {
                            status[0] = message;
                        }
                    });
                } catch (SyncFileReader.SyncFormatException | SyncFileReader.SyncIoException e) {
                    return 3;
                }
                // Saving runs only when no error was reported, and a failed save turns a clean
                // read into 3. If onError fired, its code is returned and learnWord is not called.
                if (status[0] == 0 && !session.learnWord(session.getName())) {
                    return 3;
                }
                return status[0];
            }
        };
    }

    /** Reloads the engine's sync dictionary from its file. */
    public BackgroundTask startFinal(SyncParams params) {
        return new BackgroundTask() {
            @Override
            public int computeStatus() {
                AtokEngine.getEngineSession(BaseAtok.getContext().getApplicationContext());
                return 0;
            }
        };
    }
}
