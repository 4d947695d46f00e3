package com.taltero.mobile.core.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.util.SparseArray;

import com.justsystems.atokmobile.pv.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class KeyboardLayoutsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The framework parse the keyboards extend, keeping each key's flickLabels attribute (until the
     * project's keyboard classes are in the build).
     */
    private static final class Layout extends Keyboard {
        // filled while the super constructor parses, so no initializer may reset them
        SparseArray<Key> keys;
        SparseArray<String> flickLabels;

        Layout(Context context, int xmlId) {
            super(context, xmlId);
        }

        @Override
        protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
            final Key k = super.createKeyFromXml(res, parent, x, y, parser);
            if (keys == null) {
                keys = new SparseArray<>();
                flickLabels = new SparseArray<>();
            }
            keys.put(k.codes[0], k);
            flickLabels.put(k.codes[0], parser.getAttributeValue(null, "flickLabels"));
            return k;
        }

        Key getKey(int code) {
            return keys == null ? null : keys.get(code);
        }
    }

    @Test
    public void everyLayoutTheCodeNamesLoadsWithTheKeysTheCodeLooksUp() throws Exception {
        int count = 0;
        for (Field f : R.xml.class.getFields()) {
            final String name = f.getName();
            if (!name.matches("(new_)?kbd_.*")) {
                continue;
            }
            count++;
            final Layout k = new Layout(context, f.getInt(null));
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
                assertNotNull(name + " has no key " + code, k.getKey(code));
            }
        }
        assertEquals(51, count);
    }

    @Test
    public void kanaKeyCarriesItsFlickCharacters() {
        final String flick = new Layout(context, R.xml.kbd_10key_hiragana).flickLabels.get('あ');
        assertEquals("あいうえお", flick.substring(0, 5));
    }
}
