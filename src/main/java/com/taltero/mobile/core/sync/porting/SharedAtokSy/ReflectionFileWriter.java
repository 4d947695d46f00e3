/*
 * Writes sync word entries, led by SyncReflector.HEADER, to a file in the app's files directory
 * whose name comes from a string resource. append opens the stream on first use, writes the header
 * and buffers entry lines, writing to the stream whenever the buffer passes 10000 characters.
 * writeAll writes what is left and closes the stream, so it must come last. The static getFile and
 * getFilePath let readers locate the same file.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.content.Context;
import android.content.res.Resources;

import app.sync.SyncReflector;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.sync.SyncWordEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReflectionFileWriter {
    private static final String TAG = "t";
    private StringBuilder buffer;
    private FileOutputStream stream;
    private final File file;

    public ReflectionFileWriter(Context context, int fileNameId) {
        file = getFile(context, fileNameId);
    }

    private void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Logger.logInfo(TAG, e.getMessage());
            }
        }
    }

    /**
     * Resolves the resource-named file under getFilesDir; the file need not exist yet.
     */
    public static File getFile(Context context, int fileNameId) {
        Resources res = context.getResources();
        String filename = res.getString(fileNameId);
        return new File(context.getFilesDir(), filename);
    }

    public static String getFilePath(Context context, int fileNameId) {
        File file = getFile(context, fileNameId);
        return file.getAbsolutePath();
    }

    public void delete() {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    void writeAll() {
        try {
            if (stream == null) {
                // When nothing was appended, the file is still created and holds only the header,
                // so an empty session still leaves a last-sync file behind.
                stream = new FileOutputStream(file);
                stream.write(SyncReflector.HEADER);
            }
            if (buffer != null && buffer.length() > 0) {
                stream.write(buffer.toString().getBytes());
            }
            stream.flush();
        } catch (IOException e) {
            Logger.logInfo(TAG, e.getMessage());
        }
        // The stream is closed even when writing or flushing failed.
        closeStream();
    }

    void append(SyncWordEntry entry) throws IOException {
        if (buffer == null) {
            buffer = new StringBuilder();
        }
        if (stream == null) {
            // FileOutputStream truncates an existing file, so the previous contents are replaced
            // from the first append on.
            stream = new FileOutputStream(file);
            stream.write(SyncReflector.HEADER);
        }
        buffer.append(entry.toLine());
        // Write out once the buffer grows large
        if (buffer.length() > 10000) {
            stream.write(buffer.toString().getBytes());
            buffer = null;
        }
    }
}
