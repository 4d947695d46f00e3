/*
 * Wraps an AtokEngine session for the input method service, turning mode settings, cursor keys and
 * commit requests into engine calls. The cached kanaMode and romanMode change only when the engine
 * accepts the change, and capsMode only when a newly computed mode differs. needsRefresh is
 * cleared by successful commits and set by operations that reset, deactivate or reactivate the
 * engine, or change its language. startSession must run first to open the engine, and closeEngine
 * releases it. Engine calls can throw IllegalStateException; some methods catch and log it while
 * others let it propagate.
 */
package com.taltero.mobile.core.service;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.Logger;

import config.DictionaryConfig;

import java.io.IOException;

abstract class InputController {

	protected InputController(AtokEngine engine) {
		this.engine = engine;
	}

	protected final AtokEngine engine;
	/**
	 * Appended after committed text; setInputMode switches it between an ASCII and a full-width
	 * space.
	 */
	protected String spaceText = "　";
	/**
	 * Static, so it is shared by all instances; every Word built here carries this type.
	 */
	protected static int defaultWordType = 1;
	/**
	 * Taken from settings; when false, canAcceptInput also requires a non-empty preedit.
	 */
	private boolean enabledFlag = true;
	protected boolean needsRefresh = true;
	private boolean passwordField;
	/**
	 * Set when setFieldFlags deactivates the engine and cleared when clearPendingCommit
	 * reactivates it.
	 */
	private boolean pendingCommit;
	private boolean autoCompleteField;
	private AtokEngine.RomanKanaMode romanMode = AtokEngine.RomanKanaMode.ROMAN;
	private AtokEngine.KanaOutputMode kanaMode = AtokEngine.KanaOutputMode.HIRAGANA;
	private AtokEngine.CapitalizeMode capsMode = AtokEngine.CapitalizeMode.MANUAL;

	/**
	 * The result of engine.open is returned unchanged; roman mode and Japanese are requested
	 * whatever that result is.
	 */
	int startSession(Context context, DictionaryConfig config) {
		final int result = this.engine.open(context, config, AtokEngine
				.getLicense());
		setRomanMode(AtokEngine.RomanKanaMode.ROMAN);
		switchLanguage(AtokEngine.InputLanguage.JAPANESE);
		return result;
	}

	/**
	 * The cached kanaMode changes only if the engine accepts the type, and sendChar restores the
	 * display type from this cache.
	 */
	private boolean setKanaMode(AtokEngine.KanaOutputMode kanaMode) {
		if (this.engine.setDisplayCharacterType(kanaMode)) {
			this.kanaMode = kanaMode;
			return true;
		}
		return false;
	}

	final void requestRefresh() {
		// needsRefresh is set only if the engine reports that it deleted content.
		if (engine.deleteAll()) {
			needsRefresh = true;
		}
	}

	boolean canCloseWith(boolean forced) {
		return forced || engine.getInputState() == AtokEngine.InputMode.BEFORE_INPUT;
	}

	/**
	 * Modes 1 and 4 use half-width raw with an ASCII space. Modes 2 and 3 use a full-width space
	 * unless inputSpace is set. Without recommendation the engine input mode is OFF. Other values
	 * switch to RAW and leave the engine input mode as it is. A closed engine's IllegalStateException is swallowed and can
	 * leave spaceText unchanged.
	 */
	void setInputMode(int mode, boolean inputSpace, boolean recommendation) {
		Logger.logNotice(this, "setInputMode : " + mode);
		// setKanaMode's result is ignored, so kanaMode can stay unchanged while spaceText still
		// changes.
		try {
			final AtokEngine engine = this.engine;
			switch (mode) {
			case 1:
				setKanaMode(AtokEngine.KanaOutputMode.HALF_WIDTH_RAW);
				if (recommendation) {
					engine.setFixedInputMode(AtokEngine.KanaMode.HALF_WIDTH_RAW);
				} else {
					engine.setFixedInputMode(AtokEngine.KanaMode.OFF);
				}
				spaceText = " ";
				break;
			case 2:
				setKanaMode(AtokEngine.KanaOutputMode.HIRAGANA);
				if (recommendation) {
					engine.setFixedInputMode(AtokEngine.KanaMode.HIRAGANA);
				} else {
					engine.setFixedInputMode(AtokEngine.KanaMode.OFF);
				}
				if (inputSpace) {
					spaceText = " ";
				} else {
					spaceText = "　";
				}
				break;
			case 3:
				// Katakana output still uses the HIRAGANA fixed input mode when recommendation is
				// on.
				setKanaMode(AtokEngine.KanaOutputMode.KATAKANA);
				if (recommendation) {
					engine.setFixedInputMode(AtokEngine.KanaMode.HIRAGANA);
				} else {
					engine.setFixedInputMode(AtokEngine.KanaMode.OFF);
				}
				if (inputSpace) {
					spaceText = " ";
				} else {
					spaceText = "　";
				}
				break;
			case 4:
				setKanaMode(AtokEngine.KanaOutputMode.HALF_WIDTH_RAW);
				if (recommendation) {
					engine.setFixedInputMode(AtokEngine.KanaMode.HALF_WIDTH_RAW);
				} else {
					engine.setFixedInputMode(AtokEngine.KanaMode.OFF);
				}
				spaceText = " ";
				break;
			default:
				setKanaMode(AtokEngine.KanaOutputMode.RAW);
				spaceText = " ";
			}
		} catch (IllegalStateException me) {
		}
	}

	boolean setRomanMode(AtokEngine.RomanKanaMode mode) {
		if (engine.setKanjiMode(mode)) {
			romanMode = mode;
			return true;
		}
		return false;
	}

	void applySettings(final KeyboardSettings settings) {
		enabledFlag = settings.isCandidatesNoInput();
		final BaseAtokInputMethodService service = BaseAtokInputMethodService
				.getInstance();
		final EditorInfo editor = service.getCurrentInputEditorInfo();
		// autoCompleteField is updated only when an editor is current; otherwise it keeps the
		// value from setFieldFlags.
		if (editor != null) {
			autoCompleteField = BaseAtokInputMethodService
					.shouldAllowComposition(settings, editor.inputType);
		}
	}

	protected boolean isEnglishInput() {
		return autoCompleteField
				&& engine.getLanguage() == AtokEngine.InputLanguage.ENGLISH;
	}

	/**
	 * Checks in order: RAW kana mode rejects, then a disabled flag with no preedit, then a
	 * password field.
	 */
	private boolean canAcceptInput() {
		if (kanaMode == AtokEngine.KanaOutputMode.RAW) {
			return false;
		} else if (!enabledFlag && !hasPreedit()) {
			return false;
		}
		return !passwordField;
	}

	/**
	 * Leaves the mode unchanged for Japanese and for non-text editors; a null editor gives MANUAL.
	 * With an empty preedit the switch needs exactly one capitalization flag, so combined flags
	 * give MANUAL. Otherwise the leading characters decide: "ab" gives MANUAL, "A" gives
	 * CAPITALIZE (UPPERCASE under CAP_CHARACTERS), "Ab" gives CAPITALIZE and "AB" gives UPPERCASE.
	 * The engine is called only when the mode changes.
	 */
	private void updateCapsMode(final EditorInfo editorInfo) {
		final AtokEngine.CapitalizeMode newMode;
		if (engine.getLanguage() == AtokEngine.InputLanguage.JAPANESE) {
			return;
		} else if (editorInfo == null) {
			newMode = AtokEngine.CapitalizeMode.MANUAL;
		} else {
			final int type = editorInfo.inputType;
			if ((type & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT) {
				return;
			}
			// Only the capitalization flags matter here
			final int flags = type & (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
					| InputType.TYPE_TEXT_FLAG_CAP_WORDS
					| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			String preedit;
			try {
				preedit = engine.getPreedit();
			} catch (IllegalStateException ioe) {
				Logger.logThrowable(this, "updatePredictionCaps", ioe);
				return;
			}
			if (preedit == null || preedit.length() == 0) {
				switch (flags) {
				case InputType.TYPE_TEXT_FLAG_CAP_SENTENCES:
					newMode = AtokEngine.CapitalizeMode.AUTO_CAPS;
					break;
				case InputType.TYPE_TEXT_FLAG_CAP_WORDS:
					newMode = AtokEngine.CapitalizeMode.CAPITALIZE;
					break;
				case InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS:
					newMode = AtokEngine.CapitalizeMode.UPPERCASE;
					break;
				default:
					newMode = AtokEngine.CapitalizeMode.MANUAL;
				}
			} else if (Character.isLowerCase(preedit.charAt(0))) {
				newMode = AtokEngine.CapitalizeMode.MANUAL;
			} else if (preedit.length() == 1) {
				if (flags == InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) {
					newMode = AtokEngine.CapitalizeMode.UPPERCASE;
				} else {
					newMode = AtokEngine.CapitalizeMode.CAPITALIZE;
				}
			} else if (Character.isLowerCase(preedit.charAt(1))) {
				newMode = AtokEngine.CapitalizeMode.CAPITALIZE;
			} else {
				newMode = AtokEngine.CapitalizeMode.UPPERCASE;
			}
		}
		if (capsMode == newMode) {
			return;
		}
		engine.setCapitalizeMode(newMode);
		capsMode = newMode;
	}

	void setFieldFlags(boolean password, boolean autoComplete) {
		passwordField = password;
		autoCompleteField = autoComplete;
		// The flags are stored even if deactivate fails; only the pending and refresh flags depend
		// on it.
		if (engine.deactivate()) {
			pendingCommit = true;
			needsRefresh = true;
		}
	}

	boolean switchLanguage(AtokEngine.InputLanguage language) {
		// Returns true without touching the engine or needsRefresh when the language already
		// matches.
		if (engine.getLanguage() == language) {
			return true;
		}
		if (engine.setLanguage(language)) {
			needsRefresh = true;
			return true;
		}
		return false;
	}

	final void closeEngine() {
		try {
			engine.release();
		} catch (IOException me) {
			Logger.logErrorWithCause(this, "close", me);
		}
	}

	final Word commitCurrent(ComposingInputConnection connection) {
		return commitWithFlag(connection, false);
	}

	final Word commitWithFlag(ComposingInputConnection connection,
			boolean flag) {
		// In English, the prediction list is searched from the last index down for an exact match
		// of the preedit, so the highest matching index wins. A match is committed as a candidate,
		// which lets commitCandidateAt handle spacing; with no match it falls through to
		// commitAll.
		if (isEnglishInput() && !flag) {
			final String preedit = engine.getPreedit();
			final String[] candidates = engine.getPredictions(100);
			int selectedIndex = -1;
			for (int i = candidates.length - 1; i >= 0; i--) {
				final String candidate = candidates[i];
				if (candidate != null && preedit.equals(candidate)) {
					selectedIndex = i;
					break;
				}
			}
			if (selectedIndex >= 0) {
				return commitCandidateAt(selectedIndex, connection);
			} else {
				Logger.logVerbose(this,
						"commitAll - no match : full-size character or too long preedit string.");
			}
		}
		if (engine.commitAll()) {
			needsRefresh = false;
			final String yomi = engine.getCommittedReading();
			final String goki = engine.getCommitted();
			return new Word(yomi, goki, defaultWordType);
		}
		// A failed commit returns an empty Word and leaves needsRefresh unchanged.
		return new Word("", "", defaultWordType);
	}

	final Word commitBeforeConvert(ComposingInputConnection connection) {
		// Tries the same prediction match only in BEFORE_CONVERT, then commits just the converted
		// part.
		if (isEnglishInput()
				&& engine.getInputState() == AtokEngine.InputMode.BEFORE_CONVERT) {
			final String preedit = engine.getPreedit();
			final String[] candidates = engine.getPredictions(100);
			int selectedIndex = -1;
			for (int i = candidates.length - 1; i >= 0; i--) {
				final String candidate = candidates[i];
				if (candidate != null && preedit.equals(candidate)) {
					selectedIndex = i;
					break;
				}
			}
			if (selectedIndex >= 0) {
				return commitCandidateAt(selectedIndex, connection);
			}
		}
		if (engine.commitPartly()) {
			needsRefresh = false;
			final String yomi = engine.getCommittedReading();
			final String goki = engine.getCommitted();
			return new Word(yomi, goki, defaultWordType);
		}
		return new Word("", "", defaultWordType);
	}

	final Word commitCandidateAt(final int index, ComposingInputConnection connection) {
		// The list is read before commitPrediction so the candidate text matches the index. In
		// English, when no refresh is pending and the engine wants a space, one character before
		// the cursor is deleted if the connection ends with a space; spaceText is then appended to
		// the candidate.
		final String[] candidates = engine.getPredictions(100);
		if (candidates == null || index < 0 || index >= candidates.length) {
			return new Word("", "", defaultWordType);
		}
		if (!engine.commitPrediction(index)) {
			return new Word("", "", defaultWordType);
		}

		String candidate = candidates[index];
		if (isEnglishInput()) {
			if (!needsRefresh
					&& engine.isSpaceNeeded()
					&& connection.endsWithSpace(engine.getPreedit())) {
				connection.deleteSurroundingText(1, 0);
			}
			candidate += spaceText;
		}

		final String yomi = engine.getCommittedReading();
		needsRefresh = false;
		return new Word(yomi, candidate, defaultWordType);
	}

	final void moveCursorLeft(int distance) {
		// Issues one engine move per step, so a distance of zero or less does nothing.
		for (int i = 0; i < distance; i++) {
			engine.moveCursorLeft();
		}
	}

	final void moveCursorRight(int distance) {
		for (int i = 0; i < distance; i++) {
			engine.moveCursorRight();
		}
	}

	void clearPendingCommit() {
		if (engine.activate()) {
			pendingCommit = false;
			needsRefresh = true;
		}
	}

	final void finishComposition(boolean updateHistory) {
		try {
			final AtokEngine engine = this.engine;
			// The commitAll result is ignored; learning data is saved only when updateHistory is
			// true.
			engine.commitAll();
			if (updateHistory) {
				engine.saveLearningData();
			}
		} catch (IllegalStateException me) {
			Logger.logErrorWithCause(this, "finish", me);
		}
	}

	/**
	 * Returns the RomanKanaMode recorded by setRomanMode.
	 */
	AtokEngine.RomanKanaMode getCapsMode() {
		return romanMode;
	}

	public AtokEngine.InputLanguage getLanguage() {
		return engine.getLanguage();
	}

	final String[] getCandidates(final EditorInfo editorInfo) {
		// Returns null when input is not accepted; caps mode is updated first so the predictions
		// follow it.
		if (canAcceptInput()) {
			updateCapsMode(editorInfo);
			return engine.getPredictions(100);
		}
		return null;
	}

	char getCommitChar() {
		return EditorInfoUtil.commitChar(engine);
	}

	String getSpaceText() {
		return spaceText;
	}

	final boolean hasPreedit() {
		try {
			final String preedit = engine.getPreedit();
			return preedit != null && preedit.length() > 0;
		} catch (IllegalStateException me) {
			Logger.logErrorWithCause(this, "hasPreedit", me);
		}
		return false;
	}

	void sendChar(char s) {
		// For this character outside katakana mode, the display type is switched to KATAKANA for a
		// single input and then restored from the cached kanaMode.
		if (s == 'ヴ' && kanaMode != AtokEngine.KanaOutputMode.KATAKANA) {
			engine.setDisplayCharacterType(AtokEngine.KanaOutputMode.KATAKANA);
			engine.inputChar(s);
			engine.setDisplayCharacterType(kanaMode);
		} else {
			engine.inputChar(s);
		}
	}

	final Word commitWithSpace(ComposingInputConnection connection, boolean fullSpace) {
		String space = spaceText;
		// fullSpace swaps the space kind: with spaceText " " it uses the full-width space,
		// otherwise an ASCII space.
		if (fullSpace) {
			if (space.equals(" ")) {
				space = "　";
			} else {
				space = " ";
			}
		}
		String yomi = "";
		// With a preedit, the result is the committed text plus the space, but English text gets
		// no extra space here because commitCandidateAt may already have added spaceText. Without
		// a preedit the Word holds only the space and an empty reading; needsRefresh is set in
		// both cases.
		if (hasPreedit()) {
			final Word word = commitCurrent(connection);
			String goki = word.getText();
			yomi = word.getReading();
			if (!isEnglishInput()) {
				goki += space;
			}
			space = goki;
		}
		needsRefresh = true;
		return new Word(yomi, space, defaultWordType);
	}

	final boolean isPendingCommit() {
		return pendingCommit;
	}

	boolean handleUp(final boolean shiftKey) {
		final AtokEngine engine = this.engine;
		final AtokEngine.KanaOutputMode convertMode = kanaMode;

		boolean handled;
		// With an active conversion and no shift, the key acts on the conversion. Otherwise it
		// acts only while there is a preedit; without one the key is reported unhandled.
		if (engine.getFocusTextLength() > 0 && !shiftKey) {
			handled = EditorInfoUtil.moveUp(engine, convertMode);
		} else if (hasPreedit()) {
			handled = EditorInfoUtil.moveUp(engine, convertMode);
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Same rule as handleUp, except moveDown is given no kana mode.
	 */
	boolean handleDown(boolean shiftKey) {
		final AtokEngine engine = this.engine;

		boolean handled;
		if (engine.getFocusTextLength() > 0 && !shiftKey) {
			handled = EditorInfoUtil.moveDown(engine);
		} else if (hasPreedit()) {
			handled = EditorInfoUtil.moveDown(engine);
		} else {
			handled = false;
		}
		return handled;
	}

	boolean handleLeft(boolean shiftKey) {
		final AtokEngine engine = this.engine;
		final AtokEngine.KanaOutputMode convertMode = kanaMode;

		boolean handled;
		if (engine.getFocusTextLength() > 0 && !shiftKey) {
			handled = EditorInfoUtil.moveLeft(engine, convertMode);
		} else if (hasPreedit()) {
			handled = EditorInfoUtil.moveLeft(engine, convertMode);
		} else {
			handled = false;
		}
		return handled;
	}

	boolean handleRight(boolean shiftKey) {
		final AtokEngine engine = this.engine;
		final AtokEngine.KanaOutputMode convertMode = kanaMode;

		boolean handled;
		if (engine.getFocusTextLength() > 0 && !shiftKey) {
			handled = EditorInfoUtil.moveRight(engine, convertMode);
		} else if (hasPreedit()) {
			handled = EditorInfoUtil.moveRight(engine, convertMode);
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Same rule as the cursor handlers: a space acts on a focus without shift, or on any preedit,
	 * and is otherwise reported unhandled.
	 */
	boolean handleSpace(boolean shiftKey) {
		final AtokEngine engine = this.engine;
		final AtokEngine.KanaOutputMode convertMode = kanaMode;

		boolean handled;
		if (engine.getFocusTextLength() > 0 && !shiftKey) {
			handled = EditorInfoUtil.pressSpace(engine, convertMode);
		} else if (hasPreedit()) {
			handled = EditorInfoUtil.pressSpace(engine, convertMode);
		} else {
			handled = false;
		}
		return handled;
	}
}
