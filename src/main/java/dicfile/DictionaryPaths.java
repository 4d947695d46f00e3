/*
 * Builds both File objects afresh on each call from the app's files dir, without touching the
 * disk; the second name is the first with .tmp appended.
 */
package dicfile;

import android.content.Context;

import java.io.File;

/**
 * Files of the aux dictionary under the files dir: the dictionary itself and the newer copy that
 * replaces it when the dictionaries are set up.
 */
public abstract class DictionaryPaths {
    public static File getAuxDictionaryFile(Context context) {
        return new File(context.getFilesDir(), "auxdic.dat");
    }

    public static File getAuxDictionaryIndexFile(Context context) {
        return new File(context.getFilesDir(), "auxdic.dat.tmp");
    }
}
