/*
 * Parses the sync text format: a header line starting with one of three recognized !! markers,
 * then tab-separated word lines of reading, text and part-of-speech name. readFile uses
 * BufferedReader.readLine and accepts any line ending. readFileStream reads single characters,
 * insists on CRLF endings and throws SyncFormatException otherwise. Both trim ASCII and full-width
 * spaces, skip blank lines and lines starting with !!, and convert each remaining line with
 * parseEntryLine. Each entry goes to the callback with its raw line until the callback returns
 * false, and open or read failures are reported through onError rather than thrown.
 */
package com.taltero.mobile.core.sync;

import android.content.Context;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.dictionary.PartOfSpeechMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads word entries from a sync text file and hands each line to a callback.
 */
public abstract class SyncFileReader {
    /**
     * These characters are trimmed from both ends of each line: the ASCII space and the full-width
     * ideographic space. Tabs are not in the set, so the tab separators of a word line survive
     * trimming.
     */
    private static final char[] whitespaceChars = {' ', '　'};

    // -----------------------------------------------------------------------
    // Line callback
    // -----------------------------------------------------------------------

    public interface LineCallback {
        /**
         * Called for every non-empty, non-comment line in the file.
         *
         * @param entry  parsed SyncWordEntry, or null if the line could not be parsed.
         * @param raw    the raw line string.
         * @return true to continue reading, false to stop.
         */
        boolean onEntry(SyncWordEntry entry, String raw)
                throws SyncFormatException, SyncIoException;

        /** Called with 1 when the file is missing, or 3 when it cannot be read or has no valid header. */
        void onError(int message);
    }

    /**
     * Thrown by readFileStream for a line feed without a preceding carriage return. Callbacks may
     * also throw it from onEntry to abort reading.
     */
    public static class SyncFormatException extends Exception {
        public SyncFormatException(String message) {
            super(message);
        }
    }

    /**
     * Declared on onEntry so callbacks can throw it; it propagates out of the read methods
     * unchanged.
     */
    public static class SyncIoException extends Exception {
        public SyncIoException(String message) {
            super(message);
        }
    }

    // -----------------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------------

    /**
     * Reads a sync file and delivers each line to {@code callback}.
     */
    public static void readFile(File file, LineCallback callback)
            throws SyncFormatException, SyncIoException {
        readFileWithEncoding(file, callback, "UTF-8");
    }

    /**
     * Reads a sync file with explicit encoding.
     */
    public static void readFileWithEncoding(File file, LineCallback callback, String encoding)
            throws SyncFormatException, SyncIoException {
        BufferedReader reader = null;
        try {
            // An unsupported encoding name raises UnsupportedEncodingException, which is an
            // IOException, so it ends up as onError(3).
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
            // Exceptions thrown by the callback are not caught below. They leave this method after
            // the finally block closes the reader.
            parseLines(reader, callback);
        } catch (FileNotFoundException err) {
            callback.onError(1);
        } catch (IOException err) {
            callback.onError(3);
        } finally {
            // reader is still null when opening the file failed, so there is nothing to close.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Reads a sync file character by character; every line must end with CRLF.
     */
    public static void readFileStream(File file, LineCallback callback)
            throws SyncFormatException, SyncIoException {
        readFileStreamWithEncoding(file, callback, "UTF-8");
    }

    private static void readFileStreamWithEncoding(File file, LineCallback callback, String encoding)
            throws SyncFormatException, SyncIoException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
            parseStream(reader, callback);
        } catch (FileNotFoundException err) {
            callback.onError(1);
        } catch (IOException err) {
            callback.onError(3);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Internal parsing
    // -----------------------------------------------------------------------

    private static void parseLines(BufferedReader reader, LineCallback callback)
            throws SyncFormatException, SyncIoException, IOException {
        // Validate header
        String headerLine = reader.readLine();
        // readLine returns null for an empty file, and isValidHeader rejects that. An empty file
        // therefore reports error 3 with no entries delivered.
        if (!isValidHeader(headerLine)) {
            callback.onError(3);
            return;
        }

        String line;
        while ((line = reader.readLine()) != null) {
            // Only spaces are trimmed, so "  abc\tdef\tghi " becomes "abc\tdef\tghi".
            String trimmed = trimChars(line, whitespaceChars);
            // The header has already been consumed, so any later line starting with !! is skipped
            // as a comment.
            if (trimmed.length() == 0 || trimmed.startsWith("!!")) {
                continue;
            }
            SyncWordEntry entry = parseEntryLine(trimmed);
            // The callback receives the untrimmed line and gets a null entry when the line has
            // fewer than three fields. A false return stops reading and leaves the rest of the
            // file unread.
            if (!callback.onEntry(entry, line)) {
                break;
            }
        }
    }

    // A line feed not preceded by a carriage return is a format error.
    private static void parseStream(Reader reader, LineCallback callback)
            throws SyncFormatException, SyncIoException, IOException {
        // Lines are collected in a 40-char buffer that grows by 40 whenever it is full. A fresh
        // buffer is allocated after every completed line.
        char[] lineBuffer = new char[40];
        int bufIndex = 0;
        boolean headerValidated = false;
        boolean stop = false;

        int ch;
        // The loop ends at end of input, or once stop is set by a bad header or a false callback
        // return. Characters after the last CRLF are still buffered when read returns -1 and are
        // never delivered.
        while (!stop && (ch = reader.read()) != -1) {
            if (ch == '\n') {
                // Only a line feed directly after a carriage return completes a line. For
                // "abc\r\n" the buffer holds a, b, c and \r with bufIndex 4, so raw becomes "abc".
                // An empty buffer or a lone \n falls to the exception below.
                if (bufIndex > 0 && bufIndex <= lineBuffer.length &&
                        lineBuffer[bufIndex - 1] == '\r') {
                    // complete line
                    String raw = String.valueOf(lineBuffer, 0, bufIndex - 1);

                    // The first complete line must be the header. A valid header falls through to
                    // the trimming below and is then skipped because it starts with !!.
                    if (!headerValidated) {
                        headerValidated = isValidHeader(raw);
                        if (!headerValidated) {
                            callback.onError(3);
                            stop = true;
                            bufIndex = 0;
                            lineBuffer = new char[40];
                            continue;
                        }
                    }

                    String trimmed = trimChars(raw, whitespaceChars);
                    if (trimmed.length() == 0 || trimmed.startsWith("!!")) {
                        // empty or comment line — skip
                    } else {
                        SyncWordEntry entry = parseEntryLine(trimmed);
                        if (!callback.onEntry(entry, raw)) {
                            stop = true;
                        }
                    }

                    lineBuffer = new char[40];
                    bufIndex = 0;
                } else {
                    // This includes a line feed at the very start of a line. The failure is thrown
                    // with an empty message instead of going to onError.
                    throw new SyncFormatException("");
                }
            } else {
                // The buffer grows before each write. With a full 40-char buffer, the next
                // character triggers a copy into an 80-char array.
                if (bufIndex >= lineBuffer.length) {
                    char[] newBuf = new char[lineBuffer.length + 40];
                    System.arraycopy(lineBuffer, 0, newBuf, 0, lineBuffer.length);
                    lineBuffer = newBuf;
                }
                lineBuffer[bufIndex++] = (char) ch;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Line parsing
    // -----------------------------------------------------------------------

    public static SyncWordEntry parseEntryLine(String a_format) {
        if (a_format == null || a_format.length() == 0) {
            return null;
        }
        // Limit 3 keeps any extra tabs inside the third field, so "a\tb\tc\td" yields reading a,
        // text b and part-of-speech name "c\td". A line with fewer than three fields returns null.
        String[] split = a_format.split("\t", 3);
        if (split.length < 3) {
            return null;
        }
        String str1 = split[0];
        String str2 = split[1];
        String str3 = split[2];
        Context context = BaseAtok.getContext();
        // The part-of-speech name is mapped to an id using the global context from
        // BaseAtok.getContext().
        int hinshiId = PartOfSpeechMapper.getIdForName(str3, context);
        if (hinshiId == -1) {
            hinshiId = PartOfSpeechMapper.getIdForName(trimChars(str3, new char[]{}), context);
        }
        // An unmatched name still yields an entry that keeps id -1, and SyncWordEntry.toWord
        // retries the lookup by name. obtain may hand back a reused pooled instance.
        return SyncWordEntry.obtain(str1, str2, str3, hinshiId);
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private static String trimChars(String str, char[] targetChars) {
        // Scans inward from both ends while characters are in targetChars. With the default set, "
        // ab " becomes "ab", and a line made only of those characters becomes the empty string.
        int start = 0;
        int end = str.length();
        while (start < end && containsChar(targetChars, str.charAt(start))) {
            start++;
        }
        while (end > start && containsChar(targetChars, str.charAt(end - 1))) {
            end--;
        }
        return start >= end ? "" : str.substring(start, end);
    }

    private static boolean containsChar(char[] chars, char ch) {
        for (char c : chars) {
            if (c == ch) {
                return true;
            }
        }
        return false;
    }

    private static boolean isValidHeader(String header) {
        // Matching is case-insensitive through toUpperCase, and any text after the marker is
        // ignored. A null or empty header is rejected.
        return header != null && header.length() != 0 &&
                (header.toUpperCase().startsWith("!!DICUT") ||
                 header.toUpperCase().startsWith("!!ATOK_TANGO_TEXT_HEADER") ||
                 header.toUpperCase().startsWith("!!ATOK SYNC FOR MOBILE"));
    }
}
