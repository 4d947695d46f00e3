/*
 * Holds candidate strings in a growable array together with parallel auxiliary strings and reading
 * offsets, plus a count of the entries in use, in one of three modes. ensureCapacity grows all
 * three arrays together and keeps existing auxiliaries only in EISUKANA mode, and existing offsets
 * in CANDIDATE or EISUKANA. setPredictions and resetWithCandidates replace the contents from index
 * zero, while add and addWithAuxiliary append. In CANDIDATE mode, getDisplayCandidate appends to
 * each candidate the tail of the composition starting at its offset, cached per offset.
 */
package com.taltero.mobile.core.service;

class CandidateList {
	public enum CandidateMode {
		PREDICTION,
		CANDIDATE,
		EISUKANA
	}
	private CandidateMode mode = CandidateMode.PREDICTION;
	private String[] candidates;
	private String[] auxiliaryStrings;
	/**
	 * The start index of each candidate's reading suffix in the composition. Zero, or a value at
	 * or past the composition's end, means no suffix.
	 */
	protected int[] offsets;
	protected int size;
	/**
	 * Indexed by offset, not by candidate position, so candidates sharing an offset share one
	 * substring.
	 */
	private String[] readingCache;
	private String composition;

	/**
	 * The argument is the initial capacity; the count starts at zero.
	 */
	CandidateList(int size) {
		this.candidates = new String[size];
		this.auxiliaryStrings = new String[size];
		this.offsets = new int[size];
		this.size = 0;
	}

	/**
	 * Overwrites from index zero and sets size to the list length, so callers clear first. A null
	 * or empty list leaves size unchanged.
	 */
	private void appendCandidates(String[] list) {
		if (list == null || list.length == 0) {
			return;
		}
		ensureCapacity(list.length);
		this.size = list.length;
		System.arraycopy(list, 0, this.candidates, 0, list.length);
	}

	private void ensureCapacity(int minCapacity) {
		if (minCapacity <= this.candidates.length) {
			return;
		}
		// Grows to at least double: with capacity 10, needing 11 gives 20, while needing 25 gives
		// 25.
		int newCapacity = Math.max(minCapacity, this.candidates.length << 1);
		String[] storage = new String[newCapacity];
		System.arraycopy(this.candidates, 0, storage, 0, this.size);
		this.candidates = storage;
		String[] auxStorage = new String[newCapacity];
		if (this.mode == CandidateMode.EISUKANA) {
			System.arraycopy(this.auxiliaryStrings, 0, auxStorage, 0, this.size);
		}
		this.auxiliaryStrings = auxStorage;
		int[] offsetStore = new int[newCapacity];
		CandidateMode candidateMode = this.mode;
		if (candidateMode == CandidateMode.CANDIDATE || candidateMode == CandidateMode.EISUKANA) {
			System.arraycopy(this.offsets, 0, offsetStore, 0, this.size);
		}
		this.offsets = offsetStore;
	}

	void add(String candidate) {
		int index = this.size;
		ensureCapacity(index + 1);
		this.candidates[index] = candidate;
		// onAdded sees the new index before size is incremented. addWithAuxiliary does not call
		// it.
		onAdded(index);
		this.size++;
	}

	void addWithAuxiliary(String candidate, String auxiliary) {
		int index = this.size;
		ensureCapacity(index + 1);
		this.candidates[index] = candidate;
		this.auxiliaryStrings[index] = auxiliary;
		this.size++;
	}

	void clear() {
		// Only the count is reset; the old references stay in the arrays until overwritten.
		this.size = 0;
	}

	public String getAuxiliary(int index) {
		if (index >= 0) {
			int i = this.size;
			if (index < i) {
				return this.auxiliaryStrings[index];
			}
			return null;
		}
		return null;
	}

	String getCandidate(int pos) {
		if (pos < 0 || pos >= this.size) {
			return null;
		}
		return this.candidates[pos];
	}

	int countNonNull() {
		int n = 0;
		int listSize = size();
		for (int i = 0; i < listSize; i++) {
			if (this.candidates[i] != null) {
				n++;
			}
		}
		return n;
	}

	String getDisplayCandidate(int pos) {
		if (this.mode == CandidateMode.CANDIDATE) {
			// Example: composition "abcde" with offset 2 displays the candidate followed by "cde".
			String reading = getReadingSuffix(pos);
			if (reading != null && this.candidates[pos] != null) {
				return getCandidate(pos) + reading;
			}
			return getCandidate(pos);
		}
		return getCandidate(pos);
	}

	protected String getComposition() {
		return this.composition;
	}

	String getReadingSuffix(int pos) {
		if (pos < 0 || pos >= this.size || this.composition == null) {
			return null;
		}
		int offs = this.offsets[pos];
		// Offset 0 is rejected as well, so a candidate covering the whole composition gets no
		// suffix.
		if (offs <= 0 || offs >= this.composition.length()) {
			return null;
		}
		// readingCache is at least as long as the composition, so any offset that passes the check
		// above is a valid index.
		if (this.readingCache[offs] == null) {
			this.readingCache[offs] = this.composition.substring(offs);
		}
		return this.readingCache[offs];
	}

	CandidateMode getMode() {
		return this.mode;
	}

	boolean isEmpty() {
		return this.size == 0;
	}

	boolean isEmptyAt(int index) {
		return index < 0 || index >= this.size || this.candidates[index] == null;
	}

	protected void onAdded(int index) {
	}

	void resetWithCandidates(String composition, String[] list, int[] offsets) {
		clear();
		setMode(CandidateMode.CANDIDATE);
		this.composition = composition;
		if (composition != null) {
			// Reuse the suffix cache when it is large enough, otherwise reallocate it
			if (this.readingCache != null && this.readingCache.length >= composition.length()) {
				for (int i = 0; i < this.readingCache.length; i++) {
					this.readingCache[i] = null;
				}
			} else {
				this.readingCache = new String[this.composition.length()];
			}
		}
		appendCandidates(list);
		// The size > 0 check also covers a null list, because appendCandidates leaves size at zero
		// and the list length is then never read.
		if (this.size > 0 && offsets != null && offsets.length == list.length) {
			System.arraycopy(offsets, 0, this.offsets, 0, offsets.length);
		}
	}

	void setPredictions(String[] list) {
		// setMode drops the composition, so predictions never show reading suffixes.
		setMode(CandidateMode.PREDICTION);
		clear();
		appendCandidates(list);
	}

	void setMode(CandidateMode mode) {
		this.mode = mode;
		// Leaving CANDIDATE mode clears the composition, which makes getReadingSuffix return null.
		if (mode != CandidateMode.CANDIDATE) {
			this.composition = null;
		}
	}

	int size() {
		return this.size;
	}

	CandidateList() {
		this(10);
	}
}
