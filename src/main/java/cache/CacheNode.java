/*
 * Pairs a cached value with an immutable key-value entry, whose setValue throws
 * UnsupportedOperationException.
 */
package cache;

import java.util.AbstractMap;
import java.util.Map;

/**
 * One cached pair: its value and the map entry that findEntry hands out.
 */
class CacheNode {
	final Object value;
	final Map.Entry entry;

	CacheNode(Object key, Object value) {
		this.value = value;
		this.entry = new AbstractMap.SimpleImmutableEntry(key, value);
	}
}
