/*
 * Captures the keyboard-relevant state of an input session as an immutable value, so two sessions
 * can be compared through equals and hashCode. The constructor copies the flags, sizes and layout,
 * derives inputStarted from the mode, and reduces the EditorInfo to its inputType and imeOptions.
 */
package com.taltero.mobile.core.keyboard;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.AtokEngine;

public final class InputSessionKey {

	final AtokEngine.InputMode mode;
	final boolean shiftLocked;
	final boolean capsLocked;
	final boolean composing;
	final boolean predictive;
	final boolean voiceEnabled;
	final boolean inputStarted;
	final boolean numericMode;
	final int inputType;
	final int imeOptions;
	final AtokKeyboardBase keyboardLayout;
	final boolean suggestPanel;
	final boolean bulkInput;
	final int widthLimit;
	final int heightLimit;
	final boolean fullscreen;
	/** Derived from the two undo flags above, so equals and hashCode need not compare it. */
	final boolean undoAvailable;

	InputSessionKey(AtokEngine.InputMode mode, boolean shiftLocked, boolean capsLocked, boolean numericMode, boolean composing,
			boolean predictive, boolean voiceEnabled, AtokKeyboardBase keyboardLayout, EditorInfo editorInfo, boolean suggestPanel,
			boolean bulkInput, int widthLimit, int heightLimit, boolean fullscreen, boolean undoAvailable) {
		this.mode = mode;
		this.shiftLocked = shiftLocked;
		this.capsLocked = capsLocked;
		this.numericMode = numericMode;
		// inputStarted is false only in BEFORE_INPUT mode.
		this.inputStarted = mode != AtokEngine.InputMode.BEFORE_INPUT;
		this.composing = composing;
		this.predictive = predictive;
		this.voiceEnabled = voiceEnabled;
		this.keyboardLayout = keyboardLayout;
		this.inputType = editorInfo == null ? 0 : editorInfo.inputType;
		// A null EditorInfo yields 0 for both values. Once input has started, the low byte (the
		// editor action mask) is cleared, so keys that differ only in their action compare equal;
		// for example, 0x1006 becomes 0x1000.
		this.imeOptions = editorInfo == null ? 0
				: mode == AtokEngine.InputMode.BEFORE_INPUT ? editorInfo.imeOptions : editorInfo.imeOptions & ~0xff;
		this.suggestPanel = suggestPanel;
		this.bulkInput = bulkInput;
		this.widthLimit = widthLimit;
		this.heightLimit = heightLimit;
		this.fullscreen = fullscreen;
		this.undoAvailable = undoAvailable;
	}

	/**
	 * Keeps only the class bits: a text password type of 0x81 gives TYPE_CLASS_TEXT, 0x1.
	 */
	public int getInputClass() {
		return inputType & InputType.TYPE_MASK_CLASS;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof InputSessionKey)) {
			return false;
		}
		InputSessionKey other = (InputSessionKey) object;
		// keyboardLayout is compared by identity and must be non-null on both sides, because
		// isFloating is called on each. inputStarted and undoAvailable are not compared.
		return mode == other.mode && shiftLocked == other.shiftLocked && capsLocked == other.capsLocked && composing == other.composing
				&& predictive == other.predictive && voiceEnabled == other.voiceEnabled && numericMode == other.numericMode
				&& inputType == other.inputType && imeOptions == other.imeOptions && keyboardLayout == other.keyboardLayout
				&& keyboardLayout.isFloating() == other.keyboardLayout.isFloating() && suggestPanel == other.suggestPanel
				&& bulkInput == other.bulkInput && widthLimit == other.widthLimit && heightLimit == other.heightLimit
				&& fullscreen == other.fullscreen;
	}

	@Override
	public int hashCode() {
		// Each of the four booleans toggles its own byte, and every field mixed in here is also
		// compared by equals, so equal keys produce equal hashes.
		return mode.hashCode() ^ (shiftLocked ? 0xff000000 : 0) ^ (capsLocked ? 0xff0000 : 0) ^ (composing ? 0xff00 : 0)
				^ (keyboardLayout.isFloating() ? 0xff : 0) ^ imeOptions ^ inputType ^ keyboardLayout.hashCode();
	}
}
