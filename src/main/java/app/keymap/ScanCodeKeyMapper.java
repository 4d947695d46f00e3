/*
 * Maps keys for the model routed here: two Alt chords are looked up first, then scan code 148
 * overrides whatever key code was reported.
 */
package app.keymap;

import android.view.KeyEvent;

import com.taltero.mobile.core.common.Logger;

public class ScanCodeKeyMapper extends BaseKeyMapper {

    // -268435456 means "no Alt mapping"
    private int mapAltKey(int key) {
        switch (key) {
            case KeyEvent.KEYCODE_Q:
                return 61;
            case KeyEvent.KEYCODE_SPACE:
                return 4237;
        }
        return -268435456;
    }

    @Override
    public int translateKeyCode(KeyEvent event) {
        int code = event.getKeyCode();
        int scanCode = event.getScanCode();
        if (event.isAltPressed()) {
            int meta = mapAltKey(code);
            if (meta != -268435456) {
                return meta;
            }
        }
        // The scan code wins over the key code here, so scan code 148 yields
        // KEYCODE_SWITCH_CHARSET whatever getKeyCode returned.
        switch (scanCode) {
            case 148:
                code = KeyEvent.KEYCODE_SWITCH_CHARSET;
                break;
        }

        Logger.logWarning("keycode: " + Integer.toHexString(code));
        return code;
    }
}
