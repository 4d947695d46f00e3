/*
 * Rewrites key codes for the tablet models routed here purely from the hardware scan code. The key
 * code stays as reported when the scan code is not in the table, and every result is logged.
 */
package app.keymap;

import android.view.KeyEvent;

import com.taltero.mobile.core.common.Logger;

public class ScanCodeTableKeyMapper extends BaseKeyMapper {

    @Override
    public int translateKeyCode(KeyEvent event) {
        int scanCode = event.getScanCode();
        int code = event.getKeyCode();
        // The scan code decides over the reported key code; for example, scan code 97 returns
        // KEYCODE_CTRL_RIGHT even when getKeyCode gave something else.
        switch (scanCode) {
            case 104:
                code = KeyEvent.KEYCODE_PAGE_UP;
                break;
            case 107:
                code = KeyEvent.KEYCODE_MOVE_END;
                break;
            case 92:
                code = KeyEvent.KEYCODE_HENKAN;
                break;
            case 41:
                code = KeyEvent.KEYCODE_ZENKAKU_HANKAKU;
                break;
            case 93:
                code = KeyEvent.KEYCODE_KATAKANA_HIRAGANA;
                break;
            case 29:
                code = KeyEvent.KEYCODE_CTRL_LEFT;
                break;
            case 94:
                code = KeyEvent.KEYCODE_MUHENKAN;
                break;
            case 109:
                code = KeyEvent.KEYCODE_PAGE_DOWN;
                break;
            case 97:
                code = KeyEvent.KEYCODE_CTRL_RIGHT;
                break;
            case 102:
                code = KeyEvent.KEYCODE_MOVE_HOME;
                break;
        }

        Logger.logWarning("keycode: " + Integer.toHexString(code));
        return code;
    }

}
