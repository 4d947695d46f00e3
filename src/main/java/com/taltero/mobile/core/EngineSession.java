package com.taltero.mobile.core;

import java.io.IOException;

/**
 * Wraps one engine handle; every call maps IOException to a neutral result (-1, null, 0 or false),
 * so callers cannot tell an error from a genuine empty or negative answer.
 */
public class EngineSession implements AtokEngine.WordRegistrar {

    private final int handle;
    private final String name;
    private Boolean busy = false;

    public EngineSession(int handle, String name) {
        this.handle = handle;
        this.name = name;
    }

    /**
     * Add the word to <code>EngineSession</code>.
     *
     * @param word the word to add.
     * @return the result from the engine, or -1 on error.
     */
    @Override
    public int addWord(Word word) {
        if (word == null) {
            throw new IllegalArgumentException("word is null.");
        }
        try {
            return AtokEngine.addWord(handle, word);
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Get the word at index of <code>EngineSession</code>.
     *
     * @param index index of the word.
     * @return the word at the index, or <code>null</code> on error.
     */
    public Word getWord(int index) {
        try {
            return AtokEngine.getWord(handle, index);
        } catch (IOException e) {
            // ignore.
        }
        return null;
    }

    /**
     * Get the count of the words registered at <code>EngineSession</code>.
     *
     * @return word count
     */
    public int getCount() {
        // An I/O error yields 0, the same as an empty session.
        try {
            return AtokEngine.getWordCount(handle);
        } catch (IOException e) {
            return 0;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * False both when the reading is absent and when the engine call fails.
     */
    public boolean contains(String reading) {
        try {
            return AtokEngine.queryWord(handle, reading);
        } catch (IOException e) {
            return false;
        }
    }

    public boolean learnWord(String text) {
        // only one call at a time; a concurrent call returns false
        synchronized (busy) {
            if (busy) {
                return false;
            }
            busy = true;
        }

        boolean result;
        try {
            result = AtokEngine.learnWord(handle, text);
        } catch (IOException e) {
            result = false;
        } finally {
            synchronized (busy) {
                busy = false;
            }
        }

        return result;
    }

    /**
     * Takes an engine word id, not the index that getWord() uses.
     */
    public boolean deleteCandidate(int wordId) {
        try {
            return AtokEngine.deleteWord(handle, wordId);
        } catch (IOException e) {
            return false;
        }
    }

    public boolean removeWord(Word word) {
        if (word == null) {
            throw new IllegalArgumentException("word is null.");
        }
        try {
            return AtokEngine.removeWord(handle, word);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Passes a null reading to the engine query; an I/O error reads as not empty.
     */
    public boolean isEmpty() {
        try {
            return AtokEngine.queryWord(handle, null);
        } catch (IOException e) {
            return false;
        }
    }
}
