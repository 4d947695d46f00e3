package com.taltero.mobile.core;

/**
 * Wraps one engine handle: the word list of that aux dictionary group, written to a file by
 * learnWord.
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
        return AtokEngine.auxRegisterWord(handle, word);
    }

    /**
     * Get the word at index of <code>EngineSession</code>.
     *
     * @param index index of the word.
     * @return the word at the index, or <code>null</code> on error.
     */
    public Word getWord(int index) {
        return AtokEngine.auxGetRegistration(handle, index);
    }

    /**
     * Get the count of the words registered at <code>EngineSession</code>.
     *
     * @return word count
     */
    public int getCount() {
        return AtokEngine.callAuxGetRegistrationCount(handle);
    }

    public String getName() {
        return name;
    }

    /**
     * Loads the word list from the given file; a null path starts an empty list.
     */
    public boolean contains(String reading) {
        return AtokEngine.callAuxMakeInit(handle, reading);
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
            result = AtokEngine.callAuxMakeDic(handle, text);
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
        return AtokEngine.callAuxDeleteRegistration(handle, wordId);
    }

    public boolean removeWord(Word word) {
        if (word == null) {
            throw new IllegalArgumentException("word is null.");
        }
        return AtokEngine.auxDeleteRegistration(handle, word);
    }

    /**
     * Empties the word list (an init from no file).
     */
    public boolean isEmpty() {
        return AtokEngine.callAuxMakeInit(handle, null);
    }
}
