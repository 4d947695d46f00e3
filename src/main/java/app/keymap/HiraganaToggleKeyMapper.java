/*
 * Maps keys for the models routed here on top of TableKeyMapper. The call key becomes an internal
 * code, pound passes through untouched, and every other key goes to the superclass, with each
 * result logged. getLabels supplies hiragana labels for the twelve keypad keys.
 */
package app.keymap;

import android.content.Context;
import android.util.SparseArray;
import android.view.KeyEvent;

import com.taltero.mobile.core.common.Logger;
import com.justsystems.atokmobile.pv.service.R;

public class HiraganaToggleKeyMapper extends TableKeyMapper {

    @Override
    public int translateKeyCode(KeyEvent event) {
        int code = event.getKeyCode();
        switch (code) {
            case KeyEvent.KEYCODE_CALL:
                code = -85;
                break;
            // Pound keeps its own key code and bypasses the superclass translation entirely.
            case KeyEvent.KEYCODE_POUND:
                break;
            default:
                code = super.translateKeyCode(event);
        }

        Logger.logWarning("keycode: " + Integer.toHexString(code));
        return code;
    }

    @Override
    public SparseArray getLabels(Context context) {
        // The labels field is filled once from the first context passed in; later calls return the
        // same array and ignore their context.
        if (labels != null) {
            return labels;
        }
        labels = new SparseArray<>();
        labels.put(KeyEvent.KEYCODE_1, context.getString(R.string.toggle_hiragana_1));
        labels.put(KeyEvent.KEYCODE_2, context.getString(R.string.toggle_hiragana_2));
        labels.put(KeyEvent.KEYCODE_3, context.getString(R.string.toggle_hiragana_3));
        labels.put(KeyEvent.KEYCODE_4, context.getString(R.string.toggle_hiragana_4));
        labels.put(KeyEvent.KEYCODE_5, context.getString(R.string.toggle_hiragana_5));
        labels.put(KeyEvent.KEYCODE_6, context.getString(R.string.toggle_hiragana_6));
        labels.put(KeyEvent.KEYCODE_7, context.getString(R.string.toggle_hiragana_7));
        labels.put(KeyEvent.KEYCODE_8, context.getString(R.string.toggle_hiragana_8));
        labels.put(KeyEvent.KEYCODE_9, context.getString(R.string.toggle_hiragana_9));
        labels.put(KeyEvent.KEYCODE_0, context.getString(R.string.toggle_hiragana_0));
        labels.put(KeyEvent.KEYCODE_STAR, context.getString(R.string.toggle_hiragana_star));
        labels.put(KeyEvent.KEYCODE_POUND, context.getString(R.string.toggle_hiragana_pound));
        return labels;
    }
}
