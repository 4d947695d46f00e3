package com.taltero.mobile.core.keyboard;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.IntCycle;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

/**
 * Ten-key flick input: sliding from a key to the left, up, right or down types that key's flick
 * label 1, 2, 3 or 4 (あ: い, う, え, お). A tap types label 0 when flick only and the toggle
 * setting is off (no multi-tap delay), otherwise it toggles through the key's characters as in
 * toggle input.
 */
public class FlickModeHandler extends PopupKeyHandler {
    private final boolean flickOnly;
    private AtokKey flickKey;
    private int downX;
    private int downY;

    public FlickModeHandler(BaseAtokInputMethodService service, AtokKeyboardBase keyboard, boolean flickOnly) {
        super(service, keyboard);
        this.flickOnly = flickOnly && service.getSettings().getMultitapDelay() == 0;
    }

    /** As in the gesture input, -52 flicks only before input. */
    private boolean canFlick(AtokKey key) {
        if (key == null || key.flickCodes == null || !key.sendKeyEvent) {
            return false;
        }
        return key.getCode() != -52 || getEngineMode() == AtokEngine.InputMode.BEFORE_INPUT;
    }

    /**
     * 0 for a release within the flick distance of the press, else 1 left, 2 up, 3 right, 4
     * down by the longer axis. The distance shrinks from half the key width as the flick
     * sensitivity (0 to 100) grows.
     */
    private int getDirection(AtokKey key, int x, int y) {
        final int dx = x - downX;
        final int dy = y - downY;
        final int sensitivity = service.getSettings().getFlickSensitivity();
        final int distance = Math.max(1, key.width * (100 - sensitivity) / 200);
        if (dx * dx + dy * dy < distance * distance) {
            return 0;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx < 0 ? 1 : 3;
        }
        return dy < 0 ? 2 : 4;
    }

    @Override
    public void onPress(AtokKey key, int x, int y, TouchEventInfo.TouchEventPool pool) {
        // Another finger going down ends a pending flick where its finger is now, as in
        // FlickKeyboard, so a later release decides only its own key.
        if (flickKey != null) {
            releaseOthers(pool);
        }
        super.onPress(key, x, y, pool);
        if (isEnabled() && flickKey == null && canFlick(key)) {
            flickKey = key;
            downX = x;
            downY = y;
        }
    }

    @Override
    public void onCancel(AtokKey key, boolean sendKeyEvent) {
        // A flick key is decided on release, by where the finger is lifted.
        if (flickKey == null) {
            super.onCancel(key, sendKeyEvent);
        }
    }

    @Override
    public void onRelease(AtokKey key, int x, int y) {
        final AtokKey flicked = flickKey;
        if (flicked != null) {
            flickKey = null;
            final int direction = getDirection(flicked, x, y);
            if (direction == 0 && (!flickOnly || flicked.getCode() == -52)) {
                handleKey(flicked, false);
            } else if (direction < flicked.flickCodes.length && flicked.flickCodes[direction] != 0) {
                // The flicked character ends any toggle before it and is not toggled itself.
                sendKey(-51);
                sendText(new IntCycle(flicked.flickCodes, null, direction), true);
            }
            if (flicked.pressed) {
                flicked.onReleased(true);
                keyboardState.invalidateKey(flicked);
            }
        }
        super.onRelease(key, x, y);
    }

    @Override
    public void resetState() {
        flickKey = null;
        super.resetState();
    }
}
