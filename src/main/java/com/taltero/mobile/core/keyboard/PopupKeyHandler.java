/*
 * Overrides handleKey to add caps-lock tracking and a timed popup-character sequence. Positive
 * codes, or -52 when caps lock turns on, commit their popupCharacters through commitSequence and
 * restart a DelayedAction built with the multitap delay; other keys cancel it and use the parent's
 * handling.
 */
package com.taltero.mobile.core.keyboard;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

public class PopupKeyHandler extends FlickKeyboard {

    private final DelayedAction popupHelper;
    private final boolean popupCharsEnabled;

    /**
     * Static, so the caps-lock state is shared by all instances.
     */
    private static boolean capsLockOn;

    public PopupKeyHandler(BaseAtokInputMethodService service, AtokKeyboardBase keyboard) {
        super(service, keyboard);
        KeyboardSettings settings = service.getSettings();
        this.popupCharsEnabled = settings.isMultitapRepeat();
        this.popupHelper = new DelayedAction(this, settings.getMultitapDelay());
    }

    @Override
    public final boolean isCapsLock() {
        return PopupKeyHandler.capsLockOn;
    }

    @Override
    protected void handleKey(final AtokKey key, boolean sendKeyEvent) {
        boolean showPopup = false;
        int code = key.getCode();

        if (code > 0) {
            showPopup = true;
        }

        // -52 turns caps lock on only if it is already on or the engine is before input. Codes -19
        // and -18 leave it unchanged, and any other code clears it.
        if (code == -52) {
            if (PopupKeyHandler.capsLockOn || getEngineMode() == AtokEngine.InputMode.BEFORE_INPUT) {
                PopupKeyHandler.capsLockOn = true;
                showPopup = true;
            }
        } else if (code != -19 && code != -18) {
            PopupKeyHandler.capsLockOn = false;
        }

        if (!showPopup) {
            this.popupHelper.cancel();
            super.handleKey(key, sendKeyEvent);
            if (code == -19 || code == -52) {
                popupHelper.start();
            }
            return;
        }

        final CharSequence popupChars = key.popupCharacters;
        if (popupChars != null && popupChars.length() != 0) {
            // Committed when sendKeyEvent is false or the multitap-repeat setting is on; otherwise
            // the key commits nothing.
            if (!sendKeyEvent || this.popupCharsEnabled) {
                this.popupHelper.cancel();
                commitSequence(popupChars);
                popupHelper.start();
            }
            return;
        }
        this.popupHelper.cancel();
        super.handleKey(key, sendKeyEvent);
    }
}
