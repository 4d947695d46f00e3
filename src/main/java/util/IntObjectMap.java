/*
 * Sorted map from int keys to objects, kept in two parallel arrays with keys ascending and found
 * by binary search. Deletion only marks a slot with the DELETED sentinel and sets needsCompaction;
 * compact later squeezes the marked slots out. Index-based accessors compact first so indices are
 * dense, while get and delete search the uncompacted arrays and treat DELETED as absent. Inserts
 * reuse a marked slot when it sits at the insertion point, compact only when the arrays are full,
 * and otherwise grow them to ArrayUtils.idealIntArraySize.
 */
package util;

/**
 * SparseArrays map integers to Objects.
 * Unlike a normal array of Objects there can be gaps in the indices.
 *
 * <p>Note that this container keeps its mappings in an array data structure,
 * using binary search to find keys.
 * Removed entries are only marked and are compacted lazily.</p>
 *
 * <p>It is possible to iterate over the items in this container using
 * {@link #keyAt(int)} and {@link #valueAt(int)}. Iterating over the keys using
 * <code>keyAt(int)</code> with ascending values of the index will return the
 * keys in ascending order, or the values corresponding to the keys in ascending
 * order in the case of <code>valueAt(int)</code>.</p>
 */
public class IntObjectMap implements Cloneable {
	/**
	 * Compared by identity, so no stored value, including null, can be mistaken for a deletion.
	 */
	private static final Object DELETED = new Object();

	private boolean needsCompaction;	// {@link DELETED} 配列要素の削除が必要かを示す
    /*
     * @see {@link #size}
     */
    private int count;
    /*
     * @see {@link #indexOfValue)
     * @see {@link #valueAt}
     */
    private Object[] values;
    /*
     * @see {@link #indexOfKey)
     * @see {@link #keyAt}
     */
    private int[] keys;

	public IntObjectMap()
	{
		this(10);
	}

    public IntObjectMap(int initialCapacity)
    {
		needsCompaction = false;

        if (initialCapacity == 0) {
            keys = ArrayUtils.EMPTY_INTS;
            values =  ArrayUtils.EMPTY_OBJECTS;
        } else {
            initialCapacity = ArrayUtils.idealIntArraySize(initialCapacity);
            keys = new int[initialCapacity];
            values = new Object[initialCapacity];
        }
    }

	private void compact() {
		int size = count;
		int[] keys = this.keys;
		Object[] values = this.values;
		int writePositionIdx = 0;
		// Two-pointer pass: surviving entries slide left over marked ones and keep their order,
		// e.g. keys 1, 3 (deleted), 5 become 1, 5 with count 2.
		for (int readPositionIdx = 0; readPositionIdx < size; readPositionIdx++) {
			Object readPositionValue = values[readPositionIdx];

			if (readPositionValue != DELETED) {
				// DELETED の場所がある場合はまとめる
				if (readPositionIdx != writePositionIdx) {
					keys[writePositionIdx] = keys[readPositionIdx];
					values[writePositionIdx] = readPositionValue;
					// Clears the vacated slot so the array no longer holds a reference to the
					// moved value.
					values[readPositionIdx] = null;
				}
				writePositionIdx++;
			}
		}
		needsCompaction = false;
		count = writePositionIdx;
	}

	/**
 	 * Adds a mapping from the specified key to the specified value
	 * to an instance of SparseArray. If an existing value is associated with
	 * key, the value is replaced.
	 * @param key
	 * @param value
	 */
    public void put(int key, Object value){
		int lastPos = count;	// save count
		// Keys arriving in increasing order take the append path below. A key not greater than the
		// last one needs a search and possibly a shift, so it goes to insert, which also replaces
		// an existing value.
		if ((lastPos != 0) && (key <= keys[lastPos - 1])) {
			insert(key, value);
			return;
		}

		// Compacting only when full can free room and avoid growing the arrays.
		if (needsCompaction && (count >= this.keys.length)) {
			compact();
		}

		if (count >= this.keys.length){
			int n = ArrayUtils.idealIntArraySize(count+1);

			int[] nkeys = new int[n];
			Object[] nvalues = new Object[n];

			System.arraycopy(keys, 0, nkeys, 0, keys.length);
			System.arraycopy(values, 0, nvalues, 0, values.length);

			keys = nkeys;
			values = nvalues;
		}
		keys[count] = key;
		values[count] = value;
		count++;
    }

	public void clear() {
		int size = count;
		Object[] values = this.values;

		for (int i = 0; i < size; i++) {
			values[i] = null;
		}
		count = 0;
		needsCompaction = false;
	}

	@Override
	public IntObjectMap clone() {
		IntObjectMap clone = null;
		try {
			clone = (IntObjectMap) super.clone();
			// super.clone copies fields, so both arrays are cloned to keep the two maps
			// independent; the stored values themselves are shared.
			clone.keys = this.keys.clone();
			clone.values = this.values.clone();
		} catch (CloneNotSupportedException cnse) {
			throw new AssertionError(cnse);
		}
		return clone;
	}

	/**
	 *
	 * @param key
	 * @return the value for the given key, or null if no mapping of the
     * 			specified key exists.
	 */
    public Object get(int key){
		return getOrDefault(key, null);
    }


	/**
 	 * Gets the value mapped to key; if there is no such value,
     * then valueIfKeyNotFound is returned.
	 * @param key the key whose associated value is to be returned
	 * @param valueIfKeyNotFound the value to be returned if there is no value for key
	 * @return the value at the given key, or valueIfKeyNotFound if no mapping of the
     * 			specified key exists.
	 */
	public Object getOrDefault(int key, Object valueIfKeyNotFound){
		Object value;
		int i = ArrayUtils.binarySearch(keys, count, key);

		// No compaction here: a marked slot still holds its key, so the search finds it and the
		// DELETED check reports it missing.
		if (i < 0 || values[i] == DELETED) {
			value = valueIfKeyNotFound;
		} else {
			value = values[i];
		}
		return value;
	}

	/**
 	 * Returns the position in the SparseArray for a key
 	 * @param key
 	 * @return The index of the key argument, or a negative number if key is not a key
 	 */
	public int indexOfKey (int key) {
		if (needsCompaction) {
			compact();
		}

		return ArrayUtils.binarySearch(keys, count, key);
	}

	/**
 	 * Return the index of the value in the SparseArray
	 * or a negative number if object is not a value
	 */
	public int indexOfValue(Object object) {
		if (needsCompaction) {
			compact();
		}

		for (int i = 0; i < count; i++) {
			if (values[i] == object) {
				return i;
			}
		}

		return -1;
	}

	public int keyAt(int index) {
		if (needsCompaction) {
			compact();
		}

		return keys[index];
	}

	/**
	 * Maps key to value at its sorted position, replacing any existing value.
	 */
	public void insert(int key, Object value) {
		int i = ArrayUtils.binarySearch(this.keys, this.count, key);

		if (i >= 0) {
			this.values[i] = value;
		} else {
			// A negative search result is treated as the complement of the insertion point, e.g.
			// -3 means the key belongs at index 2.
			i = ~i;

			if (i < count && values[i] == DELETED){
				keys[i] = key;
				values[i] = value;
				return;
			}

			if (needsCompaction && (count >= keys.length)) {
				compact();
				// Compaction moves entries, so the insertion point is searched again.
				i = ~ArrayUtils.binarySearch(this.keys, this.count, key);
			}

			if (count >= keys.length) {
				int n = ArrayUtils.idealIntArraySize(count + 1);
				int[] nkeys = new int[n];
				Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

				keys = nkeys;
				values = nvalues;
			}

			// Shifts the tail one slot right to open position i, keeping the keys sorted.
			if ((count - i) != 0) {
				System.arraycopy(keys, i, keys, i + 1, count - i);
				System.arraycopy(values, i, values, i + 1, count - i);
			}

			keys[i] = key;
			values[i] = value;
			count++;
		}
	}

	public void delete(int key)
	{
		int i = ArrayUtils.binarySearch(keys, count, key);

		if (i >= 0) {
			// Deleting an absent or already marked key changes nothing and leaves needsCompaction
			// untouched.
			if (values[i] != DELETED) {
				values[i] = DELETED;
				needsCompaction = true;
			}
		}
	}

	public int size() {
		if (needsCompaction) {
			compact();
		}

		return count;
	}

	public Object valueAt(int index){
		if (needsCompaction) {
			compact();
		}

		return values[index];
	}

	@Override
	public String toString() {
		// size compacts first, so the loop reads count and the accessors over dense entries only.
		if (size() <= 0) {
			return "{}";
		}

		StringBuilder buffer = new StringBuilder(count * 28);
		buffer.append('{');
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				buffer.append(", ");
			}
			int key = keyAt(i);
			buffer.append(key);
			buffer.append('=');
			Object value = valueAt(i);
			// Printing the map itself would recurse forever through toString.
			if (value != this) {
				buffer.append(value);
			} else {
				buffer.append("(this Map)");
			}
		}
		buffer.append('}');
		return buffer.toString();
	}
}
