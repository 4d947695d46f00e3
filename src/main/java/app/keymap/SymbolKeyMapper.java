/*
 * Handles one Alt chord for the model it serves: Alt+Z returns an internal code directly without
 * logging, and every other event returns the reported key code after logging it.
 */
package app.keymap;

import android.view.KeyEvent;

import com.taltero.mobile.core.common.Logger;

/**
 * Key mapper for SBM005SH.
 */
public class SymbolKeyMapper extends BaseKeyMapper {

    // -268435456 means "no Alt mapping"
    private int mapAltKey(int key) {
        switch (key) {
            case KeyEvent.KEYCODE_Z:
                return -19;
        }
        return -268435456;
    }

    @Override
    public int translateKeyCode(KeyEvent event) {
        int code = event.getKeyCode();
        // The Alt check runs first, so Z pressed without Alt falls through and comes back as
        // KEYCODE_Z.
        if (event.isAltPressed()) {
            int meta = mapAltKey(code);
            if (meta != -268435456) {
                return meta;
            }
        }
        switch (code) {
            case KeyEvent.KEYCODE_PICTSYMBOLS:
                code = KeyEvent.KEYCODE_PICTSYMBOLS;
                break;
            case KeyEvent.KEYCODE_SWITCH_CHARSET:
                code = KeyEvent.KEYCODE_SWITCH_CHARSET;
                break;
        }

        Logger.logWarning("keycode: " + Integer.toHexString(code));
        return code;
    }
}
