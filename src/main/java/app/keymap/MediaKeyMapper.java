/*
 * Default mapper for unlisted models whose keyboard is not 12-key. The grave key becomes
 * zenkaku/hankaku, any other reported key code is returned as is, and only events with no key code
 * are resolved from their scan code.
 */
package app.keymap;

import android.view.KeyEvent;

import com.taltero.mobile.core.common.Logger;

public class MediaKeyMapper extends BaseKeyMapper {

    private int mapScanCode(int scanCode) {
        switch (scanCode) {
            case 29:
                return KeyEvent.KEYCODE_CTRL_LEFT;
            case 41:
                return KeyEvent.KEYCODE_ZENKAKU_HANKAKU;
            case 104:
                return KeyEvent.KEYCODE_PAGE_UP;
            case 59:
                return KeyEvent.KEYCODE_F1;
            case 60:
                return KeyEvent.KEYCODE_F2;
            case 87:
                return KeyEvent.KEYCODE_F11;
            case 88:
                return KeyEvent.KEYCODE_F12;
            case 64:
                return KeyEvent.KEYCODE_F6;
            case 65:
                return KeyEvent.KEYCODE_F7;
            case 66:
                return KeyEvent.KEYCODE_F8;
            case 67:
                return KeyEvent.KEYCODE_F9;
            case 68:
                return KeyEvent.KEYCODE_F10;
            case 92:
                return KeyEvent.KEYCODE_HENKAN;
            case 93:
                return KeyEvent.KEYCODE_KATAKANA_HIRAGANA;
            case 94:
                return KeyEvent.KEYCODE_MUHENKAN;
            case 109:
                return KeyEvent.KEYCODE_PAGE_DOWN;
            case 110:
                return KeyEvent.KEYCODE_INSERT;
            case 111:
                return KeyEvent.KEYCODE_FORWARD_DEL;
        }

        // Scan codes outside the table give 0, the same value as KEYCODE_UNKNOWN.
        return 0;
    }

    @Override
    public int translateKeyCode(KeyEvent event) {
        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_GRAVE) {
            return KeyEvent.KEYCODE_ZENKAKU_HANKAKU;
        }
        // Known key codes return here without logging. For example, KEYCODE_UNKNOWN with scan code
        // 104 continues past this line and becomes KEYCODE_PAGE_UP.
        if (code != KeyEvent.KEYCODE_UNKNOWN) {
            return code;
        }
        // keys without a key code are mapped by scan code
        code = mapScanCode(event.getScanCode());

        Logger.logWarning("keycode: " + Integer.toHexString(code));
        return code;
    }
}
