/*
 * Wraps a native input-conversion engine, loaded from the "atok" library, behind one shared
 * AtokEngine object whose public methods forward to a session field. That session is either a
 * closed state or an open state. The closed state rejects every command with IllegalStateException
 * but can run the full open sequence; the open state passes calls to static native methods and
 * converts text through SjisEntityCodec. open and release keep a reference count: the first
 * successful open configures the learning and user word files, attaches the learning and aux
 * dictionaries and opens the raw resource dictionary, and the release that brings the count to
 * zero closes the engine. AuxDicState keeps the start slot and size of each aux dictionary group,
 * and setAuxDictionary, setupDictionaries and updateDownloadDic use it to place dictionaries in
 * consecutive native slots. Static paths to the learning sync file and its ".tmp" companion are
 * shared by openSession, setupDictionaries and getEngineSession.
 */
package com.taltero.mobile.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.dldic.DictionaryIndex;
import com.justsystems.atokmobile.pv.service.R;
import config.DictionaryConfig;
import config.PropertiesDictionaryConfig;
import dicfile.DictionaryPaths;
import dictionary.DictionaryRecord;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton front end to the native engine, obtained through getInstance. Most public methods
 * delegate to the current session object, so the same call either reaches native code or throws,
 * depending on whether open has succeeded and release has not yet brought the count back to zero.
 * A few methods, such as clearLearningData and the public static aux methods, call natives
 * directly and bypass the session state.
 */
public class AtokEngine {
    /**
     * The ordinal of the chosen constant is passed to the native open call as the licence type, so
     * the order of these constants is part of the native contract. getLicense picks UNICODE6 when
     * CompatUtils.isKeyboardHapticsEnabled() is true, and CARRIER otherwise.
     */
    public enum License {
        CARRIER,
        UNICODE6
    }

    /**
     * setFixedInputMode records the constant in the inputMode field and passes its ordinal to the
     * native layer, so reordering the constants changes the value the engine receives.
     */
    public enum KanaMode {
        OFF, HIRAGANA, KATAKANA, RAW, HALF_WIDTH_KATAKANA, HALF_WIDTH_RAW;
    }

    /**
     * setInputLanguage passes the ordinal to callChangePredictMode, so the declared order is the
     * native predict mode number: JAPANESE is 0 and ENGLISH is 1.
     */
    public enum InputLanguage {
        JAPANESE, ENGLISH
    }

    //SKB_KanaEnglishTxtInputStateBeforeConvert
    public enum InputMode {
        /**
         * The native getInputState returns an int that is used directly as an index into these
         * nine constants. The order must therefore match the native numbering: 0 is BEFORE_INPUT,
         * 3 is CANDIDATE_EMPTY and 8 is MOVE_CLAUSE_GAP.
         */
        BEFORE_INPUT, BEFORE_CONVERT, CONVERTING, CANDIDATE_EMPTY, POST_CONV_KANA, POST_CONV_HALF,
        POST_CONV_RAW, CANDIDATES, MOVE_CLAUSE_GAP;

        /**
         * values() returns a fresh array on every call, so the array is cached once. getInputState
         * uses this cached array both for the bounds check and for the lookup.
         */
        private static InputMode[] values = values();

        static InputMode[] getValues() {
            return values;
        }
    }
    /**
     * The ordinal is passed to callSetKanjiMode, so ROMAN is sent as 0 and KANA as 1.
     */
    public enum RomanKanaMode {ROMAN, KANA}

    /**
     * The ordinal is passed to callSetDisplayCharacterType, so the constant order is the native
     * character type number.
     */
    public enum KanaOutputMode {HIRAGANA, KATAKANA, RAW, HALF_WIDTH_KATAKANA, HALF_WIDTH_RAW}

    /**
     * The ordinal is passed to callSetPriorityMode. The last value the engine accepted is kept in
     * categoryMode and sent again after every input language change.
     */
    public enum CategoryMode {DEFAULT, PERSON, PLACE}

    /**
     * The ordinal is passed to callSetCapitalizeMode, so the order of the constants matters to the
     * native side.
     */
    public enum CapitalizeMode {AUTO_CAPS, MANUAL, CAPITALIZE, UPPERCASE, LOWERCASE}

    /**
     * modifyCharacter sends the ordinal to callModifyCharacter, so NORMAL is 0 and AUTO4 is 10.
     * Adding a constant in the middle would shift every later value.
     */
    public enum CharTransform {
        NORMAL, DAKUON, HANDAKUON, SMALL, CAPITAL, FULL_WIDTH, HALF_WIDTH,
        AUTO1, AUTO2, AUTO3, AUTO4
    }

    public interface WordRegistrar {
        int addWord(Word a_word);
    }

    static {
        // The native library must be present before any native method is bound. A load failure
        // becomes an ExceptionInInitializerError, which leaves the class unusable: the JVM reports
        // NoClassDefFoundError on every later use of the class.
        try {
            System.loadLibrary("atok");
        } catch (final Throwable e) {
            throw new ExceptionInInitializerError("failed to load ATOK library.");
        }
    }

    /**
     * State used before the first successful open and after close. Every command throws
     * IllegalStateException, close does nothing, and openSession performs the whole native setup
     * and then switches the owning engine to an OpenSession. Because this is an inner class,
     * AtokEngine.this is the engine whose session field gets replaced.
     */
    private final class ClosedSession implements ConnectCommand {

        ClosedSession() {
        }

        @Override
        public boolean appendAtohenkanCandidate(final int a_category) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean cancelAllConversion() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean cancelConversion() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean changeOperator(final int a_operator, final boolean a_state) {
            throw new IllegalStateException("already closed.");
        }

        /**
         * Left empty so that release can call close on an already closed engine without failing,
         * for example when release is called more often than open.
         */
        @Override
        public void close() {
        }

        @Override
        public boolean commitAll() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean commitEisuKanaCandidate(final int a_width) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean commitOutsidePrediction(final Word a_word) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean commitPartly() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean commitPrediction(final int a_width) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean convertBackward() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean convertForward() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean convertToHalfwidth() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean convertToHiragana() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean convertToKatakana() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean convertToRawInput() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean deactivate() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean deleteAll() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean deleteLeft() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean deletePrediction(final int a_index) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean deleteRegistration(final int a_index) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean deleteRight() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean flush() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean focusEndClause() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean focusLeftClause() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean focusRightClause() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean focusTopClause() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean resetRelation() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean activate() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public ConversionResult getConversionResult() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public String getCommitted() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public String getCommittedReading() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public int getCurrentCandidateIndex() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public String[] getEisuKanaCandidates() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public InputMode getInputState() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public String getInputed(final boolean a_preedit) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public String getReadingOfFocusCls(final boolean a_isPreedit) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public Word getWord(final int a_index) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public String getPreedit() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public String[] getPredictions(final int a_size) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public int getRegistrationCount() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public int getFocusTextLength() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public int getPrefixLength() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean initOperator(final int a_operator) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean inputChar(final char a_char) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean inputString(final String a_input) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean isPredictionDeletable(final int a_index) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean isSpaceNeeded() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean modifyCharacter(final CharTransform a_type) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean moveBoundaryLeft() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean moveBoundaryRight() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean moveCursorLeft() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean moveCursorRight() {
            throw new IllegalStateException("already closed.");
        }

        /**
         * Runs the native setup in a fixed order: initialize, learning file, learning sizes, user
         * word file, one more setting, learning data group 0, aux dictionary group 1, and finally
         * the native open with the raw resource. Only a true result from the native open switches
         * the engine to the open state. Earlier failures either move a file to ".bak" and
         * continue, or propagate as exceptions.
         */
        @Override
        public boolean openSession(final Context a_context, final DictionaryConfig a_configuration,
                final License a_licenseType) {
            // The configuration is checked before the native initialize, so a null configuration
            // leaves the engine untouched. a_context is not checked and is dereferenced below.
            if (a_configuration == null) {
                throw new NullPointerException("a_configuration is null.");
            }

            //ATOK_initialize
            callInitialize();

            // Every configured file path below is relative to the app's files directory, so the
            // directory is created if it is missing before any of those paths is used.
            final File filesDir = a_context.getFilesDir();
            if (!filesDir.exists()) {
                filesDir.mkdir();
            }

            // Every file name from the configuration is appended to this prefix; for example, a
            // files dir "/f" and a learning path "learning.dat" give "/f/learning.dat".
            final String filesDirPath = filesDir.getAbsolutePath() + File.separator;

            // Any file at the system dictionary path inside the files dir is removed. The engine
            // is given its dictionary through the raw resource descriptors opened further down.
            final File systemDic = new File(filesDirPath + a_configuration.getSystemDictionaryPath());
            if (systemDic.exists()) {
                systemDic.delete();
            }

            //SKB_LoadLearningData
            final File learningDat = new File(filesDirPath + a_configuration.getLearningFilePath());
            //ATOK_setConfiguration ATOK_CONF_LEARNING_FILE_PATH
            callSetConfiguration(2, learningDat.getAbsolutePath());
            // Records whether the native load of the learning file succeeded. It decides both
            // whether the file is moved aside and whether the learning sizes are sent.
            boolean isLoaded = false;
            if (learningDat.exists()) {
                // Any Throwable from the native load, including Errors, is swallowed here; the
                // only effect of a failure is that isLoaded stays false.
                try {
                    callLoadLearningData();
                    isLoaded = true;
                } catch (final Throwable thrown) {
                    // a broken learning file is moved aside below
                }

                // After a failed load the file is renamed to "<path>.bak". An older backup is
                // deleted first, so only the most recent unreadable file is kept. A
                // SecurityException is logged and setup continues.
                if (!isLoaded) {
                    try {
                        //learning.dat.bak
                        final File oldLearningFile = new File(
                                learningDat.getAbsolutePath() + ".bak");
                        if (oldLearningFile.exists()) {
                            oldLearningFile.delete();
                        }
                        //rename learning.dat to learning.dat.bak
                        learningDat.renameTo(oldLearningFile);
                    } catch (final SecurityException e) {
                        Logger.logErrorWithCause(this, "rename learning.dat", e);
                    }
                }
            }
            // This branch runs both when the learning file did not exist and when it failed to
            // load and was moved aside, so in both cases the engine gets the configured sizes.
            if (!isLoaded) {
                // learning buffer sizes are only set when no learning data was loaded
                callSetConfiguration(3, a_configuration.getLearning1Size());
                callSetConfiguration(4, a_configuration.getLearning2Size());
                callSetConfiguration(5, a_configuration.getAiLearningSize());
                callSetConfiguration(6, a_configuration.getApLearningSize());
                callSetConfiguration(7, a_configuration.getEpLearningSize());
            }

            // The user word path goes under setting type 8 and its size under type 9. The size is
            // sent after the path, so a failure while sending the size can be answered by moving
            // the file at that path aside.
            final String userwordPath = filesDirPath + a_configuration.getUserwordFilePath();
            callSetConfiguration(8, userwordPath);
            // If sending the size throws, the user word file is renamed to "<path>.bak" (replacing
            // any older backup) and the size is sent once more. A second failure is not caught and
            // leaves openSession with the exception, with the engine still closed.
            try {
                callSetConfiguration(9, a_configuration.getUserwordSize());
            } catch (final Throwable thrown) {
                try {
                    final File oldUserwordFile = new File(userwordPath);
                    if (oldUserwordFile.exists()) {
                        final File oldUserwordFileBackup = new File(userwordPath + ".bak");
                        //Delete userword.dat.bak
                        if (oldUserwordFileBackup.exists()) {
                            oldUserwordFileBackup.delete();
                        }
                        // Rename userword.dat to userword.dat.bak
                        oldUserwordFile.renameTo(oldUserwordFileBackup);
                    }
                } catch (final SecurityException e) {
                    Logger.logErrorWithCause(this, "rename userword.dat", e);
                }
                callSetConfiguration(9, a_configuration.getUserwordSize());
            }

            callSetConfiguration(10, 13);

            // group 0: learning data dictionary
            getAuxDicState(AtokEngine.this).clearFrom(3);
            // clearFrom(3) first forgets the downloaded dictionary group. getStart(0) then returns
            // group 0's recorded offset if it is set, and 0 otherwise, because no lower group
            // exists.
            final int learningOffset = getAuxDicState(AtokEngine.this).getStart(0);
            // The static learning data paths are rebuilt from the configuration on every open, and
            // the ".tmp" path is always the sync path plus ".tmp". setupDictionaries and
            // getEngineSession read these same static fields.
            setLearningDataPath(filesDirPath + a_configuration.getSyncFilePath());
            setLearningDataTmpPath(getLearningDataPath() + ".tmp");
            // The learning sync file is attached only if it exists, with kind 1 and usage 1. Group
            // 0 is recorded with size 1 only when the native change succeeds. Any Throwable is
            // logged and the open continues without it.
            if (new File(getLearningDataPath()).exists()) {
                try {
                    if (changeAuxDicFor(AtokEngine.this, learningOffset, getLearningDataPath(), 1, 1)) {
                        getAuxDicState(AtokEngine.this).set(0, learningOffset, 1);
                    }
                } catch (final Throwable thrown) {
                    Logger.logErrorWithCause(this, "error in setAuxDictionaryInfo()", thrown);
                }
            }

            // group 1: aux dictionary
            final int auxOffset = getAuxDicState(AtokEngine.this).getStart(1);
            // auxOffset comes from getStart(1): if group 0 is recorded at 0 with size 1, the aux
            // dictionary goes to slot 1; if group 0 is unset, it goes to slot 0.
            final File auxDicFile = DictionaryPaths.getAuxDictionaryFile(a_context);
            final String auxDicPath = auxDicFile.getAbsolutePath();
            if (auxDicFile.exists()) {
                try {
                    // The aux dictionary is attached with kind 0 and usage 0. It is recorded as
                    // group 1 with size 1 only on success, and failures are logged without
                    // stopping the open.
                    if (changeAuxDicFor(AtokEngine.this, auxOffset, auxDicPath, 0, 0)) {
                        getAuxDicState(AtokEngine.this).set(1, auxOffset, 1);
                    }
                } catch (final Throwable thrown) {
                    Logger.logErrorWithCause(this, "error in setAuxDictionaryInfo()", thrown);
                }
            }

            //open raw resource is atokp
            final int[] binRawIds = new int[] {R.raw.atokp};

            // Three parallel arrays, one entry per raw resource: the file descriptor, the start
            // offset inside that file and the byte length. An AssetFileDescriptor can point at a
            // slice of a larger file, so the descriptor alone is not enough for the native side.
            final FileDescriptor[] fileDescriptors = new FileDescriptor[binRawIds.length];
            final long[] startOffsets = new long[fileDescriptors.length];
            final long[] lengths = new long[fileDescriptors.length];

            // Each raw resource id is opened with openRawResourceFd, and its descriptor, offset
            // and length are copied into the same index of the three arrays.
            for (int idx = 0; idx < binRawIds.length; idx++) {
                final AssetFileDescriptor binFile = a_context.getResources()
                        .openRawResourceFd(binRawIds[idx]);
                fileDescriptors[idx] = binFile.getFileDescriptor();
                startOffsets[idx] = binFile.getStartOffset();
                lengths[idx] = binFile.getLength();
            }

          //ATOK_open
            final boolean isOpened = callOpen(
                    binRawIds.length,
                    fileDescriptors,
                    startOffsets,
                    lengths,
                    a_licenseType.ordinal());

            // If the native open returns false the engine stays in this closed state, and open()
            // then leaves the reference count at 0, so the next open call runs the whole sequence
            // again.
            if (isOpened) {
                AtokEngine.setSession(AtokEngine.this, new OpenSession());
            }

            return isOpened;
        }

        @Override
        public boolean restrictKanaeisuCand(final boolean a_future_word_nouse) {
            throw new IllegalStateException("already closed");
        }

        @Override
        public void saveLearningData() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public void saveUserwordData() {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean selectCandidate(final int a_index) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public void setCapitalizeMode(final CapitalizeMode a_mode) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean setDisplayCharacterType(final KanaOutputMode a_keyboradInputMode) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean setEmojiConvertList(final byte[][] a_propertyList) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean setFixedInputMode(final KanaMode a_mode) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean setInputLanguage(final InputLanguage a_inputLanguage) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean setKanjiMode(final RomanKanaMode a_kanaMode) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean setLearningMode(final boolean a_isLearning) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean setCategoryMode(final CategoryMode a_mode) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean setUnfitCharacterFilter(final int a_mode) {
            throw new IllegalStateException("already closed.");
        }

        @Override
        public boolean undoCommitment() {
            throw new IllegalStateException("already closed.");
        }
    }

    /**
     * Common command set of the closed and open states. Because it extends Closeable, close is
     * declared to throw IOException, which is why release declares it too.
     */
    private interface ConnectCommand extends Closeable {
        boolean appendAtohenkanCandidate(int a_category);

        boolean cancelAllConversion();

        boolean cancelConversion();

        boolean changeOperator(int a_operator, boolean a_state);

        boolean commitAll();

        boolean commitEisuKanaCandidate(int a_width);

        boolean commitOutsidePrediction(Word a_word);

        boolean commitPartly();

        boolean commitPrediction(int a_width);

        boolean convertBackward();

        boolean convertForward();

        boolean convertToHalfwidth();

        boolean convertToHiragana();

        boolean convertToKatakana();

        boolean convertToRawInput();

        boolean deactivate();

        boolean deleteAll();

        boolean deleteLeft();

        boolean deleteRight();

        boolean deletePrediction(int a_index);

        boolean deleteRegistration(int a_index);

        boolean flush();

        boolean focusEndClause();

        boolean focusLeftClause();

        boolean focusRightClause();

        boolean focusTopClause();

        boolean resetRelation();

        boolean activate();

        ConversionResult getConversionResult();

        String getCommitted();

        String getCommittedReading();

        int getCurrentCandidateIndex();

        String[] getEisuKanaCandidates();

        InputMode getInputState();

        String getInputed(boolean a_preedit);

        String getReadingOfFocusCls(boolean a_isPreedit);

        Word getWord(int a_index);

        String getPreedit();

        String[] getPredictions(int a_size);

        int getRegistrationCount();

        int getFocusTextLength();

        int getPrefixLength();

        boolean initOperator(int a_operator);

        boolean inputChar(char a_char);

        boolean inputString(String a_input);

        boolean isPredictionDeletable(int a_index);

        boolean isSpaceNeeded();

        boolean modifyCharacter(CharTransform a_type);

        boolean moveBoundaryLeft();

        boolean moveBoundaryRight();

        boolean moveCursorLeft();

        boolean moveCursorRight();

        /**
         * Opens the session.
         *
         * @param a_context         context of the caller
         * @param a_configuration   configuration for atok
         * @param a_licenseType     CARRIER/UNICODE6
         * @return true if opened
         */
        boolean openSession(Context a_context, DictionaryConfig a_configuration,
                License a_licenseType);

        boolean restrictKanaeisuCand(boolean a_future_word_nouse);

        void saveLearningData();

        void saveUserwordData();

        boolean selectCandidate(int a_index);

        //SKB_ChkMapCapsMode
        void setCapitalizeMode(CapitalizeMode a_mode);

        boolean setDisplayCharacterType(KanaOutputMode a_keyboradInputMode);

        boolean setEmojiConvertList(byte[][] a_propertyList);

        boolean setFixedInputMode(KanaMode a_mode);

        boolean setInputLanguage(InputLanguage a_inputLanguage);

        boolean setKanjiMode(RomanKanaMode a_kanaMode);

        boolean setLearningMode(boolean a_isLearning);

        boolean setCategoryMode(CategoryMode a_mode);

        boolean setUnfitCharacterFilter(int a_mode);

        boolean undoCommitment();

    }

    /**
     * State after a successful openSession. Most methods forward straight to the static call
     * wrappers. Text that crosses the native boundary goes through SjisEntityCodec: outgoing
     * strings are escaped and encoded to bytes, and incoming strings are unescaped.
     */
    private final class OpenSession implements ConnectCommand {

        OpenSession() {
        }

        @Override
        public boolean appendAtohenkanCandidate(final int a_category) {
            return AtokEngine.callAppendAtohenkanCandidate(a_category);
        }

        @Override
        public boolean cancelAllConversion() {
            //ATOK_cancelAllConversion
            return AtokEngine.callCancelAllConversion();
        }

        @Override
        public boolean cancelConversion() {
            //ATOK_cancelConversion
            return AtokEngine.callCancelConversion();
        }

        @Override
        public boolean changeOperator(final int a_operator, final boolean a_state) {
            //ATOK_changeOperator
            return AtokEngine.callChangeOperator(a_operator, a_state);
        }

        /**
         * The native close runs first, and only then is the session replaced by a ClosedSession.
         * After this every command throws IllegalStateException until open runs openSession again.
         */
        @Override
        public void close() {
            //ATOK_close
            AtokEngine.callClose();

            AtokEngine.setSession(AtokEngine.this, new ClosedSession());
        }

        @Override
        public boolean commitAll() {
            //ATOK_commitAll
            return AtokEngine.callCommitAll();
        }

        @Override
        public boolean commitEisuKanaCandidate(final int a_width) {
            //ATOK_commitEisuKanaCandidate
            return AtokEngine.callCommitEisuKanaCandidate(a_width);
        }

        @Override
        public boolean commitOutsidePrediction(final Word a_word) {
            // Null is rejected before any encoding. The reading is encoded as it is, while the
            // text is escaped and then encoded. The same pattern is used by auxRegisterWord and
            // auxDeleteRegistration.
            if (a_word == null) {
                throw new IllegalArgumentException("a_word is null.");
            }
            return AtokEngine.callCommitOutsidePrediction(SjisEntityCodec
                            .encodeSjis(a_word.getReading()),
                    SjisEntityCodec.encodeSjis(SjisEntityCodec.escape(a_word.getText())),
                    a_word.getHinshi());
        }

        @Override
        public boolean commitPartly() {
            //ATOK_commitPartly
            return AtokEngine.callCommitPartly();
        }

        @Override
        public boolean commitPrediction(final int a_index) {
            // Negative indexes are rejected in Java, but upper bounds are left to the native side.
            if (a_index < 0) {
                throw new IllegalArgumentException("a_index is illegal value.");
            }
            //ATOK_commitPrediction
            return AtokEngine.callCommitPrediction(a_index);
        }

        // ATOK_convertBackward
        @Override
        public boolean convertBackward() {
            return AtokEngine.callConvertBackward();
        }

        // ATOK_convertForward
        @Override
        public boolean convertForward() {
            return AtokEngine.callConvertForward();
        }

        // ATOK_convertToHalfwidth
        @Override
        public boolean convertToHalfwidth() {
            return AtokEngine.callConvertToHalfwidth();
        }

        // ATOK_convertToHiragana
        @Override
        public boolean convertToHiragana() {
            return AtokEngine.callConvertToHiragana();
        }

        // ATOK_convertToKatakana
        @Override
        public boolean convertToKatakana() {
            return AtokEngine.callConvertToKatakana();
        }

        // ATOK_convertToRawInput
        @Override
        public boolean convertToRawInput() {
            return AtokEngine.callConvertToRawInput();
        }

        @Override
        public boolean deactivate() {
            return AtokEngine.callDeactivate();
        }

        @Override
        public boolean deleteAll() {
            return AtokEngine.callDeleteAll();
        }

        @Override
        public boolean deleteLeft() {
            return AtokEngine.callDeleteLeft();
        }

        @Override
        public boolean deleteRight() {
            return AtokEngine.callDeleteRight();
        }

        @Override
        public boolean deletePrediction(final int a_index) {
            // As in commitPrediction, only a negative index is rejected in Java before the native
            // call.
            if (a_index < 0) {
                throw new IllegalArgumentException("a_index is illegal value.");
            }
            // ATOK_deletePrediction
            return AtokEngine.callDeletePrediction(a_index);
        }

        @Override
        public boolean deleteRegistration(final int a_index) {
            // ATOK_deleteRegistration
            return AtokEngine.callDeleteRegistration(a_index);
        }

        // ATOK_flush
        @Override
        public boolean flush() {
            return AtokEngine.callFlush();
        }

        @Override
        public boolean focusEndClause() {
            // ATOK_focusEndClause
            return AtokEngine.callFocusEndClause();
        }

        @Override
        public boolean focusLeftClause() {
            // ATOK_focusLeftClause
            return AtokEngine.callFocusLeftClause();
        }

        @Override
        public boolean focusRightClause() {
            // ATOK_focusRightClause
            return AtokEngine.callFocusRightClause();
        }

        @Override
        public boolean focusTopClause() {
            // ATOK_focusTopClause
            return AtokEngine.callFocusTopClause();
        }

        @Override
        public boolean resetRelation() {
            // ATOK_resetRelation
            return AtokEngine.callResetRelation();
        }

        @Override
        public boolean activate() {
            return AtokEngine.callActivate();
        }

        @Override
        public ConversionResult getConversionResult() {
            // The native side must first build the suffix candidate data. The reading, the
            // candidates and the suffix offsets are then read, and the data is cleared again
            // before the nulls are checked, so a missing part never skips the clear.
            AtokEngine.callPrepareCandidatesWithSuffix();
            final String reading = AtokEngine.callGetReading();
            final String[] candidates = AtokEngine.callGetCandidates2();
            final int[] offsets = AtokEngine.callGetSuffixOffsets();
            AtokEngine.callClearCandidatesWithSuffix();
            // If any of the three parts is null the whole result is null; callers must handle null
            // rather than a partly filled ConversionResult.
            return (reading != null && candidates != null && offsets != null) ?
                    new ConversionResult(reading, candidates, offsets) :
                    null;
        }

        @Override
        public String getCommitted() {
            // The committed text comes back in escaped form and is unescaped here;
            // getCommittedReading, getInputed and getPreedit do the same.
            return SjisEntityCodec.unescape(AtokEngine.callGetCommitted());
        }

        @Override
        public String getCommittedReading() {
            return SjisEntityCodec.unescape(AtokEngine.callGetCommittedReading());
        }

        @Override
        public int getCurrentCandidateIndex() {
            return AtokEngine.callGetCurrentCandidateIndex();
        }

        @Override
        public String[] getEisuKanaCandidates() {
            return AtokEngine.callGetEisuKanaCandidates();
        }

        /**
         @return the input state, or null if the native value is out of range
         */
        @Override
        public InputMode getInputState() {
            // ATOK_getInputState
            final int num = AtokEngine.callGetInputState();
            // Values outside 0 to 8 map to null instead of throwing. For example, 3 gives
            // CANDIDATE_EMPTY, while -1 or 9 give null. Callers that compare with BEFORE_INPUT
            // therefore treat an unknown state as "not before input".
            return (num < 0 || num >= InputMode.getValues().length) ? null : InputMode.getValues()[num];
        }

        @Override
        public String getInputed(final boolean a_preedit) {
            // ATOK_getInputed
            return SjisEntityCodec.unescape(AtokEngine.callGetInputed(a_preedit));
        }

        @Override
        public String getReadingOfFocusCls(final boolean a_isPreedit) {
            //ATOK_getReadingOfFocusCls
            return AtokEngine.callGetReadingOfFocusCls(a_isPreedit);
        }

        @Override
        public Word getWord(final int a_index) {
            //ATOK_getRegistration
            return SjisEntityCodec.unescapeWord(AtokEngine.callGetRegistration(a_index));
        }

        @Override
        public String getPreedit() {
            // ATOK_getPreedit
            return SjisEntityCodec.unescape(AtokEngine.callGetPreedit());
        }

        @Override
        public String[] getPredictions(final int a_size) {
            // At least one prediction must be requested; a size of 0 or less throws before the
            // native call.
            if (a_size < 1) {
                throw new IllegalArgumentException("a_number is illegal value.");
            }
            //ATOK_getPredictions
            return SjisEntityCodec.unescapeAll(AtokEngine.callGetPredictions(a_size));
        }

        @Override
        public int getRegistrationCount() {
            // ATOK_getRegistrationCount
            return AtokEngine.callGetRegistrationCount();
        }

        /*
         @return the unescaped length of the focused part of the preedit, or 0 without preedit
         */
        @Override
        public int getFocusTextLength() {
            // The native focus top and focus length are applied to the raw, escaped preedit, and
            // only the cut-out slice is unescaped, so the result counts unescaped characters. For
            // example, top 2 and length 5 take substring(2, 7) of the raw string, and the result
            // can be below 5 if that slice holds escape sequences.
            final String masked = AtokEngine.callGetPreedit();
            if (masked == null) {
                return 0;
            }
            final int prefixLength = AtokEngine.callGetFocusTop();
            final String focusReading = masked.substring(prefixLength, prefixLength +
                    AtokEngine.callGetFocusLength());
            return SjisEntityCodec.unescape(focusReading).length();
        }

        @Override
        public int getPrefixLength() {
            // Same method as getFocusTextLength, but for the part before the focus: the raw
            // preedit from 0 to the focus top is unescaped and its length returned. A null preedit
            // gives 0.
            final String readingOfPreedit = AtokEngine.callGetPreedit();
            if (readingOfPreedit == null) {
                return 0;
            }
            final int prefixLength = AtokEngine.callGetFocusTop();
            final String prefixReading = readingOfPreedit.substring(0, prefixLength);
            return SjisEntityCodec.unescape(prefixReading).length();
        }

        @Override
        public boolean initOperator(final int a_operator) {
            //ATOK_initOperator
            return AtokEngine.callInitOperator(a_operator);
        }

        @Override
        public boolean inputChar(final char a_char) {
            // Characters that SjisEntityCodec reports as not encodable are rejected. A valid
            // character is sent as a one-character string through the same native input call as
            // inputString.
            if (!SjisEntityCodec.isSjisChar(a_char)) {
                throw new IllegalArgumentException("a_char dosen't convert SJIS char.");
            }
            return AtokEngine.callInputString(
                    SjisEntityCodec.encodeSjis(Character.toString(a_char)));
        }

        @Override
        public boolean inputString(final String a_input) {
            // Null throws NullPointerException and text that is not fully encodable throws
            // IllegalArgumentException, both before anything reaches the native input.
            if (a_input == null) {
                throw new NullPointerException("a_input is null.");
            }
            if (!SjisEntityCodec.isSjis(a_input)) {
                throw new IllegalArgumentException("a_input dosen't convert SJIS string.");
            }
            return AtokEngine.callInputString(SjisEntityCodec.encodeSjis(a_input));
        }

        @Override
        public boolean isPredictionDeletable(final int a_index) {
            if (a_index < 0) {
                throw new IllegalArgumentException("a_index is illegal value.");
            }
            // ATOK_isPredictionDeletable
            return AtokEngine.callIsPredictionDeletable(a_index);
        }

        @Override
        public boolean isSpaceNeeded() {
            return AtokEngine.callIsSpaceNeeded();
        }

        @Override
        public boolean modifyCharacter(final CharTransform a_type) {
            // The enum ordinal is what the engine receives, so a null type fails with
            // NullPointerException here, before the native call.
            return AtokEngine.callModifyCharacter(a_type.ordinal());
        }

        @Override
        public boolean moveBoundaryLeft() {
            return AtokEngine.callMoveBoundaryLeft();
        }

        @Override
        public boolean moveBoundaryRight() {
            return AtokEngine.callMoveBoundaryRight();
        }

        @Override
        public boolean moveCursorLeft() {
            return AtokEngine.callMoveCursorLeft();
        }

        @Override
        public boolean moveCursorRight() {
            return AtokEngine.callMoveCursorRight();
        }

        /**
         * The session is already open; nothing to do.
         *
         * @return always true
         */
        @Override
        public boolean openSession(final Context a_context, final DictionaryConfig a_configuration,
                final License a_licenseType) {
            return true;
        }

        @Override
        public boolean restrictKanaeisuCand(final boolean a_future_word_nouse) {
            return AtokEngine.callRestrictKanaeisuCand(a_future_word_nouse);
        }

        @Override
        public void saveLearningData() {
            //ATOK_saveLearningData
            AtokEngine.callSaveLearningData();
        }

        @Override
        public void saveUserwordData() {
            AtokEngine.callSaveUserwordData();
        }

        @Override
        public boolean selectCandidate(final int a_index) {
            // ATOK_selectCandidate
            return AtokEngine.callSelectCandidate(a_index);
        }

        //SKB_ChkMapCapsMode
        @Override
        public void setCapitalizeMode(final CapitalizeMode a_mode) {
            AtokEngine.callSetCapitalizeMode(a_mode.ordinal());
        }

        @Override
        public boolean setDisplayCharacterType(final KanaOutputMode a_keyboradInputMode) {
            // ATOK_setCharacterTypeMode
            return AtokEngine.callSetDisplayCharacterType(a_keyboradInputMode.ordinal());
        }

        @Override
        public boolean setEmojiConvertList(final byte[][] a_propertyList) {
            return AtokEngine.callSetEmojiConvertList(a_propertyList);
        }

        @Override
        public boolean setFixedInputMode(final KanaMode a_mode) {
            return AtokEngine.callSetFixedInputMode(
                    a_mode.ordinal());
        }

        //SKB_ChgInputmode
        @Override
        public boolean setInputLanguage(final InputLanguage a_inputLanguage) {
            // The return value of the predict mode change is the result. The category restore that
            // follows ignores its own result and uses the last category the engine accepted.
            final boolean result = callChangePredictMode(a_inputLanguage.ordinal());
            // the predict mode change resets the priority mode, so restore the current category
            AtokEngine.callSetPriorityMode(AtokEngine.getCategoryMode(AtokEngine.this).ordinal());
            return result;
        }

        // ATOK_setKanjiMode
        @Override
        public boolean setKanjiMode(final RomanKanaMode a_kanaMode) {
            return AtokEngine.callSetKanjiMode(a_kanaMode.ordinal());
        }

        @Override
        public boolean setLearningMode(final boolean a_isLearning) {
            return AtokEngine.callSetLearningMode(a_isLearning);
        }

        @Override
        public boolean setCategoryMode(final CategoryMode a_mode) {
            // ATOK_setPriorityMode
            final boolean result = AtokEngine.callSetPriorityMode(a_mode.ordinal());
            if (result) {
                AtokEngine.setCategoryMode(AtokEngine.this, a_mode);
            }
            return result;
        }

        @Override
        public boolean setUnfitCharacterFilter(final int a_mode) {
            return AtokEngine.callSetUnfitCharacterFilter(a_mode);
        }

        @Override
        public boolean undoCommitment() {
            // ATOK_undoCommitment
            return AtokEngine.callUndoCommitment();
        }
    }

    /**
     * Static learning sync path, set by openSession and, if still null, by getEngineSession. Its
     * ".tmp" companion below is always this path plus ".tmp".
     */
    private static String learningDataPath = null;
    private static String learningDataTmpPath = null;

    /**
     * Created once by getEngineSession and then reused; each call only updates which learning file
     * it is pointed at.
     */
    private static EngineSession engineLoader;

    /**
     * Lazily created by getInstance; the constructor is private, so this is the only instance.
     */
    private static AtokEngine sInstance;

    /**
     * Number of successful opens not yet matched by release. The session is an OpenSession only
     * while this is above 0, except after an open whose native setup failed, which leaves it at 0.
     */
    private int refCount;

    /**
     * Starts closed, so every command throws until open succeeds. It is replaced only through
     * setSession.
     */
    private ConnectCommand session = new ClosedSession();

    /**
     * Last mode passed to setFixedInputMode, stored before the native call, so it changes even if
     * the call fails or throws.
     */
    KanaMode inputMode = KanaMode.OFF;
    /**
     * Stays null until setLanguage succeeds in a state that accepts the change.
     */
    private InputLanguage language = null;

    /**
     * Dictionary records attached on the previous updateDownloadDic run. The next run compares
     * against it, by position, to skip unchanged files.
     */
    private List downloadedDicList = new ArrayList();

    /**
     * Slot bookkeeping for the aux dictionary groups. It is shared by openSession,
     * setAuxDictionary and updateDownloadDic through the instance and the static accessor.
     */
    private AuxDicState auxDicState = new AuxDicState();

    /**
     * Last category the engine accepted, restored after every input language change.
     */
    private CategoryMode categoryMode = CategoryMode.DEFAULT;

    private AtokEngine() {
    }

    //ATOK_activate
    private static native boolean nativeActivate();

    private static native boolean nativeAppendAtohenkanCandidate(int a_category);

    /**
     * Two overloads: one removes a registration by index within a group, the other removes it by
     * encoded reading, encoded text and part-of-speech value, as auxDeleteRegistration passes
     * them.
     */
    private static native boolean nativeAuxDeleteRegistration(int a_group, int a_index);

    private static native boolean nativeAuxDeleteRegistration(int a_group,
            byte[] a_sjisReading, byte[] a_sjisPron, int a_hinshi);

    private static native Word nativeAuxGetRegistration(int a_group, int a_index);

    private static native int nativeAuxGetRegistrationCount(int a_group);

    private static native boolean nativeAuxMakeDic(int a_group, String a_outputPath);

    private static native boolean nativeAuxMakeInit(int a_group, String a_confirmPath);

    private static native int nativeAuxRegisterWord(int a_group,
            byte[] a_sjisReading, byte[] a_sjisPron, int a_hinshi);

    //ATOK_cancelAllConversion
    private static native boolean nativeCancelAllConversion();

    //ATOK_cancelConversion
    private static native boolean nativeCancelConversion();

    /**
     * Callers pass a native slot number as the first argument, computed from AuxDicState.getStart,
     * not the group index itself.
     */
    private static native boolean nativeChangeAuxDic(
            int a_group, String a_filePath,
            int a_kind, int a_usageAssim);

    //ATOK_changeOperator
    private static native boolean nativeChangeOperator(int a_operator, boolean a_state);

    //ATOK_changePredictMode
    private static native boolean nativeChangePredictMode(int a_predictMode);

    /**
     * checkAuxDic passes the file path, the kind and the usage value in this order.
     */
    private static native boolean nativeCheckAuxDictionaryInfo(
            String a_raw, int a_filePath, int a_confirmPath);

    private static native void nativeClearCandidatesWithSuffix();

    private static native void nativeClearLearningData();

    //ATOK_close
    private static native void nativeClose();

    //ATOK_commitAll
    private static native boolean nativeCommitAll();

    //ATOK_commitEisuKanaCandidate
    private static native boolean nativeCommitEisuKanaCandidate(int a_width);

    private static native boolean nativeCommitOutsidePrediction(
            byte[] a_sjisReading, byte[] a_sjisPron, int a_hinshi);

    //ATOK_commitPartly
    private static native boolean nativeCommitPartly();

    //ATOK_commitPrediction
    private static native boolean nativeCommitPrediction(int a_index);

    //ATOK_convertBackward
    private static native boolean nativeConvertBackward();

    //ATOK_convertForward
    private static native boolean nativeConvertForward();

    //ATOK_convertToHalfwidth
    private static native boolean nativeConvertToHalfwidth();

    //ATOK_convertToHiragana
    private static native boolean nativeConvertToHiragana();

    //ATOK_convertToKatakana
    private static native boolean nativeConvertToKatakana();

    //ATOK_convertToRawInput
    private static native boolean nativeConvertToRawInput();

    //ATOK_deactivate
    private static native boolean nativeDeactivate();

    //ATOK_deleteAll
    private static native boolean nativeDeleteAll();

    //ATOK_deleteAuxDic
    private static native boolean nativeDeleteAuxDic(int a_group);

    //ATOK_deleteLeft
    private static native boolean nativeDeleteLeft();

    //ATOK_deletePrediction
    private static native boolean nativeDeletePrediction(int a_index);

    //ATOK_deleteRegistration
    private static native boolean nativeDeleteRegistration(int a_index);

    //ATOK_deleteRight
    private static native boolean nativeDeleteRight();

    //ATOK_flush
    private static native boolean nativeFlush();

    //ATOK_focusEndClause
    private static native boolean nativeFocusEndClause();

    //ATOK_focusLeftClause
    private static native boolean nativeFocusLeftClause();

    //ATOK_focusRightClause
    private static native boolean nativeFocusRightClause();

    //ATOK_focusTopClause
    private static native boolean nativeFocusTopClause();

    private static native String[] nativeGetCandidates2();

    //ATOK_getCommitted
    private static native String nativeGetCommitted();

    //ATOK_getCommittedReading
    private static native String nativeGetCommittedReading();

    //ATOK_getCurrentCandidateIndex
    private static native int nativeGetCurrentCandidateIndex();

    //ATOK_getEisuKanaCandidates
    private static native String[] nativeGetEisuKanaCandidates();

    //ATOK_getFocusLength
    private static native int nativeGetFocusLength();

    //ATOK_getFocusTop
    private static native int nativeGetFocusTop();

    private static native int nativeGetInputState();

    private static native String nativeGetInputed(boolean a_preedit);

    private static native String[] nativeGetPredictions(int a_size);

    private static native String nativeGetPreedit();

    //ATOK_getReading
    private static native String nativeGetReading();

    //ATOK_getReadingOfFocusCls
    private static native String nativeGetReadingOfFocusCls(boolean a_isPreedit);

    //ATOK_getRegistration
    private static native Word nativeGetRegistration(int a_index);

    //ATOK_getRegistrationCount
    private static native int nativeGetRegistrationCount();

    private static native int[] nativeGetSuffixOffsets();

    //ATOK_initOperator
    private static native boolean nativeInitOperator(int a_operator);

    //ATOK_initialize
    private static native void nativeInitialize();

    private static native boolean nativeInputString(byte[] a_str);

    private static native boolean nativeIsPredictionDeletable(int a_index);

    private static native boolean nativeIsSpaceNeeded();

    private static native void nativeLoadlearningData();

    //ATOK_modifyCharacter
    private static native boolean nativeModifyCharacter(int a_type);

    //ATOK_moveBoundaryLeft
    private static native boolean nativeMoveBoundaryLeft();

    //ATOK_moveBoundaryRight
    private static native boolean nativeMoveBoundaryRight();

    //ATOK_moveCursorLeft
    private static native boolean nativeMoveCursorLeft();

    //ATOK_moveCursorRight
    private static native boolean nativeMoveCursorRight();

    //ATOK_open
    private static native boolean nativeOpen(int a_length,
            FileDescriptor[] a_fd, long[] a_startOffset,
            long[] a_length2, int a_licenseType);

    private static native void nativePrepareCandidatesWithSuffix();

    //ATOK_resetRelation
    private static native boolean nativeResetRelation();

    private static native boolean nativeRestrictKanaeisuCand(boolean a_future_field_nouse);

    //ATOK_saveLearningData
    private static native void nativeSaveLearningData();

    private static native void nativeSaveUserwordData();

    //ATOK_selectCandidate
    private static native boolean nativeSelectCandidate(int a_index);

    //ATOK_setCapitalizeMode
    private static native void nativeSetCapitalizeMode(int a_mode);

    //ATOK_setConfiguration
    private static native void nativeSetConfiguration(int a_type, int a_value);

    //ATOK_setConfiguration
    private static native void nativeSetConfiguration(int a_type, String a_value);

    //ATOK_setCharacterTypeMode
    private static native boolean nativeSetDisplayCharacterType(int a_type);

    private static native boolean nativeSetEmojiConvertList(byte[][] a_list);

    private static native boolean nativeSetFixedInputMode(int a_mode);

    //ATOK_setKanjiMode
    private static native boolean nativeSetKanjiMode(int a_mode);

    private static native boolean nativeSetLearningMode(boolean a_on);

    //ATOK_setPriorityMode
    private static native boolean nativeSetPriorityMode(int a_priorityMode);

    //ATOK_setUnfitCharacterFilter
    private static native boolean nativeSetUnfitCharacterFilter(int a_method);

    //ATOK_undoCommitment
    private static native boolean nativeUndoCommitment();

    /**
     * Package-level wrappers around the private natives let the inner session classes and other
     * code in the package reach the engine. getConversionResult calls this one after it has read
     * the candidates.
     */
    static void callClearCandidatesWithSuffix() {
        nativeClearCandidatesWithSuffix();
    }

    static void callPrepareCandidatesWithSuffix() {
        nativePrepareCandidatesWithSuffix();
    }


    /**
     * Can still be null if neither openSession nor getEngineSession has run.
     */
    static String getLearningDataPath() {
        return learningDataPath;
    }

    static void setLearningDataPath(final String learningData) {
        AtokEngine.learningDataPath = learningData;
    }

    static void setLearningDataTmpPath(final String learningDataTmp) {
        AtokEngine.learningDataTmpPath = learningDataTmp;
    }

    /**
     * Static accessors that take the engine explicitly; the inner session classes call them with
     * AtokEngine.this.
     */
    static AuxDicState getAuxDicState(final AtokEngine a_atokEngine) {
        return a_atokEngine.auxDicState;
    }

    static CategoryMode getCategoryMode(final AtokEngine a_atokEngine) {
        return a_atokEngine.categoryMode;
    }

    static void setCategoryMode(final AtokEngine a_atokEngine,
            final CategoryMode a_category) {
        a_atokEngine.categoryMode = a_category;
    }

    /**
     * The only place the session changes: openSession passes an OpenSession here, and
     * OpenSession.close passes a ClosedSession.
     */
    static void setSession(final AtokEngine a_atokEngine,
            final ConnectCommand a_session) {
        a_atokEngine.session = a_session;
    }

    /**
     * Static entry point that lets the inner session class attach a dictionary to a slot on a
     * given engine.
     */
    static boolean changeAuxDicFor(final AtokEngine a_atokEngine,
            final int a_group, final String a_filePath,
            final int a_kind, final int a_usageAssim) {
        return a_atokEngine.changeAuxDic(a_group, a_filePath, a_kind, a_usageAssim);
    }

    private boolean changeAuxDic(final int a_group, final String a_filePath,
            final int a_kind, final int a_usageAssim) {
        return nativeChangeAuxDic(a_group, a_filePath, a_kind, a_usageAssim);
    }

    //ATOK_initialize
    static void callInitialize() { nativeInitialize(); }

    // ATOK_setConfiguration
    static void callSetConfiguration(final int a_type, final int a_value) {
        nativeSetConfiguration(a_type, a_value);
    }

    // ATOK_setConfiguration
    static void callSetConfiguration(final int a_type, final String a_value) {
        nativeSetConfiguration(a_type, a_value);
    }

    // ATOK_open
    static boolean callOpen(final int i, final FileDescriptor[] fis,
            final long[] ar, final long[] ofs, final int i1) {
        return nativeOpen(i, fis, ar, ofs, i1);
    }

    // ATOK_close
    static void callClose() {
        nativeClose();
    }

    // ATOK_loadLearningData
    static void callLoadLearningData() {
        nativeLoadlearningData();
    }

    /**
     * Takes a native slot number; setAuxDictionary and updateDownloadDic compute it from
     * AuxDicState.
     */
    private boolean deleteAuxDictionary(final int a_group) {
        return nativeDeleteAuxDic(a_group);
    }

    /**
     * Checks an aux dictionary file; a broken file is renamed to ".bak".
     *
     * @return true if the dictionary is valid
     */
    private static boolean checkAuxDic(final File a_file, final int a_kind,
            final int a_usageAssim) {
        // If the native check fails, a warning is logged and the file is renamed to "<path>.bak",
        // replacing any older backup. Afterwards the dictionary path no longer exists, so later
        // calls do not attach that file again until a new one is placed there.
        if (nativeCheckAuxDictionaryInfo(a_file.getPath(), a_kind, a_usageAssim)) {
            return true;
        }
        Logger.logWarning("WARNING:AuxDic is broken");
        final File dicFile = new File(a_file.getPath() + ".bak");
        if (dicFile.exists()) {
            dicFile.delete();
        }
        a_file.renameTo(dicFile);
        return false;
    }

    // ATOK_getReading
    static String callGetReading() {
        return nativeGetReading();
    }

    static String[] callGetCandidates2() {
        return nativeGetCandidates2();
    }

    static int[] callGetSuffixOffsets() {
        return nativeGetSuffixOffsets();
    }

    static boolean callSetEmojiConvertList(final byte[][] a_list) {
        return nativeSetEmojiConvertList(a_list);
    }

    static int callGetFocusTop() {
        return nativeGetFocusTop();
    }

    static int callGetFocusLength() {
        return nativeGetFocusLength();
    }

    // ATOK_initOperator
    static boolean callInitOperator(final int a_operator) {
        return nativeInitOperator(a_operator);
    }

    static boolean callSetFixedInputMode(final int a_mode) {
        return nativeSetFixedInputMode(a_mode);
    }

    // ATOK_getPredictions
    static String[] callGetPredictions(final int a_size) {
        return nativeGetPredictions(a_size);
    }

    // ATOK_getPreedit
    static String callGetPreedit() {
        return nativeGetPreedit();
    }

    // ATOK_getInputed
    static String callGetInputed(final boolean a_preedit) {
        return nativeGetInputed(a_preedit);
    }

    static int callGetInputState() {
        return nativeGetInputState();
    }

    static String callGetReadingOfFocusCls(final boolean a_isPreedit) {
        return nativeGetReadingOfFocusCls(a_isPreedit);
    }

    // ATOK_getCurrentCandidateIndex
    static int callGetCurrentCandidateIndex() {
        return nativeGetCurrentCandidateIndex();
    }

    static boolean callSetLearningMode(final boolean a_on) {
        return nativeSetLearningMode(a_on);
    }

    // ATOK_deletePrediction
    static boolean callDeletePrediction(final int a_index) {
        return nativeDeletePrediction(a_index);
    }

    // ATOK_deleteRegistration
    static boolean callDeleteRegistration(final int a_index) {
        return nativeDeleteRegistration(a_index);
    }

    // ATOK_getCommitted
    static String callGetCommitted() {
        return nativeGetCommitted();
    }

    // ATOK_getCommittedReading
    static String callGetCommittedReading() {
        return nativeGetCommittedReading();
    }

    // ATOK_getRegistration
    static Word callGetRegistration(final int a_index) {
        return nativeGetRegistration(a_index);
    }

    // ATOK_getRegistrationCount
    static int callGetRegistrationCount() {
        return nativeGetRegistrationCount();
    }

    //ATOK_inputString
    static boolean callInputString(final byte[] a_str) {
        return nativeInputString(a_str);
    }

    static boolean callIsPredictionDeletable(final int a_index) {
        return nativeIsPredictionDeletable(a_index);
    }

    // ATOK_modifyCharacter
    static boolean callModifyCharacter(final int a_type) {
        return nativeModifyCharacter(a_type);
    }

    static boolean callActivate() {
        return nativeActivate();
    }

    static boolean callAppendAtohenkanCandidate(final int a_category) {
        return nativeAppendAtohenkanCandidate(a_category);
    }

    // ATOK_moveBoundaryLeft
    static boolean callMoveBoundaryLeft() {
        return nativeMoveBoundaryLeft();
    }

    // ATOK_cancelAllConversion
    static boolean callCancelAllConversion() {
        return nativeCancelAllConversion();
    }

    // ATOK_moveBoundaryRight
    static boolean callMoveBoundaryRight() {
        return nativeMoveBoundaryRight();
    }

    // ATOK_cancelConversion
    static boolean callCancelConversion() {
        return nativeCancelConversion();
    }

    // ATOK_moveCursorLeft
    static boolean callMoveCursorLeft() {
        return nativeMoveCursorLeft();
    }

    // ATOK_changeOperator
    static boolean callChangeOperator(final int a_operator, final boolean a_state) {
        return nativeChangeOperator(a_operator, a_state);
    }

    // ATOK_moveCursorRight
    static boolean callMoveCursorRight() {
        return nativeMoveCursorRight();
    }

    // ATOK_changePredictMode
    static boolean callChangePredictMode(final int a_filePath) {
        return nativeChangePredictMode(a_filePath);
    }

    // ATOK_commitAll
    static boolean callCommitAll() {
        return nativeCommitAll();
    }

    // ATOK_commitEisuKanaCandidate
    static boolean callCommitEisuKanaCandidate(final int a_width) {
        return nativeCommitEisuKanaCandidate(a_width);
    }

    //ATOK_saveLearningData
    static void callSaveLearningData() {
        nativeSaveLearningData();
    }

    static boolean callCommitOutsidePrediction(final byte[] a_sjisReading,
            final byte[] a_sjisPron, final int a_hinshi) {
        return nativeCommitOutsidePrediction(a_sjisReading, a_sjisPron, a_hinshi);
    }

    static void callSaveUserwordData() {
        nativeSaveUserwordData();
    }

    //ATOK_commitPartly
    static boolean callCommitPartly() {
        return nativeCommitPartly();
    }

    //ATOK_selectCandidate
    static boolean callSelectCandidate(final int a_index) {
        return nativeSelectCandidate(a_index);
    }

    //ATOK_commitPrediction
    static boolean callCommitPrediction(final int a_index) {
        return nativeCommitPrediction(a_index);
    }

    //ATOK_setCapitalizeMode
    static void callSetCapitalizeMode(final int a_mode) {
        nativeSetCapitalizeMode(a_mode);
    }

    // ATOK_convertBackward
    static boolean callConvertBackward() {
        return nativeConvertBackward();
    }

    //ATOK_convertForward
    static boolean callConvertForward() {
        return nativeConvertForward();
    }

    // ATOK_convertToHalfwidth
    static boolean callConvertToHalfwidth() {
        return nativeConvertToHalfwidth();
    }

    //ATOK_setCharacterTypeMode
    static boolean callSetDisplayCharacterType(final int a_type) {
        return nativeSetDisplayCharacterType(a_type);
    }

    // ATOK_convertToHiragana
    static boolean callConvertToHiragana() {
        return nativeConvertToHiragana();
    }

    static boolean callSetUnfitCharacterFilter(final int a_method) {
        return nativeSetUnfitCharacterFilter(a_method);
    }

    // ATOK_convertToKatakana
    static boolean callConvertToKatakana() {
        return nativeConvertToKatakana();
    }

    static boolean callSetKanjiMode(final int a_mode) {
        return nativeSetKanjiMode(a_mode);
    }

    // ATOK_convertToRawInput
    static boolean callConvertToRawInput() {
        return nativeConvertToRawInput();
    }

    /**
     * This and the public static aux methods below call natives directly, so they bypass the open
     * or closed state of the session.
     */
    public static boolean callAuxDeleteRegistration(final int a_group, final int a_index) {
        return nativeAuxDeleteRegistration(a_group, a_index);
    }

    /**
     * A null word throws NullPointerException at getReading. The text is escaped before encoding,
     * matching how words are registered by auxRegisterWord.
     */
    public static boolean auxDeleteRegistration(final int a_group, final Word a_word) {
        return nativeAuxDeleteRegistration(a_group,
                SjisEntityCodec.encodeSjis(a_word.getReading()),
                SjisEntityCodec.encodeSjis(SjisEntityCodec.escape(a_word.getText())),
                a_word.getHinshi());
    }

    // ATOK_deactivate
    static boolean callDeactivate() {
        return nativeDeactivate();
    }

    //ATOK_setPriorityMode
    static boolean callSetPriorityMode(final int a_priorityMode) {
        return nativeSetPriorityMode(a_priorityMode);
    }

    // ATOK_deleteAll
    static boolean callDeleteAll() {
        return nativeDeleteAll();
    }

    public static boolean callAuxMakeInit(final int a_group, final String a_confirmPath) {
        return nativeAuxMakeInit(a_group, a_confirmPath);
    }

    // ATOK_deleteLeft
    static boolean callDeleteLeft() {
        return nativeDeleteLeft();
    }

    public static boolean callAuxMakeDic(final int a_kind, final String a_confirmPath) {
        return nativeAuxMakeDic(a_kind, a_confirmPath);
    }

    // ATOK_deleteRight
    static boolean callDeleteRight() {
        return nativeDeleteRight();
    }

    public static int callAuxGetRegistrationCount(final int a_kind) {
        return nativeAuxGetRegistrationCount(a_kind);
    }

    // ATOK_focusTopClause
    static boolean callFocusTopClause() {
        return nativeFocusTopClause();
    }

    /**
     * Returns the native int unchanged; its meaning is defined by the native side.
     */
    public static int auxRegisterWord(final int a_kind, final Word a_registerWord) {
        return nativeAuxRegisterWord(a_kind,
                SjisEntityCodec.encodeSjis(a_registerWord.getReading()),
                SjisEntityCodec.encodeSjis(SjisEntityCodec.escape(a_registerWord.getText())),
                a_registerWord.getHinshi());
    }

    // ATOK_focusEndClause
    static boolean callFocusEndClause() {
        return nativeFocusEndClause();
    }

    public static Word auxGetRegistration(final int a_group, final int a_index) {
        // Unescapes the returned word, matching the escaping used when words are registered.
        return SjisEntityCodec.unescapeWord(nativeAuxGetRegistration(a_group, a_index));
    }

    // ATOK_focusLeftClause
    static boolean callFocusLeftClause() {
        return nativeFocusLeftClause();
    }

    // ATOK_focusRightClause
    static boolean callFocusRightClause() {
        return nativeFocusRightClause();
    }

    // ATOK_flush
    static boolean callFlush() {
        return nativeFlush();
    }

    // ATOK_resetRelation
    static boolean callResetRelation() {
        return nativeResetRelation();
    }

    static boolean callRestrictKanaeisuCand(final boolean a_future_word_nouse) {
        return nativeRestrictKanaeisuCand(a_future_word_nouse);
    }

    // ATOK_undoCommitment
    static boolean callUndoCommitment() {
        return nativeUndoCommitment();
    }

    // ATOK_getEisuKanaCandidates
    static String[] callGetEisuKanaCandidates() {
        return nativeGetEisuKanaCandidates();
    }

    /**
     Get singleton object
     @return engine
     */
    public static synchronized AtokEngine getInstance() {
        // Synchronized lazy creation, so concurrent first calls still yield one instance.
        if (sInstance == null) {
            sInstance = new AtokEngine();
        }
        return sInstance;
    }

    public static synchronized EngineSession getEngineSession(final Context a_context) {
        // The EngineSession is built only once. If no open has set learningDataPath yet, the sync
        // path is derived from the configuration in the raw resource and the files dir, the same
        // way openSession derives it.
        if (engineLoader == null) {
            if (learningDataPath == null) {
                InputStream config = null;

                DictionaryConfig conf = null;
                try {
                    // The configuration stream is closed in the finally block, and errors while
                    // closing are ignored. An IOException while reading leaves conf null.
                    config = a_context.getResources().openRawResource(R.raw.atokengine);
                    conf = PropertiesDictionaryConfig.create(config);
                } catch (final IOException e) {
                    conf = null;
                } finally {
                    if (config != null) {
                        try {
                            config.close();
                        } catch (final Exception e) {
                            // ignored
                        }
                    }
                }

                final File internalFile = a_context.getFilesDir();
                if (!internalFile.exists()) {
                    internalFile.mkdir();
                }

                final String prefix = internalFile.getAbsolutePath() + File.separator;
                learningDataPath = prefix + conf.getSyncFilePath();
                learningDataTmpPath = learningDataPath + ".tmp";
            }

            // The EngineSession is constructed with 0 and the ".tmp" learning path, and is kept
            // for all later calls.
            engineLoader = new EngineSession(0, learningDataTmpPath);
        }

        String learningDataConnection = null;

        // Chosen on every call: the ".tmp" file wins if it exists, then the main learning file,
        // and if neither exists null is passed to engineLoader.contains.
        if (new File(learningDataTmpPath).exists()) {
            learningDataConnection = learningDataTmpPath;
        } else if (new File(learningDataPath).exists()) {
            learningDataConnection = learningDataPath;
        }
        engineLoader.contains(learningDataConnection);

        return engineLoader;
    }

    // ATOK_isSpaceNeeded
    static boolean callIsSpaceNeeded() {
        return nativeIsSpaceNeeded();
    }

    /**
     * Moves the new file over the old one if the old one is missing or older.
     *
     * @return true if the file was moved
     */
    private boolean replaceIfNewer(final String a_oldLearningPath, final String a_newLearningPath) {
        // Cases: new file missing gives false; old file missing means the new file is renamed onto
        // the old path and true is returned; both present and new strictly newer means the old
        // file is deleted, the new one renamed and true returned. Equal or older timestamps give
        // false and leave both files in place.
        final File newLearning = new File(a_newLearningPath);
        final File oldLearning = new File(a_oldLearningPath);
        if (!newLearning.exists()) {
            return false;
        } else if (oldLearning.exists()) {
            if (newLearning.lastModified() > oldLearning.lastModified()) {
                oldLearning.delete();
            } else {
                return false;
            }
        }

        newLearning.renameTo(oldLearning);
        return true;
    }

    /**
     * The only input is CompatUtils.isKeyboardHapticsEnabled(); open receives the result as the
     * licence type.
     */
    public static License getLicense() {
        if (CompatUtils.isKeyboardHapticsEnabled()) {
            return License.UNICODE6;
        }
        return License.CARRIER;
    }

    /**
     * Decrements the open count and closes the session when it reaches 0.
     *
     * @return the remaining open count
     * @throws IOException
     */
    public synchronized int release() throws IOException {
        // The count is decremented before the check. Closing an already closed session does
        // nothing, and the count stays at 0 so that the next open opens it again.
        this.refCount--;
        if (this.refCount <= 0) {
            this.refCount = 0;
            this.session.close();
        }
        // Example: two opens give a count of 2; the first release returns 1 and keeps the engine
        // open; the second returns 0 and closes it; a third release closes the already closed
        // session again and still returns 0.
        return this.refCount;
    }

    /**
     * Opens the session on first use, otherwise only increments the open count.
     *
     * @param a_context         context of the caller
     * @param a_configuration   configuration for atok
     * @param a_licenseType     CARRIER/UNICODE6
     * @return  the open count
     */
    public synchronized int open(final Context a_context,
                    final DictionaryConfig a_configuration,
                    final License a_licenseType) {
        // Only the first open runs the native setup, and the count rises only if that setup
        // succeeds, so a failed setup returns 0. Later opens just raise the count and ignore their
        // context, configuration and licence arguments.
        if (this.refCount == 0) {
            if (this.session.openSession(a_context, a_configuration, a_licenseType)) {
                this.refCount++;
            }
        } else {
            this.refCount++;
        }
        return this.refCount;
    }

    /**
     * Returns the Java-side record from setFixedInputMode, without asking the engine.
     */
    public KanaMode getInputMode() {
        return inputMode;
    }

    /**
     * Like every public method below that goes through session, this throws IllegalStateException
     * before the first successful open and after the closing release.
     */
    public int getFocusTextLength() {
        return session.getFocusTextLength();
    }

    public int getPrefixLength() {
        return session.getPrefixLength();
    }

    public InputMode getInputState() {
        return session.getInputState();
    }

    public boolean activate() {
        return session.activate();
    }

    public boolean append(final int a_category) {
        return session.appendAtohenkanCandidate(a_category);
    }

    public String getInputed(final boolean a_preedit) {
        return session.getInputed(a_preedit);
    }

    public InputLanguage getLanguage() {
        return language;
    }

    public String[] getPredictions(final int a_size) {
        return session.getPredictions(a_size);
    }

    public String getPreedit() {
        return session.getPreedit();
    }

    public String getReadingOfFocusCls(final boolean a_isPreedit) {
        return session.getReadingOfFocusCls(a_isPreedit);
    }

    public Word getRegistration(final int a_index) {
        return session.getWord(a_index);
    }

    public int getRegistrationCount() {
        return session.getRegistrationCount();
    }

    public boolean initOperator(final int a_notUsed) {
        return session.initOperator(a_notUsed);
    }

    public boolean cancelAllConversion() {
        return session.cancelAllConversion();
    }

    public boolean inputChar(final char a_char) {
        // the yen sign is passed to the engine as 0x1D
        if (a_char == '¥') {
            return session.inputChar('\u001D');
        }
        return session.inputChar(a_char);
    }

    public boolean cancelConversion() {
        return session.cancelConversion();
    }

    public boolean inputString(final String a_input) {
        return session.inputString(a_input);
    }

    public boolean isPredictionDeletable(final int a_index) {
        return session.isPredictionDeletable(a_index);
    }

    /**
     * Changes an operator; only allowed before input.
     *
     * @return  true if succeeded
     */
    public boolean changeOperator(final int a_operator, final boolean a_newName) {
        // The native change is attempted only in BEFORE_INPUT, and the && skips it otherwise. A
        // null state from getInputState also gives false. On success, learning and user word data
        // are saved at once.
        if (getInputState() == InputMode.BEFORE_INPUT && session.changeOperator(a_operator, a_newName)) {
            saveLearningData();
            saveUserwordData();
            return true;
        }

        return false;
    }

    public boolean isSpaceNeeded() {
        return session.isSpaceNeeded();
    }

    /**
     Set user language.
     @param lang [IN] language type
     @return true if success
     */
    public boolean setLanguage(final InputLanguage lang) {
        // In BEFORE_INPUT the language field is stored before the native call, so it changes even
        // if the engine rejects the change. In any state other than BEFORE_INPUT and
        // BEFORE_CONVERT nothing changes and false is returned.
        if (getInputState() == InputMode.BEFORE_INPUT) {
            language = lang;
            return session.setInputLanguage(lang);
        } else if (getInputState() == InputMode.BEFORE_CONVERT) {
            // the pending input is cleared and typed again in the new language
            final String text = getInputed(false);

            // The pending text is read before deleteAll clears it, and it is typed in again only
            // after the new language is applied. The result of that re-input is not checked, and
            // the returned value is that of the language change.
            language = lang;
            deleteAll();
            final boolean res = session.setInputLanguage(lang);
            inputString(text);

            return res;
        }

        return false;
    }

    public boolean modifyCharacter(final CharTransform a_type) {
        return session.modifyCharacter(a_type);
    }

    public boolean moveBoundaryLeft() {
        return session.moveBoundaryLeft();
    }

    public boolean moveBoundaryRight() {
        return session.moveBoundaryRight();
    }

    /**
     Whether an aux dictionary is valid.
     @return true if valid dictionary, otherwise false.
     */
    public boolean isAuxDictionaryValid(final Context a_context) {
        // Returns false if the file is missing. The native validity check runs only in
        // BEFORE_INPUT; in other states an existing file counts as valid. A failed check also
        // renames the file to ".bak" through checkAuxDic.
        final String dictionaryFilePath = DictionaryPaths.getAuxDictionaryFile(a_context)
                .getAbsolutePath();

        final File file = new File(dictionaryFilePath);
        return file.exists() &&
                (getInputState() != InputMode.BEFORE_INPUT ||
                        checkAuxDic(file, 0, 0));
    }

    public void clearLearningData() {
        // Calls the native directly rather than through session, so this wrapper does not throw
        // IllegalStateException while closed.
        AtokEngine.nativeClearLearningData();
    }

    public boolean moveCursorLeft() {
        return session.moveCursorLeft();
    }

    public boolean moveCursorRight() {
        return session.moveCursorRight();
    }

    public boolean commitAll() {
        return session.commitAll();
    }

    public boolean commitEisuKanaCandidate(final int a_width) {
        return session.commitEisuKanaCandidate(a_width);
    }

    public boolean commitOutsidePrediction(final Word a_registerWord) {
        return session.commitOutsidePrediction(a_registerWord);
    }

    public boolean commitPartly() {
        return session.commitPartly();
    }

    public boolean commitPrediction(final int a_index) {
        return session.commitPrediction(a_index);
    }

    public boolean convertBackward() {
        return session.convertBackward();
    }

    public boolean convertForward() {
        return session.convertForward();
    }

    public boolean convertToHalfwidth() {
        return session.convertToHalfwidth();
    }

    public boolean convertToHiragana() {
        return session.convertToHiragana();
    }

    public boolean convertToKatakana() {
        return session.convertToKatakana();
    }

    public boolean convertToRawInput() {
        return session.convertToRawInput();
    }

    public boolean deactivate() {
        return session.deactivate();
    }

    public boolean deleteLeft() {
        return session.deleteLeft();
    }

    public boolean deleteRight() {
        return session.deleteRight();
    }

    public boolean setEmojiConvertList(final byte[][] a_propertyList) {
        return session.setEmojiConvertList(a_propertyList);
    }

    public boolean deleteAll() {
        return session.deleteAll();
    }

    public boolean setFixedInputMode(final KanaMode a_mode) {
        // The mode is stored first, so getInputMode reports it even if the session throws or the
        // engine rejects it.
        inputMode = a_mode;
        return session.setFixedInputMode(a_mode);
    }

    public boolean setCategoryMode(final CategoryMode a_mode) {
        return session.setCategoryMode(a_mode);
    }

    public boolean setUnfitCharacterFilter(final int a_method) {
        return session.setUnfitCharacterFilter(a_method);
    }

    public boolean undoCommitment() {
        return session.undoCommitment();
    }

    public boolean deletePrediction(final int a_index) {
        return session.deletePrediction(a_index);
    }

    /**
     Sets up the learning, aux and downloaded dictionaries.
     */
    public void setupDictionaries(final Context a_context) {
        // Groups are set in ascending order because each group's start slot depends on the lower
        // groups. Group 0 is the learning sync file with its ".tmp" file as replacement, group 1
        // is the aux dictionary with its index file as replacement, and the downloaded
        // dictionaries come last.
        setAuxDictionary(0, learningDataPath, learningDataTmpPath, 1, 1);
        setAuxDictionary(
                1,
                DictionaryPaths.getAuxDictionaryFile(a_context).getAbsolutePath(),
                DictionaryPaths.getAuxDictionaryIndexFile(a_context).getAbsolutePath(),
                0,
                0);
        updateDownloadDic(a_context);
    }

    public boolean resetRelation() {
        return session.resetRelation();
    }

    public boolean deleteRegistration(final int a_index) {
        return session.deleteRegistration(a_index);
    }

    /**
     Open and switch aux dictionary.
     @param a_group[IN] aux dic group
     @param a_filePath[IN] dictionary file path
     @param a_confirmPath[IN] file replacing the dictionary file if it is newer
     @param a_kind[IN] dictionary kind
     @param a_usageAssim[IN] aux dic conversion
     @return true if success
     */
    public boolean setAuxDictionary(final int a_group, final String a_filePath,
            final String a_confirmPath,
            final int a_kind, final int a_usageAssim) {

        // Dictionaries are only switched in BEFORE_INPUT; in any other state this returns false
        // and changes nothing, not even the file replacement.
        if (getInputState() != InputMode.BEFORE_INPUT) {
            return false;
        }
        boolean isAlreadySet = false;

        if (auxDicState.isSet(a_group)) {
            isAlreadySet = true;
        }

        // The replacement file is moved in even when the group is already set. A set group with
        // nothing replaced returns true at once, without any native check.
        final boolean replaced = replaceIfNewer(a_filePath, a_confirmPath);

        if (isAlreadySet && !replaced) {
            return true;
        }

        final File dicFile = new File(a_filePath);
        if (!dicFile.exists()) {
            return false;
        }

        // For example, if group 0 is recorded at 0 with size 1 and group 1 is unset, group 1
        // starts at slot 1. An already set group keeps its recorded offset.
        final int offset = auxDicState.getStart(a_group);

        // A valid file is attached to the computed slot and recorded with size 1. If the native
        // change fails the method returns false and the bookkeeping stays as it was.
        if (checkAuxDic(dicFile, a_kind, a_usageAssim)) {
            Logger.logWarning("change Aux Dic : " + a_filePath);
            final boolean isChanged = changeAuxDic(offset, a_filePath, a_kind, a_usageAssim);
            if (isChanged) {
                auxDicState.set(a_group, offset, 1);
            } else {
                return false;
            }
        } else {
            // A broken file has already been renamed to ".bak" by checkAuxDic. The slot is deleted
            // natively, and this group and every higher group are cleared, because their start
            // slots were computed from it.
            deleteAuxDictionary(offset);
            auxDicState.clearFrom(a_group);
            return false;
        }

        return true;
    }

    protected void updateDownloadDic(final Context a_context) {
        // group 3 holds the downloaded dictionaries; if none is set yet, all are loaded again
        final boolean reloadAll = !auxDicState.isSet(3);
        boolean updated = true;

        // When the downloaded group is already set, work is done only if the stored preference
        // flag says an update is pending. Otherwise the method returns without reading the index.
        if (!reloadAll && !a_context.getApplicationContext()
                .getSharedPreferences(a_context.getString(R.string.prefname_eternal), 0)
                .getBoolean(a_context.getString(R.string.pref_dic_download_updated), false)) {
            return;
        }

        final List dicsList = DictionaryIndex.loadDictionaries(a_context);

        final String dicDir =
                DictionaryIndex.getDictionaryDir(a_context) + File.separator;

        // prevSize counts the records just loaded from the index and newSize the records attached
        // last time. If both are 0 there is nothing to do.
        final int prevSize = dicsList.size();
        final int newSize = downloadedDicList.size();

        if (newSize == 0 && prevSize == 0) {
            return;
        }

        final int baseSlot = auxDicState.getStart(3);

        // Slots past the current number of records are removed from the highest down; for example,
        // with 5 previous records and 3 current ones, slots baseSlot+4 and baseSlot+3 are deleted.
        // Failures are logged per slot and the loop continues.
        for (int i = newSize - 1; i >= prevSize ; i--) {
            try {
                deleteAuxDictionary(baseSlot + i);
                auxDicState.clearFrom(3);
            } catch (final Exception e) {
                Logger.logWarning("Failure delete download dic[" + i + "] : " + downloadedDicList.get(i));
            }
        }

        int indexCount = 0;
        // Each current record is either skipped, when the previous run had the same file name and
        // versionCode at the same position, or attached to the next free slot. Skipped records
        // still advance indexCount, so they keep their slot.
        for (int i = 0; i < prevSize; i++) {
            try {
                final String filePath = ((DictionaryRecord) dicsList.get(i)).fileName;
                if (!reloadAll && i < newSize) {
                    final DictionaryRecord prevRecord = (DictionaryRecord) downloadedDicList.get(i);
                    if (prevRecord != null &&
                            prevRecord.fileName.equals(filePath) &&
                            prevRecord.versionCode == ((DictionaryRecord) dicsList.get(i)).versionCode) {
                        indexCount++;
                        continue;
                    }
                }
                // The slot advances only on success, so after a failed attach the next record
                // reuses the same slot, and updated becomes false, which keeps the preference flag
                // set.
                if (changeAuxDic(baseSlot + indexCount, dicDir.concat(filePath), 0, 0)) {
                    indexCount++;
                    auxDicState.set(3, baseSlot, indexCount);
                } else {
                    updated = false;
                }
            } catch (final Exception e) {
                // Any exception stops the update at once: downloadedDicList and the preference
                // flag are left as they were, so the next call sees the pending flag again.
                Logger.logFatal("AtokEngine#updateDownloadDic(Context)", e.getLocalizedMessage());
                return;
            }
        }

        // The new list is kept even if some attaches failed; the next run compares against it.
        downloadedDicList = dicsList;

        // The pending flag is cleared only when every changed record was attached; commit() writes
        // it synchronously.
        if (updated) {
            final SharedPreferences prefs = a_context.getApplicationContext()
                    .getSharedPreferences(a_context.getString(R.string.prefname_eternal), 0);
            final String key = a_context.getString(R.string.pref_dic_download_updated);
            prefs.edit().putBoolean(key, false).commit();
        }

    }

    public boolean flush() {
        return session.flush();
    }

    public boolean focusEndClause() {
        return session.focusEndClause();
    }

    public boolean focusLeftClause() {
        return session.focusLeftClause();
    }

    public ConversionResult getConversionResult() {
        return session.getConversionResult();
    }

    public boolean focusRightClause() {
        return session.focusRightClause();
    }

    public String getCommitted() {
        return session.getCommitted();
    }

    public boolean focusTopClause() {
        return session.focusTopClause();
    }

    public String getCommittedReading() {
        return session.getCommittedReading();
    }

    public int getCurrentCandidateIndex() {
        return session.getCurrentCandidateIndex();
    }

    public String[] getEisuKanaCandidates() {
        return session.getEisuKanaCandidates();
    }

    public boolean restrictKanaeisuCand(final boolean a_isOpened) {
        return session.restrictKanaeisuCand(a_isOpened);
    }

    public void saveLearningData() {
        session.saveLearningData();
    }

    public void saveUserwordData() {
        session.saveUserwordData();
    }

    public boolean selectCandidate(final int a_index) {
        return session.selectCandidate(a_index);
    }

    public void setCapitalizeMode( final CapitalizeMode a_mode) {
        session.setCapitalizeMode(a_mode);
    }

    public boolean setDisplayCharacterType(final KanaOutputMode a_keyboradInputMode) {
        return session.setDisplayCharacterType(a_keyboradInputMode);
    }

    public boolean setKanjiMode(final RomanKanaMode a_kanaMode) {
        return session.setKanjiMode(a_kanaMode);
    }

    public boolean setLearningMode(final boolean a_onOff) {
        return session.setLearningMode(a_onOff);
    }

    /**
     * Start offsets and sizes of the aux dictionary groups; -1 marks an unset group.
     */
    public class AuxDicState {
        /**
         * Four groups indexed 0 to 3. openSession and setupDictionaries use group 0 for learning
         * data, group 1 for the aux dictionary, and group 3 for downloaded dictionaries. An index
         * outside 0 to 3 throws ArrayIndexOutOfBoundsException.
         */
        private int[] offsets = new int[4];
        private int[] sizes = new int[4];

        public AuxDicState() {
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = -1;
                sizes[i] = 0;
            }
        }

        private int getOffset(final int a_group) {
            return offsets[a_group];
        }

        /**
         * A set group returns its own offset. An unset group starts right after the nearest lower
         * set group, or at 0 if there is none. Example: with offsets {0,-1,-1,-1} and sizes
         * {1,0,0,0}, getStart(1) and getStart(3) both return 1.
         */
        public int getStart(final int a_group) {
            if (isSet(a_group)) {
                return getOffset(a_group);
            }
            for (int i = a_group - 1; i >= 0; i--) {
                if (isSet(i)) {
                    return offsets[i] + sizes[i];
                }
            }
            return 0;
        }

        public boolean isSet(final int a_group) {
            return offsets[a_group] != -1;
        }

        /**
         * A group that is already set is left unchanged, so a second call cannot move or resize
         * it. Setting a group clears every higher group, because their starts were computed from
         * the slots below.
         */
        public void set(final int a_group, final int a_offset, final int a_size) {
            if (isSet(a_group)) {
                return;
            }

            offsets[a_group] = a_offset;
            sizes[a_group] = a_size;

            for (int i = a_group + 1; i < offsets.length; i++) {
                clearSlot(i);
            }
        }

        /**
         * Clears the given group and every higher one. For example, clearFrom(3) after groups 0
         * and 1 are set leaves only groups 0 and 1.
         */
        public void clearFrom(final int a_group) {
            clearSlot(a_group);
            for (int i = a_group + 1; i < offsets.length; i++) {
                clearSlot(i);
            }
        }

        private void clearSlot(final int a_slot) {
            offsets[a_slot] = -1;
            sizes[a_slot] = 0;
        }
    }
}
