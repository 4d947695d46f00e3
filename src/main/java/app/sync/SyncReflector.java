/*
 * Merges a downloaded sync file with the device's word list and with a second sorted file read
 * through FileCursor. The result goes to a gzip copy and a plain text copy, both starting with
 * HEADER, and a third file receives the unsent words that never appeared in the result. sync()
 * builds a SyncWriter and a WordCandidateCursor, and reflect() then streams the downloaded file
 * through EntryHandler. EntryHandler collects consecutive lines with the same reading and merges
 * each group while moving the device cursor and the file cursor forward in reading order. After
 * the stream ends, EntryHandler.atEnd() drains the device cursor and closes both cursors, and
 * SyncWriter.finish() writes all three files.
 */
package app.sync;

import android.content.Context;
import android.text.TextUtils;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.sync.SyncFileReader;
import com.taltero.mobile.core.sync.SyncFileReader.LineCallback;
import com.taltero.mobile.core.sync.SyncFileReader.SyncFormatException;
import com.taltero.mobile.core.sync.SyncFileReader.SyncIoException;
import com.taltero.mobile.core.sync.SyncWordEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import sync.SyncSettings;

public class SyncReflector {
    /**
     * Written at the start of all three outputs and skipped by FileCursor by its length, so a
     * change here also changes what FileCursor skips.
     */
    public static final byte[] HEADER = "!!ATOK Sync for Mobile\r\n!!FORMAT: 2\r\n!!DATA: U1.DIC\r\n\r\n".getBytes();
    private static final String TAG = SyncReflector.class.getSimpleName();
    /**
     * Becomes SyncWriter's unsent set, from which every written entry is removed.
     */
    private Set words;
    private File downloadedFile;
    private String uploadingFilePath;
    private String reflectingFilePath;
    private String label;
    private String name;

    static String getTag() {
        return TAG;
    }

    private SyncReflector(Builder builder) {
        this.words = Builder.getAndroidReflecting(builder);
        this.downloadedFile = Builder.getDownloadedFile(builder);
        this.uploadingFilePath = Builder.getUploadingFilePath(builder);
        this.reflectingFilePath = Builder.getReflectingFilePath(builder);
        this.label = Builder.getLabel(builder);
        this.name = Builder.getName(builder);
    }

    private void reflect(File downloadedFile, File dummyFile, SyncCursor cursor, SyncWriter writer) throws SyncFormatException, SyncIoException, IOException {
        // Creates the dummy file only when it is missing; an empty file leaves the FileCursor at
        // its end from the start.
        if (!dummyFile.exists() && !dummyFile.createNewFile()) {
            throw new IOException("cannot create dummy file");
        } else {
            FileCursor fileCursor = new FileCursor(dummyFile);
            EntryHandler entryHandler = new EntryHandler(writer, cursor, fileCursor);
            // The downloaded lines are streamed to entryHandler first. The groups still held are
            // merged in atEnd(), and only then is the writer finished, so all of its output is
            // complete before any file is written.
            SyncFileReader.readFileStream(downloadedFile, entryHandler);
            entryHandler.atEnd();
            writer.finish();
        }
    }

    /**
     * Returns true whenever it completes; failures reach the caller as exceptions.
     */
    public boolean sync() throws SyncFormatException, SyncIoException, IOException {
        Context applicationContext = BaseAtok.getContext().getApplicationContext();
        File uploadingFile = new File(this.uploadingFilePath);
        File reflectingFile = new File(this.reflectingFilePath);
        File downloadedFile = new File(this.label);
        File dummyFile = new File(this.name);
        // The uploading path receives the gzip output and the reflecting path the plain text. The
        // file named by label receives the leftover unsent words, and the one named by name serves
        // as the FileCursor's input.
        SyncWriter writer = new SyncWriter(this.words, uploadingFile, reflectingFile, downloadedFile);
        SyncCursor cursor = new WordCandidateCursor(applicationContext);
        this.reflect(this.downloadedFile, dummyFile, cursor, writer);
        return true;
    }

    /**
     * Writes every merged entry to the gzip file and to the plain text file; the unsent entries
     * that are not among them go to their own file.
     */
    static class SyncWriter {
        /**
         * Text waiting to be compressed; writeEntry hands it to the gzip stream each time it
         * passes 10000 chars.
         */
        private StringBuilder gzipText = new StringBuilder();
        /**
         * Text waiting to be written to the plain file, flushed in the same way.
         */
        private StringBuilder plainText = new StringBuilder();
        private Set unsent;
        /**
         * Compresses into gzipBuffer in memory; the bytes reach gzipFile only in finish(), after
         * HEADER.
         */
        private GZIPOutputStream gzipStream;
        private FileOutputStream textStream;
        private ByteArrayOutputStream gzipBuffer;
        private void appendGzip(String text) {
            gzipText.append(text);
        }

        /**
         * Raw pass-through lines go only to the gzip text, not to the plain file and not through
         * the unsent set.
         */
        static void append(SyncWriter writer, String text) {
            writer.appendGzip(text);
        }
        private File gzipFile;
        private File textFile;
        private File outputFile;

        /**
         * The plain text file is truncated and given HEADER right here, and only finish() closes
         * its stream.
         */
        SyncWriter(Set words, File gzipFile, File textFile, File unsentFile) throws IOException {
            this.unsent = words;
            this.gzipFile = gzipFile;
            this.textFile = textFile;
            this.outputFile = unsentFile;
            this.open();
        }

        private void open() throws IOException {
            this.gzipBuffer = new ByteArrayOutputStream();
            this.gzipStream = new GZIPOutputStream(this.gzipBuffer);
            this.textStream = new FileOutputStream(this.textFile);
            this.textStream.write(SyncReflector.HEADER);
        }

        /**
         * Writes the outputs in this order: the gzip remainder and the gzip file, then the plain
         * remainder and the plain file, then the saved unsent words and their file. Each step's
         * IOException is only logged, so later steps still run.
         */
        void finish() {
            FileOutputStream out;
            if (this.gzipText.length() > 0) {
                try {
                    this.gzipStream.write(this.gzipText.toString().getBytes());
                } catch (IOException exception) {
                    Logger.logInfo(SyncReflector.getTag(), exception.getMessage());
                }
            }

            out = null;

            try {
                // Closing a ByteArrayOutputStream has no effect, so the gzip stream's close after
                // it can still write its trailer into the buffer before toByteArray reads it.
                this.gzipBuffer.close();
                this.gzipStream.close();
                out = new FileOutputStream(this.gzipFile);

                // The gzip file is the uncompressed HEADER followed by the compressed body.
                out.write(SyncReflector.HEADER);
                out.write(this.gzipBuffer.toByteArray());
                out.flush();
            } catch (IOException ex) {
                Logger.logInfo(SyncReflector.getTag(), ex.getMessage());
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                        Logger.logInfo(SyncReflector.getTag(), ex.getMessage());
                    }
                }

            }

            if (this.plainText.length() > 0) {
                try {
                    this.textStream.write(this.plainText.toString().getBytes());
                } catch (IOException exception) {
                    Logger.logInfo(SyncReflector.getTag(), exception.getMessage());
                }
            }

            try {
                this.textStream.flush();
            } catch (IOException exception) {
                Logger.logInfo(SyncReflector.getTag(), exception.getMessage());
            } finally {
                try {
                    this.textStream.close();
                } catch (IOException exception) {
                    Logger.logInfo(SyncReflector.getTag(), exception.getMessage());
                }

            }

            // The leftover set is stored and read back, and the file below is written from the
            // loaded set.
            SyncSettings.getInstance(BaseAtok.getContext().getApplicationContext()).storeWords(this.unsent);
            this.unsent = SyncSettings.getInstance(BaseAtok.getContext().getApplicationContext()).loadWords();

            out = null;
            try {
                out = new FileOutputStream(this.outputFile);

                out.write(SyncReflector.HEADER);
                // Each entry is written with toLine() after HEADER; an empty set leaves a file
                // holding only HEADER.
                Iterator elements = this.unsent.iterator();

                while(elements.hasNext()) {
                    SyncWordEntry word = (SyncWordEntry)elements.next();
                    out.write(word.toLine().getBytes());
                }

                out.flush();
            } catch (IOException exception) {
                Logger.logInfo(SyncReflector.getTag(), exception.getMessage());
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException exception) {
                        Logger.logInfo(SyncReflector.getTag(), exception.getMessage());
                    }
                }

            }

        }

        /**
         * Every entry goes to the gzip output and to the plain text file, which is installed after
         * a clear of the dictionary. An entry found in the unsent set is taken out of it, so after
         * the merge the set holds only unsent words that never appeared in the output.
         */
        void writeEntry(SyncWordEntry word) {
            String line = word.toLine();
            this.gzipText.append(line);
            // Once the buffer passes 10000 chars it is compressed whole and replaced; e.g. a
            // buffer at 9990 chars plus a 30-char line writes all 10020 chars and starts empty
            // again.
            if (this.gzipText.length() > 10000) {
                try {
                    this.gzipStream.write(this.gzipText.toString().getBytes());
                } catch (IOException exception) {
                    Logger.logInfo(SyncReflector.getTag(), exception.getMessage());
                }

                this.gzipText = new StringBuilder();
            }

            // This removal is what leaves the unsent set holding only words that were never
            // written out.
            if (this.unsent.contains(word)) {
                this.unsent.remove(word);
            }
            this.plainText.append(line);
            if (this.plainText.length() > 10000) {
                try {
                    this.textStream.write(this.plainText.toString().getBytes());
                } catch (IOException exception) {
                    Logger.logInfo(SyncReflector.getTag(), exception.getMessage());
                }

                this.plainText = new StringBuilder();
            }

        }
    }

    /**
     * Merges the downloaded entries, grouped by reading, with the sorted entries
     * of the cursor and of the file cursor.
     */
    private static class EntryHandler implements LineCallback {
        /**
         * Downloaded entries of the group being collected, all sharing one raw reading.
         */
        private List pending;
        private SyncCursor cursor;
        private SyncWriter writer;
        private FileCursor fileCursor;
        /**
         * Last entry added to pending, or null right after a group was processed or a raw line was
         * passed through.
         */
        private SyncWordEntry current;
        /**
         * Converted reading of the last accepted group, used to reject downloaded lines that go
         * back in order; null after a reset.
         */
        private String lastReading = null;
        private String currentReading;

        EntryHandler(SyncWriter writer, SyncCursor cursor, FileCursor fileCursor) {
            this.pending = new ArrayList();
            this.writer = writer;
            this.cursor = cursor;
            this.fileCursor = fileCursor;
        }

        /**
         * Merges the collected group and resets it, so the next entry starts a new group.
         */
        private void pendingEntries() throws SyncFormatException, SyncIoException {
            this.processList(this.pending);
            this.pending.clear();
            this.current = null;
        }

        /**
         * Merges one downloaded group with the device cursor. Device groups with smaller readings
         * are written first through emitRemoved, and then the downloaded group is written through
         * emitMatched. Device entries with the same reading that are not in the downloaded group
         * are added, and the device cursor advances past them.
         */
        private void processList(List words) throws SyncFormatException, SyncIoException {
            if (words.size() != 0) {
                SyncWordEntry firstWord = (SyncWordEntry)words.get(0);
                String firstReading = ReadingConverter.toAtokReading(firstWord.getReading());
                // A group whose reading cannot be converted returns here with nothing written.
                if (firstReading == null) {
                    return;
                }

                SyncWordEntry cursorWord = this.cursor.current();
                // Once the device cursor has no current entry, the downloaded group is handled
                // like one with a smaller reading.
                if (cursorWord == null) {
                    this.emitRemoved(firstReading, words);
                    return;
                }

                String cursorReading = ReadingConverter.toAtokReading(cursorWord.getReading());
                // A device reading that cannot be converted gives -1, so the downloaded group goes
                // to the emitRemoved branch.
                int cursorCompare = cursorReading == null ? -1 : firstReading.compareTo(cursorReading);
                Iterator entries;
                // Same reading: the downloaded group is written first, then the device group's
                // extras.
                if (cursorCompare == 0) {
                    this.emitMatched(firstReading, words);
                    if (this.cursor.pendingEntries().size() > 0) {
                        String groupReading = this.cursor.currentReading();
                        if (groupReading != null) {
                            boolean isEqual = false;
                            String fileReading = this.fileCursor.currentReading();
                            // When the file cursor sits on the same reading, device extras it
                            // already holds are left out.
                            if (fileReading != null && groupReading.compareTo(fileReading) == 0) {
                                isEqual = true;
                            }

                            entries = this.cursor.pendingEntries().iterator();

                            while(true) {
                                SyncWordEntry cursorPendingWord;
                                // Entries that are also in the downloaded group were written by
                                // emitMatched and are skipped here.
                                do {
                                    if (!entries.hasNext()) {
                                        this.cursor.next();
                                        return;
                                    }

                                    cursorPendingWord = (SyncWordEntry)entries.next();
                                } while(words.contains(cursorPendingWord));

                                if (!isEqual) {
                                    this.writer.writeEntry(cursorPendingWord);
                                } else if (!this.fileCursor.containsEntry(cursorReading, cursorPendingWord)) {
                                    this.writer.writeEntry(cursorPendingWord);
                                }
                            }
                        }
                    }
                    // Reached when the device group is empty or has no reading; the cursor still
                    // advances past it.
                    this.cursor.next();
                } else if (cursorCompare >= 0) {
                    while(cursorReading != null && firstReading.compareTo(cursorReading) > 0) {
                        this.emitRemoved(cursorReading, this.cursor.pendingEntries());
                        this.cursor.next();
                        cursorWord = this.cursor.current();
                        if (cursorWord == null) {
                            break;
                        }

                        cursorReading = ReadingConverter.toAtokReading(cursorWord.getReading());
                    }

                    this.emitMatched(firstReading, words);
                    // The extras step runs only if the cursor landed exactly on the downloaded
                    // reading; a larger one is left for a later group or atEnd().
                    if (this.cursor.pendingEntries().size() > 0) {
                        cursorReading = this.cursor.currentReading();
                        if (cursorReading != null && cursorReading.compareTo(firstReading) == 0) {
                            boolean isEqual = false;
                            String fileReading = this.fileCursor.currentReading();
                            if (fileReading != null && cursorReading.compareTo(fileReading) == 0) {
                                isEqual = true;
                            }

                            entries = this.cursor.pendingEntries().iterator();

                            while(true) {
                                SyncWordEntry cursorPendingWord;
                                do {
                                    if (!entries.hasNext()) {
                                        this.cursor.next();
                                        return;
                                    }

                                    cursorPendingWord = (SyncWordEntry)entries.next();
                                } while(words.contains(cursorPendingWord));

                                if (!isEqual) {
                                    this.writer.writeEntry(cursorPendingWord);
                                } else if (!this.fileCursor.containsEntry(cursorReading, cursorPendingWord)) {
                                    this.writer.writeEntry(cursorPendingWord);
                                }
                            }
                        }
                    }
                } else {
                    // The downloaded reading comes before the device's, so the group goes to
                    // emitRemoved and the device cursor stays where it is.
                    this.emitRemoved(firstReading, words);
                }
            }
        }

        /**
         * Writes each entry of a group unless the file cursor holds it under the same reading.
         */
        private void emitRemoved(String reading, Collection android) throws SyncFormatException, SyncIoException {

            Iterator entries;
            // Moves the file cursor forward to the first group whose reading is not smaller than
            // the given one, or to its end.
            for(String fileReading = this.fileCursor.currentReading(); fileReading != null && reading.compareTo(fileReading) > 0; fileReading = this.fileCursor.currentReading()) {
                this.fileCursor.next();
            }

            if (!this.fileCursor.atEnd() && reading.compareTo(this.fileCursor.currentReading()) > 0) {
                return;
            }
            entries = android.iterator();

            while(entries.hasNext()) {
                SyncWordEntry entry = (SyncWordEntry)entries.next();
                if (!this.fileCursor.containsEntry(reading, entry)) {
                    this.writer.writeEntry(entry);
                }
            }

        }

        /**
         * Writes a downloaded group after aligning the file cursor the same way emitRemoved does.
         */
        private void emitMatched(String reading, Collection android) throws SyncFormatException, SyncIoException {
            String fileReading;

            boolean sameGroup;
            for(fileReading = this.fileCursor.currentReading(); fileReading != null && reading.compareTo(fileReading) > 0; fileReading = this.fileCursor.currentReading) {
                this.fileCursor.next();
            }

            // When the file cursor is not on this reading, nothing can be filtered and every entry
            // is written.
            sameGroup = fileReading != null && reading.compareTo(fileReading) == 0;
            Iterator entries = android.iterator();

            while(entries.hasNext()) {
                SyncWordEntry fileEntry = (SyncWordEntry)entries.next();
                if (!sameGroup) {
                    this.writer.writeEntry(fileEntry);
                    continue;
                }

                boolean isEntryOfFile = this.fileCursor.containsEntry(reading, fileEntry);
                boolean contained = this.cursor.containsEntry(reading, fileEntry);
                // An entry is left out when the file group holds it and the device group does not;
                // e.g. file {A}, device {B} and downloaded {A, C} write only C.
                if (isEntryOfFile && !contained) {
                    continue;
                }

                this.writer.writeEntry(fileEntry);
            }
        }

        @Override
        public void onError(int line) {
            Logger.logInfo(SyncReflector.getTag(), "error occurred while parsing");
        }

        @Override
        public boolean onEntry(SyncWordEntry word, String rawLine) throws SyncFormatException, SyncIoException {
            // An unparsable line ends the current group, then goes as raw text to the gzip output
            // only, and the order check starts over.
            if (word == null) {
                Logger.logInfo(SyncReflector.getTag(), "could not converted to SyncWord: " + rawLine);
                this.pendingEntries();
                this.lastReading = null;
                SyncWriter.append(this.writer, rawLine + "\r\n");
                return true;
            } else {
                // A change of raw reading closes the collected group before this entry starts a
                // new one.
                if (this.current != null && !this.current.getReading().equals(word.getReading())) {
                    this.pendingEntries();
                    this.currentReading = ReadingConverter.toAtokReading(word.getReading());
                    if (this.currentReading == null) {
                        SyncWriter.append(this.writer, rawLine + "\r\n");
                        this.lastReading = null;
                        return true;
                    }

                    // Readings of successive groups must not decrease after conversion; otherwise
                    // the whole merge stops with an exception.
                    if (this.currentReading.compareTo(this.lastReading) < 0) {
                        throw new SyncIoException("tango order is illegal.");
                    }

                    this.lastReading = this.currentReading;
                    this.current = word;
                    this.pending.add(word);
                } else {
                    // The first group after a start or reset sets lastReading; a line with an
                    // unconvertible reading passes through raw and leaves current null.
                    if (this.lastReading == null) {
                        this.lastReading = ReadingConverter.toAtokReading(word.getReading());
                        if (this.lastReading == null) {
                            SyncWriter.append(this.writer, rawLine + "\r\n");
                            return true;
                        }
                    }

                    this.current = word;
                    this.pending.add(word);
                }

                return true;
            }
        }

        /**
         * Merges the last collected group, then writes every device group left, filtering against
         * the file cursor, and finally closes both cursors.
         */
        void atEnd() throws SyncFormatException, SyncIoException {
            if (this.pending.size() > 0) {
                this.processList(this.pending);
            }

            // Drains the device cursor group by group, in reading order.
            while(!this.cursor.atEnd()) {
                String cursorReading = this.cursor.currentReading();
                if (cursorReading == null) {
                    break;
                }

                String fileReading = this.fileCursor.currentReading();
                if (!this.fileCursor.atEnd() && !TextUtils.isEmpty(fileReading)) {
                    int compare = cursorReading.compareTo(fileReading);

                    Iterator entries;
                    // Device reading before the file's: nothing to filter, so every entry is
                    // written.
                    if (compare < 0) {
                        entries = this.cursor.pendingEntries().iterator();

                        while(entries.hasNext()) {
                            SyncWordEntry entry = (SyncWordEntry)entries.next();
                            this.writer.writeEntry(entry);
                        }
                    } else if (compare == 0) {
                        entries = this.cursor.pendingEntries().iterator();

                        while(entries.hasNext()) {
                            SyncWordEntry syncWord = (SyncWordEntry)entries.next();
                            if (!this.fileCursor.containsEntry(cursorReading, syncWord)) {
                                this.writer.writeEntry(syncWord);
                            }
                        }
                    } else {
                        // The file cursor is behind, so it advances while the same device group is
                        // checked again.
                        this.fileCursor.next();
                        continue;
                    }
                } else {
                    // With the file cursor at its end or without a reading, every device entry is
                    // written.
                    Iterator iterator = this.cursor.pendingEntries().iterator();

                    while(iterator.hasNext()) {
                        SyncWordEntry word = (SyncWordEntry)iterator.next();
                        this.writer.writeEntry(word);
                    }
                }

                // Advances past the device group that was just written.
                this.cursor.next();
            }

            // Both cursors are closed here, so they must not be used after atEnd().
            this.cursor.close();
            this.fileCursor.close();
        }
    }

    /**
     * Sorted source of entries grouped by reading that EntryHandler steps through. As FileCursor
     * implements it, pendingEntries() is the current group, currentReading() is its converted
     * reading and next() moves to the following group.
     */
    interface SyncCursor {
        SyncWordEntry current();

        String currentReading();

        boolean atEnd();

        void next() throws SyncFormatException, SyncIoException;

        void close();

        Collection pendingEntries();

        boolean containsEntry(String reading, SyncWordEntry word);
    }

    /**
     * Collects the settings for a SyncReflector; each setter returns the builder for chaining.
     */
    public static class Builder {
        private Set androidReflecting;
        private File downloadedFile;
        private String uploadingFilePath;
        private String reflectingFilePath;
        private String label;
        private String name;

        static Set getAndroidReflecting(Builder builder) {
            return builder.androidReflecting;
        }

        static File getDownloadedFile(Builder builder) {
            return builder.downloadedFile;
        }

        static String getUploadingFilePath(Builder builder) {
            return builder.uploadingFilePath;
        }

        static String getReflectingFilePath(Builder builder) {
            return builder.reflectingFilePath;
        }

        static String getLabel(Builder builder) {
            return builder.label;
        }

        static String getName(Builder builder) {
            return builder.name;
        }

        public Builder() {
        }

        public Builder setAndroidReflecting(Set words) {
            this.androidReflecting = words;
            return this;
        }

        public Builder setDownloadedFile(File file) {
            this.downloadedFile = file;
            return this;
        }

        public Builder setUploadingFilePath(String path) {
            this.uploadingFilePath = path;
            return this;
        }

        public Builder setReflectingFilePath(String path) {
            this.reflectingFilePath = path;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Checks the words set, the downloaded file (it must exist) and the two output paths;
         * label and name are not checked.
         */
        public SyncReflector build() {
            if (this.androidReflecting == null) {
                throw new NullPointerException("androidReflecting is null.");
            } else if (this.downloadedFile == null) {
                throw new IllegalStateException("downloadedFile is empty.");
            } else if (!this.downloadedFile.exists()) {
                throw new IllegalStateException("downloadedFile does not existing.");
            } else if (TextUtils.isEmpty(this.uploadingFilePath)) {
                throw new IllegalStateException("uploadingFilePath is empty.");
            } else if (TextUtils.isEmpty(this.reflectingFilePath)) {
                throw new IllegalStateException("reflectingFilePath is empty.");
            } else {
                return new SyncReflector(this);
            }
        }
    }
}
