package app.keymap;

import android.content.Context;
import android.util.SparseArray;
import android.view.KeyEvent;

/**
 * Default behaviour passes key codes through unchanged and provides no labels.
 */
public abstract class BaseKeyMapper {

    public int translateKeyCode(KeyEvent event) {
        return event.getKeyCode();
    }

    /**
     * Gets a dictionary of labels for each hardware key.
     *
     * @param context Android context
     * @return key labels keyed by key code
     */
    public SparseArray getLabels(Context context) {
        // Returns a new empty array on each call, so every key lookup yields null.
        return new SparseArray();
    }
}
