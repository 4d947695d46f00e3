/*
 * Turns a key event into the key code the keyboard acts on, by looking the event's code up in a
 * static table and falling back to the code itself.
 */
package app.keymap;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import com.taltero.mobile.core.common.Logger;

/**
 * Fallback for 12-key pads: keys are remapped through a fixed table; keys not in it pass through.
 * Subclasses keep their key labels in labels.
 */
public class TableKeyMapper extends BaseKeyMapper {

    private static final SparseIntArray TABLE = new SparseIntArray();

    static {
        // The pad's pound key switches the character set; its clear key deletes.
        TABLE.put(KeyEvent.KEYCODE_POUND, KeyEvent.KEYCODE_SWITCH_CHARSET);
        TABLE.put(KeyEvent.KEYCODE_CLEAR, KeyEvent.KEYCODE_DEL);
    }

    protected SparseArray labels;

    @Override
    public int translateKeyCode(KeyEvent event) {
        int code = event.getKeyCode();
        // get with the code as its default returns the mapped code when the table has one, else
        // the code unchanged: KEYCODE_POUND becomes KEYCODE_SWITCH_CHARSET, while KEYCODE_1 stays
        // KEYCODE_1.
        code = TABLE.get(code, code);

        Logger.logWarning("keycode: " + Integer.toHexString(code));
        return code;
    }
}
