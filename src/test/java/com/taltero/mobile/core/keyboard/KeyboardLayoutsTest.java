/*
 * Loads every keyboard XML resource named (new_)?kbd_ through a bare AtokKeyboardBase subclass and
 * checks that each holds the keys the program looks up by code, then checks the flick characters
 * of one ten-key kana key. Layout passes null as the second constructor argument and builds no
 * touch controller, so only the reading of the XML into keys is exercised.
 */
package com.taltero.mobile.core.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class KeyboardLayoutsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A keyboard of the project's own classes, with no view or settings behind it. */
    private static final class Layout extends AtokKeyboardBase {
        Layout(Context context, int xmlId) {
            super(context, null, xmlId);
        }

        /**
         * No controller is built; the tests only read keys.
         */
        @Override
        KeyTouchHandler createController(BaseAtokInputMethodService ims) {
            return null;
        }
    }

    @Test
    public void everyLayoutTheCodeNamesLoadsWithTheKeysTheCodeLooksUp() throws Exception {
        int count = 0;
        // R.xml's public static int fields are the generated resource ids, so reflection
        // enumerates every XML layout without a hand-kept list.
        for (Field f : R.xml.class.getFields()) {
            final String name = f.getName();
            if (!name.matches("(new_)?kbd_.*")) {
                continue;
            }
            count++;
            final Layout k = new Layout(context, f.getInt(null));
            // Layouts whose names begin kbd_size_zero must load with no keys at all.
            if (name.startsWith("kbd_size_zero")) {
                assertTrue(name, k.getKeys().isEmpty());
                continue;
            }
            if (name.contains("change_popup")) {
                // the close key that KeyPopupWindow lays over the key that opened it
                assertNotNull(name, k.getKey(-267387136));
                continue;
            }
            // mode switching needs the change-SIP key (-78); delete and enter on every board
            for (int code : new int[] {-78, -5, '\n'}) {
                // The message names the layout and the missing code, so a failure points at the
                // file.
                assertNotNull(name + " has no key " + code, k.getKey(code));
            }
        }
        // The exact count makes adding or removing a matching layout fail here until the number is
        // updated.
        assertEquals(51, count);
    }

    @Test
    public void kanaKeyCarriesItsFlickCharacters() {
        final AtokKey a = new Layout(context, R.xml.kbd_10key_hiragana).getKey('あ');
        for (int i = 1; i <= 4; i++) {
            // Index 0 is not checked; indexes 1 to 4 hold い, う, え, お in turn, both as label and as
            // character code.
            assertEquals("いうえお".substring(i - 1, i), a.flickLabels[i].toString());
            assertEquals("いうえお".charAt(i - 1), a.flickCodes[i]);
        }
    }
}
