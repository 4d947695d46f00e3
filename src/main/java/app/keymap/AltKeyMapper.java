/*
 * Translates hardware key events for the models the factory routes here. An Alt chord found in the
 * Alt table wins outright; otherwise page-up and page-down are renamed and the result is logged.
 */
package app.keymap;

import android.view.KeyEvent;

import com.taltero.mobile.core.common.Logger;

public class AltKeyMapper extends BaseKeyMapper {

    // -268435456 means "no Alt mapping"
    private int mapAltKey(int key) {
        switch (key) {
            case KeyEvent.KEYCODE_Q:
                return 61;
        }
        return -268435456;
    }

    @Override
    public int translateKeyCode(KeyEvent event) {
        int code = event.getKeyCode();
        // Alt+Q returns straight from here, so it skips both the page-key remap and the log line.
        if (event.isAltPressed()) {
            int meta = mapAltKey(code);
            if (meta != -268435456) {
                return meta;
            }
        }
        switch (code) {
            case KeyEvent.KEYCODE_PAGE_UP:
                code = KeyEvent.KEYCODE_SYM;
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                code = KeyEvent.KEYCODE_SWITCH_CHARSET;
                break;
        }

        Logger.logWarning("keycode: " + Integer.toHexString(code));
        return code;
    }
}
