/*
 * Adds three model-specific keys on top of TableKeyMapper. Soft-left becomes the charset switch,
 * explorer and envelope become internal codes, all other keys go through the superclass, and every
 * result is logged.
 */
package app.keymap;

import android.view.KeyEvent;

import com.taltero.mobile.core.common.Logger;

public class SpecialKeysKeyMapper extends TableKeyMapper {
    @Override
    public int translateKeyCode(KeyEvent event) {
        int code = event.getKeyCode();
        switch (code) {
            case KeyEvent.KEYCODE_SOFT_LEFT:
                code = KeyEvent.KEYCODE_SWITCH_CHARSET;
                break;
            case KeyEvent.KEYCODE_EXPLORER:
                code = -84;
                break;
            case KeyEvent.KEYCODE_ENVELOPE:
                code = -83;
                break;
            default:
                code = super.translateKeyCode(event);
        }

        Logger.logWarning("keycode: " + Integer.toHexString(code));
        return code;
    }
}
