/*
 * Indexes cache nodes in a HashMap by key: put stores the node returned by the inherited putNode,
 * getEntry and findEntry read it back, and remove clears both the base cache and the map.
 */
package cache;

import java.util.HashMap;
import java.util.Map;

public class HashCache extends AbstractCache {
	private HashMap map = new HashMap();

	public boolean contains(Object key) {
		return map.containsKey(key);
	}

	@Override
	protected CacheNode getEntry(Object key) {
		return (CacheNode) map.get(key);
	}
	
	// Keeps an existing value; only adds the key when it is absent.
	@Override
	public Object put(Object key, Object value) {
		CacheNode node = getEntry(key);
		if(node != null)
			return node.value;
		// putNode runs only for a key not yet mapped, so a repeated put never creates a second
		// node for the same key.
		map.put(key, putNode(key, value));
		return null;
	}
	
	@Override
	public Object remove(Object key) {
		// The base cache is updated before the map entry is dropped, and its return value is what
		// the caller gets.
		Object oldObj = super.remove(key);
		map.remove(key);
		return oldObj;
	}
	
	public Map.Entry findEntry(Object key) {
		if(contains(key))
			return ((CacheNode)map.get(key)).entry;
		return null;
	}

}
