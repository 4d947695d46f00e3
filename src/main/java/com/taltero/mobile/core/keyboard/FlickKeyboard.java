/*
 * Adds a flick gesture to the touch handler for the numeric ten-key layout. It applies in
 * TENKEY_NUMBER mode, for input types TenKeyKeyboard.isAlternateFlag accepts, when the pressed key
 * passes isSpecialAction; that key then turns neighbouring digit keys into symbol targets. onPress
 * records pressedKey, shows the symbols as sub-labels at once, and posts a 500 ms message that
 * relabels the neighbours with the symbols themselves. onTouchMove drives handleDrag and onRelease
 * drives handleRelease, and while pressedKey is set the superclass release and cancel handling is
 * bypassed. Release, or a move onto another special key, restores the neighbours to their digit
 * labels and NORMAL style.
 */
package com.taltero.mobile.core.keyboard;

import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.os.Message;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;

public abstract class FlickKeyboard extends KeyTouchHandler {
    /**
     * Key that started the current flick, or null when none is active; the layout methods read its
     * code, so they run only while it is set.
     */
    private AtokKey pressedKey;
    /**
     * Neighbouring keys relabelled for the current flick, or null when the pressed key has no
     * mapping.
     */
    private AtokKey[] flickSubKeys;
    /**
     * Posts message 1 for the long-press relabel; set to null whenever that pending message is
     * removed.
     */
    private Handler longPressHandler;

    public FlickKeyboard(BaseAtokInputMethodService service, AtokKeyboardBase view) {
        super(service, view);
    }

    /**
     * Static entry used by the long-press Handler to switch the neighbours to symbol labels.
     */
    static void refreshSubKeys(FlickKeyboard controller, boolean flag) {
        controller.layoutSubKeys(flag);
    }

    /**
     * Pulls a point outside the pressed key half a key width back toward it: with x = 100 and
     * width 80, a touch at 90 becomes 130 and one at 190 becomes 150. Points inside are unchanged.
     */
    private int adjustX(int x) {
        final int w = (int) (pressedKey.width * 0.5f);
        final int left = pressedKey.x;
        if (x < left) {
            x += w;
        } else if (x > left + pressedKey.width) {
            x -= w;
        }
        return x;
    }

    /**
     * Pushes a point above the top of the last sub-key down by half the pressed key's height; with
     * no sub-keys y is returned unchanged.
     */
    private int adjustY(int y) {
        if (flickSubKeys == null || flickSubKeys.length == 0) {
            return y;
        }
        int h = (int) (pressedKey.height * 0.5f);
        final Keyboard.Key lastKey = flickSubKeys[flickSubKeys.length - 1];
        if (y < lastKey.y) {
            y += h;
        }
        return y;
    }

    private final void handleDrag(int x, int y) {
        // Locks the keyboard view's popups for the whole drag; handleRelease unlocks them.
        keyboardState.keyboardView.setPopupLocked(true);
        if (pressedKey == null) {
            return;
        }
        // Leaving the pressed key clears its highlight. Moving onto another special key moves the
        // flick there, restoring the old neighbours first. Moving anywhere else, while the long
        // press is still pending, cancels it and shows the symbol labels at once.
        if (!pressedKey.isInside(x, y)) {
            AtokKey index = keyboardState.findKeyAt(x, y);
            pressedKey.pressed = false;
            keyboardState.invalidateKey(pressedKey);

            if (isSpecialAction(index)) {
                if (index != pressedKey) {
                    layoutSubKeys(false);
                    pressedKey = index;
                    layoutSubKeys(true);
                }
            } else if (longPressHandler != null) {
                longPressHandler.removeMessages(1);
                longPressHandler = null;
                layoutSubKeys(true);
            }
        } else if (!pressedKey.pressed) {
            pressedKey.pressed = true;
            keyboardState.invalidateKey(pressedKey);
        }
        // Hit tests use the adjusted point, and only keys whose pressed state changes are
        // invalidated.
        if (flickSubKeys != null) {
            x = adjustX(x);
            y = adjustY(y);
            int i = 0;
            for (; i < flickSubKeys.length; ++i) {
                Keyboard.Key key = flickSubKeys[i];
                if (key.isInside(x, y)) {
                    if (!key.pressed) {
                        key.pressed = true;
                        keyboardState.invalidateKey(key);
                    }
                } else {
                    if (key.pressed) {
                        key.pressed = false;
                        keyboardState.invalidateKey(key);
                    }
                }
            }
        }
    }

    /**
     * Returns false only when no flick is active, letting onRelease fall back to the superclass.
     */
    private final boolean handleRelease(int x, int y) {
        if (longPressHandler != null) {
            longPressHandler.removeMessages(1);
            longPressHandler = null;
        }
        if (pressedKey != null) {
            // A release on the pressed key itself goes through onKey; otherwise each sub-key under
            // the adjusted point sends the first character of its label.
            if (pressedKey.isInside(x, y)) {
                onKey(pressedKey);
            } else if (flickSubKeys != null) {
                x = adjustX(x);
                y = adjustY(y);
                for (int i = 0; i < flickSubKeys.length; ++i) {
                    AtokKey key = flickSubKeys[i];
                    if (key.isInside(x, y)) {
                        sendKey(flickSubKeys[i].label.charAt(0));
                    }
                }
            }
            pressedKey.pressed = false;
            keyboardState.invalidateKey(pressedKey);
            // Restores the neighbours before pressedKey is cleared, because layoutSubKeys reads
            // its code.
            layoutSubKeys(false);
            pressedKey = null;
            keyboardState.keyboardView.setPopupLocked(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps '*', '0' and '#' to three neighbours each; '*' uses the keys with codes '7', '4' and
     * '1', labelled "/", "-" and "+". Other codes leave flickSubKeys null. With isSymbol false
     * each neighbour's label is rebuilt from its own code point and its style reset to NORMAL,
     * replacing the symbols just set. With true they keep the symbols and take SYMBOL style.
     */
    private void layoutSubKeys(boolean isSymbol) {
        flickSubKeys = null;

        // Called with false, this writes the symbols as sub-labels and then blanks them, clearing
        // any hint left from onPress.
        layoutSubKeysText(false);

        final int code = pressedKey.getCode();
        switch (code) {
            case '*':
                flickSubKeys = new AtokKey[3];
                flickSubKeys[0] = keyboardState.getKey('7');
                flickSubKeys[0].setLabel("/");
                flickSubKeys[1] = keyboardState.getKey('4');
                flickSubKeys[1].setLabel("-");
                flickSubKeys[2] = keyboardState.getKey('1');
                flickSubKeys[2].setLabel("+");
                break;
            case '0':
                flickSubKeys = new AtokKey[3];
                flickSubKeys[0] = keyboardState.getKey('8');
                flickSubKeys[0].setLabel(",");
                flickSubKeys[1] = keyboardState.getKey('5');
                flickSubKeys[1].setLabel("=");
                flickSubKeys[2] = keyboardState.getKey('2');
                flickSubKeys[2].setLabel("(");
                break;
            case '#':
                flickSubKeys = new AtokKey[3];
                flickSubKeys[0] = keyboardState.getKey('9');
                flickSubKeys[0].setLabel(".");
                flickSubKeys[1] = keyboardState.getKey('6');
                flickSubKeys[1].setLabel(":");
                flickSubKeys[2] = keyboardState.getKey('3');
                flickSubKeys[2].setLabel(")");
                break;
        }

        if (flickSubKeys != null) {
            for (int i = 0; i < flickSubKeys.length; ++i) {
                AtokKey key = flickSubKeys[i];
                key.pressed = false;
                if (isSymbol) {
                    key.style = KeyType.SYMBOL;
                } else {
                    key.setLabel(new String(new int[]{key.getCode()}, 0, 1));
                    key.style = KeyType.NORMAL;
                }
                keyboardState.invalidateKey(flickSubKeys[i]);
            }
        }
    }

    /**
     * Writes the same symbols into subLabel2 of the same neighbours. With force false each is then
     * overwritten with a single space, so only force true leaves the hints visible.
     */
    protected void layoutSubKeysText(boolean force) {
        flickSubKeys = null;

        final int code = pressedKey.getCode();
        switch (code) {
            case '*':
                flickSubKeys = new AtokKey[3];
                flickSubKeys[0] = keyboardState.getKey('7');
                flickSubKeys[0].setSubLabel2("/");
                flickSubKeys[1] = keyboardState.getKey('4');
                flickSubKeys[1].setSubLabel2("-");
                flickSubKeys[2] = keyboardState.getKey('1');
                flickSubKeys[2].setSubLabel2("+");
                break;
            case '0':
                flickSubKeys = new AtokKey[3];
                flickSubKeys[0] = keyboardState.getKey('8');
                flickSubKeys[0].setSubLabel2(",");
                flickSubKeys[1] = keyboardState.getKey('5');
                flickSubKeys[1].setSubLabel2("=");
                flickSubKeys[2] = keyboardState.getKey('2');
                flickSubKeys[2].setSubLabel2("(");
                break;
            case '#':
                flickSubKeys = new AtokKey[3];
                flickSubKeys[0] = keyboardState.getKey('9');
                flickSubKeys[0].setSubLabel2(".");
                flickSubKeys[1] = keyboardState.getKey('6');
                flickSubKeys[1].setSubLabel2(":");
                flickSubKeys[2] = keyboardState.getKey('3');
                flickSubKeys[2].setSubLabel2(")");
                break;
        }

        if (flickSubKeys != null) {
            for (int i = 0; i < flickSubKeys.length; ++i) {
                AtokKey key = flickSubKeys[i];
                key.pressed = false;
                if (!force) {
                    key.setSubLabel2(" ");
                }
                keyboardState.invalidateKey(flickSubKeys[i]);
            }
        }
    }

    /**
     * False while popups are locked or while a flick is already in progress.
     */
    boolean isFlickAllowed() {
        if (keyboardState.keyboardView.isPopupLocked()) {
            return false;
        }
        return this.pressedKey == null;
    }

    @Override
    public void onPress(AtokKey key, int x, int y, TouchEventInfo.TouchEventPool pool) {
        super.onPress(key, x, y, pool);
        if (isEnabled() && key != null && key.sendKeyEvent) {
            // All four conditions must hold, including that no flick is already active.
            if (keyboardState.keyboardMode == KeyboardType.TENKEY_NUMBER
                    && pressedKey == null
                    && TenKeyKeyboard.isAlternateFlag(service.getCurrentInputEditorInfo().inputType)
                    && isSpecialAction(key)) {
                // Other touches are released before this key takes over as the flick source.
                releaseOthers(pool);
                pressedKey = key;
                longPressHandler = new Handler() {
                    @Override
                    public final void handleMessage(Message msg) {
                        refreshSubKeys(FlickKeyboard.this, true);
                    }
                };
                Message msg = new Message();
                msg.what = 1;
                // After 500 ms the handler relabels the neighbours with symbols, unless release or
                // a drag removes message 1 first.
                longPressHandler.sendMessageDelayed(msg, 500L);
                // Sub-label hints appear immediately, before the long press fires.
                layoutSubKeysText(true);
            }
        }
    }

    @Override
    public void onRelease(AtokKey key, int x, int y) {
        // handleRelease runs only while a flick is active; when it reports no flick, the
        // superclass handles the release.
        if (pressedKey == null || !handleRelease(x, y)) {
            super.onRelease(key, x, y);
        }
    }

    @Override
    public void onCancel(AtokKey key, boolean doRelease) {
        // Cancels are ignored while a flick is active, so only handleRelease clears the flick
        // state.
        if (pressedKey == null) {
            super.onCancel(key, doRelease);
        }
    }

    @Override
    public void onTouchMove(int x, int y) {
        if (pressedKey != null) {
            handleDrag(x, y);
        }
        // The superclass sees every move, whether or not a flick is active.
        super.onTouchMove(x, y);
    }
}
