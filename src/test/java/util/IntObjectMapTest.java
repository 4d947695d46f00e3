/*
 * Tests IntObjectMap as an int-keyed map kept in sorted order. Keys put in any order read back
 * ascending through keyAt, replacing a key keeps the size, and deleted keys drop out of get, size
 * and index positions.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntObjectMapTest {

    @Test
    public void keysPutOutOfOrderAreKeptSortedAndGrowTheArrays() {
        // The capacity is 0, so the nine puts must grow the arrays.
        IntObjectMap map = new IntObjectMap(0);
        int[] keys = {30, 10, 20, 5, 40, 25, 15, 35, 1};
        for (int key : keys) {
            map.put(key, "v" + key);
        }
        assertEquals(keys.length, map.size());
        int previous = Integer.MIN_VALUE;
        for (int i = 0; i < map.size(); i++) {
            assertTrue(map.keyAt(i) > previous);
            previous = map.keyAt(i);
            assertEquals("v" + previous, map.valueAt(i));
        }
        map.put(20, "twenty");
        assertEquals("twenty", map.get(20));
        assertEquals(keys.length, map.size());
        assertTrue(map.indexOfKey(21) < 0);
    }

    @Test
    public void deletedKeysAreSkippedAndCompactedAway() {
        IntObjectMap map = new IntObjectMap();
        map.put(1, "a");
        map.put(2, "b");
        map.put(3, "c");
        map.delete(2);
        assertNull(map.get(2));
        assertEquals("none", map.getOrDefault(2, "none"));
        assertEquals(2, map.size());
        // Key 2's slot no longer counts, so index 1 now holds key 3.
        assertEquals(3, map.keyAt(1));
        map.delete(3);
        map.put(2, "again");
        assertEquals("{1=a, 2=again}", map.toString());
    }
}
