/*
 * Base for caches that keep their nodes in a list and find them through an index that the subclass
 * supplies.
 */
package cache;

import java.util.LinkedList;

/**
 * Keeps the cached nodes in insertion order; a subclass indexes them by key through getEntry.
 */
public abstract class AbstractCache {
	private final LinkedList nodes = new LinkedList();

	protected abstract CacheNode getEntry(Object key);

	public abstract Object put(Object key, Object value);

	/**
	 * Appends a node for the pair and returns it, for the subclass to index.
	 */
	protected CacheNode putNode(Object key, Object value) {
		CacheNode node = new CacheNode(key, value);
		nodes.add(node);
		return node;
	}

	/**
	 * Drops the key's node; returns its value, or null when the key is not cached.
	 */
	public Object remove(Object key) {
		// The node is found through the subclass's index; LinkedList.remove then scans the list
		// and matches by equals, which CacheNode does not override, so by identity.
		CacheNode node = getEntry(key);
		if (node == null) {
			return null;
		}
		nodes.remove(node);
		return node.value;
	}
}
