/*
 * Pins down HashCache's put rule: a second put for a key keeps the first value and returns it.
 * findEntry exposes that kept value, and remove returns it once and null after that.
 */
package cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

public class HashCacheTest {

    @Test
    public void putKeepsTheCachedValueAndRemoveHandsItBack() {
        HashCache cache = new HashCache();
        assertNull(cache.put("k", "first"));
        assertEquals("first", cache.put("k", "second"));
        Map.Entry entry = cache.findEntry("k");
        assertEquals("k", entry.getKey());
        assertEquals("first", entry.getValue());

        assertEquals("first", cache.remove("k"));
        assertFalse(cache.contains("k"));
        assertNull(cache.findEntry("k"));
        assertNull(cache.remove("k"));
    }
}
