/*
 * Reads a sync text file directly into engine Word objects. The header line must carry one of
 * three markers and sets a format version. After it, !! lines are read as key-value header entries
 * until the first word line, an unparseable line or a malformed entry, and later !! lines are
 * ignored. Word lines whose part-of-speech name maps to no id are dropped silently, and each
 * delivered Word is recycled once the callback returns true. Open and read failures go to onError
 * instead of being thrown.
 */
package com.taltero.mobile.core.sync;

import android.content.Context;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.dictionary.PartOfSpeechMapper;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads words from a sync text file and hands each to a callback.
 */
public abstract class SyncWordReader {
    /**
     * The same trimming set as SyncFileReader uses.
     */
    private static final char[] whitespaceChars = {' ', '　'};

    /**
     * onWord returns false to stop reading. The Word passed in is recycled after a true return, so
     * the callback must not keep it.
     */
    public interface WordCallback {
        boolean onWord(Word word);
        void onError(int error);
    }

    public static void readWords(File file, WordCallback callback) {
        readWordsWithEncoding(file, callback, "UTF-8");
    }

    /**
     * Reports error 1 for a missing file. Any other IOException, including an unsupported
     * encoding, reports error 3, as does an invalid header.
     */
    public static void readWordsWithEncoding(File file, WordCallback callback, String encoding) {
        BufferedReader textLineReader = null;
        try {
            textLineReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
            parseBody(textLineReader, callback);
        } catch (FileNotFoundException err) {
            callback.onError(1);
        } catch (IOException err) {
            callback.onError(3);
        } finally {
            if (textLineReader != null) {
                try {
                    textLineReader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Collects the parsed header: the version from the first line, plus the format and every
     * key-value entry from later !! lines.
     */
    private static class ReaderHeader {
        int format;
        private Map headers;
        int version;

        private ReaderHeader() {
            this.headers = new HashMap();
        }

        void addHeader(String key, String value) {
            this.headers.put(key, value);
        }
    }

    static void parseBody(BufferedReader textLineReader, WordCallback callback) throws IOException {
        String readLine;
        ReaderHeader readerHeader = new ReaderHeader();
        // The header is required: a null first line (empty input) or an unknown marker gives error
        // 3.
        if (!parseHeader(readerHeader, textLineReader.readLine())) {
            callback.onError(3);
            return;
        }
        boolean acceptingHeaders = true;
        while (true) {
            String line = textLineReader.readLine();
            readLine = line;
            if (line == null) {
                return;
            }
            String trimChars = trimChars(readLine, whitespaceChars);
            if (trimChars.length() != 0) {
                if (trimChars.startsWith("!!")) {
                    // Once acceptingHeaders is false, the remaining !! lines are skipped like
                    // comments.
                    if (acceptingHeaders) {
                        acceptingHeaders = parseHeaderEntry(readerHeader, trimChars);
                    }
                } else {
                    Word parseWord = parseWord(trimChars);
                    if (parseWord == null) {
                        // A line with fewer than three fields or an unknown part of speech is
                        // dropped but still ends the header section.
                        acceptingHeaders = false;
                    } else if (!callback.onWord(parseWord)) {
                        // On a false return the Word is not recycled.
                        return;
                    } else {
                        // The Word is recycled only after the callback has accepted it.
                        parseWord.recycle();
                        acceptingHeaders = false;
                    }
                }
            }
        }
    }

    /**
     * Markers match case-insensitively: DICUT gives version 2, ATOK_TANGO_TEXT_HEADER gives 0 and
     * ATOK SYNC FOR MOBILE gives 1. Anything else fails.
     */
    private static boolean parseHeader(ReaderHeader readerHeader, String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        String upperCase = str.toUpperCase();
        if (upperCase.startsWith("!!DICUT")) {
            readerHeader.version = 2;
            return true;
        } else if (upperCase.startsWith("!!ATOK_TANGO_TEXT_HEADER")) {
            readerHeader.version = 0;
            return true;
        } else if (!upperCase.startsWith("!!ATOK SYNC FOR MOBILE")) {
            return false;
        } else {
            readerHeader.version = 1;
            return true;
        }
    }

    private static String trimChars(String str, char[] targetChars) {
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

    private static boolean parseHeaderEntry(ReaderHeader readerHeader, String str) {
        // Splits at the first character with code 58. A missing separator, or one within the first
        // three characters, rejects the entry.
        int indexOf = str.indexOf(58);
        int length = str.length();
        if (indexOf <= 2 || indexOf >= length) {
            return false;
        }
        // The key runs from index 2 to just before the character preceding the separator, and the
        // value from after the separator to just before the last character. For a 12-character
        // line with the separator at index 8, the key comes from indices 2–6 and the value from
        // indices 9–10.
        String trimChars = trimChars(str.substring(2, indexOf - 1), whitespaceChars);
        String trimChars2 = trimChars(str.substring(indexOf + 1, length - 1), whitespaceChars);
        if (trimChars.length() == 0 || trimChars2.length() == 0) {
            return false;
        }
        // A non-numeric format value is stored as 0, while the raw text is still recorded in the
        // map.
        if ("format".equalsIgnoreCase(trimChars)) {
            int i;
            try {
                i = Integer.parseInt(trimChars2);
            } catch (NumberFormatException e) {
                i = 0;
            }
            readerHeader.format = i;
        }
        readerHeader.addHeader(trimChars, trimChars2);
        return true;
    }

    /**
     * Splits like SyncFileReader.parseEntryLine, but returns null instead of keeping a part of
     * speech that maps to no id.
     */
    private static Word parseWord(String str) {
        if (str == null || str.length() == 0) {
            return null;
        }
        String[] split = str.split("\t", 3);
        if (split.length < 3) {
            return null;
        }
        String str2 = split[0];
        String str3 = split[1];
        String str4 = split[2];
        Context context = BaseAtok.getContext();
        int idForName = PartOfSpeechMapper.getIdForName(str4, context);
        if (idForName == -1) {
            idForName = PartOfSpeechMapper.getIdForName(trimChars(str4, new char[0]), context);
            if (idForName == -1) {
                return null;
            }
        }
        return Word.obtain(str2, str3, idForName);
    }
}
