package com.taltero.mobile.core.common;

import java.util.Arrays;

/** 数値のテーブルとして使用されるクラス。
 * 候補リストの移動時に、関連しない候補をスキップするなどの
 *  機能を有する。
 */
public final class IntCycle {
    /**
     * Holds a single zero at index 0. current() returns 0, and next() or previous() find no
     * non-zero slot, so the index stays 0.
     */
    public static final IntCycle EMPTY = 
	new IntCycle(new int[] { 0 }, null, 0);

    public IntCycle(CharSequence chars) {
	this(chars, null);
    }

    /**
     * Given tags are stored by reference and must be at least as long as chars, or next() and
     * previous() can throw. An index of -1 means nothing is selected yet.
     */
    public IntCycle(CharSequence chars, int[] tags) {
	values = new int[chars.length()];
	if (tags != null) {
	    this.tags = tags;
	    for (int i = 0; i < values.length; i ++)
		values[i] = (int)chars.charAt(i);
	} else {
	    this.tags = new int[chars.length()];
	    for (int i = 0; i < values.length; i ++) {
		values[i] = (int)chars.charAt(i);
		this.tags[i] = 0;
	    }
	}
	index = -1;
    }

    /**
     * values and tags are kept by reference, so later caller changes show through.
     */
    public IntCycle(int[] values, int[] tags, int index) {
	this.values = values;
	if (tags != null)
	    this.tags = tags;
	else {
	    this.tags = new int[values.length];
	    for (int i = 0; i < this.values.length; i ++)
		this.tags[i] = 0;
	}
	this.index = index;
    }

    private boolean contains(int value) {
	for(int v : this.values)
	    if (v == value)
		return true;
	return false;
    }

    public int current() {
	// When unselected, this reads slot 0 without selecting it. An empty values array throws.
	return this.values[(this.index < 0)? 0 : this.index];
    }

    public boolean isSelected() {
	return (this.index >= 0);
    }

    public void setIndex(int i) {
	// The index wraps: length 5 and i = 7 gives 2. A negative i stays negative (-1 % 5 is -1) and
	// reads as unselected. Zero-length values throws ArithmeticException.
	this.index = i % this.values.length;
    }

    @Override
    public boolean equals(Object other) {
	if (!(other instanceof IntCycle))
	    return false;
	IntCycle otherCycle = (IntCycle)other;
	// Order-insensitive comparison where tags and index are ignored: [1,2,3] equals [3,1,2].
	if (this.values == otherCycle.values)
	    return true;
	if (this.values.length != otherCycle.values.length)
	    return false;
	for (int v : this.values)
	    if (!otherCycle.contains(v))
		return false;
	return true;
    }

    @Override
    public int hashCode() {
	// Hashes a sorted copy so the hash is order-insensitive like equals; values itself stays
	// unsorted.
	int tempArray[] = new int[this.values.length];
	System.arraycopy(this.values, 0, tempArray, 0, this.values.length);
	Arrays.sort(tempArray);
	return Arrays.hashCode(tempArray);
    }

    @Override
    public String toString() {
	return Arrays.toString(this.values);
    }
	
    /** 次のcurrentを選択し直す。
     *  現在保持しているindexが、
     *            - 0以上であれば、
     *                  次の有効なindexを選択します。
     *            - 0未満であれば、
     *                  0から始めて、次の有効なindexを選択します。
     */
    public void next() {
	// Moves to the next slot that has the start slot's tag and a non-zero value. If no slot
	// matches within len steps, the index ends back at the start. Example: values [5,0,7] with
	// equal tags and index 0 skips the zero and lands on 2. An unselected cycle starts at 0, so
	// its first move never selects slot 0.
	if (this.index < 0)
	    this.index = 0;
	int tag = this.tags[this.index];
	int len = this.values.length;
	for (int i = 0; i < len; i++) {
	    this.index = (this.index + 1) % len;
	    if (tag == this.tags[this.index] && current() != 0)
		break;
	}
    }

    /** 前のcurrentを選択し直す。
     *  現在保持しているindexが、
     *            - 0以上であれば、
     *                  前の有効なindexを選択します。
     *            - 0未満であれば、
     *                  0から始めて、前の有効なindexを選択します。
     */
    public void previous() {
	if (this.index < 0)
	    this.index = 0;
	int tag = this.tags[this.index];
	int len = this.values.length;
	for (int i = 0; i < len; i++) {
	    // Adding len keeps the modulo non-negative: index 0 with len 3 gives 2.
	    this.index = (this.index - 1 + len) % len;
	    if (tag == this.tags[this.index] && current() != 0)
		break;
	}
    }

    private final int values[];
    private final int tags[];
    private int index;

}
