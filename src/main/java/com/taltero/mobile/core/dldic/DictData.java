/*
 * Holds one provider's answer as three final fields: the dictionary bytes, the index bytes and the
 * enabled flag.
 */
package com.taltero.mobile.core.dldic;

/**
 * One provider's answer: the dictionary data, its index and whether the provider serves it.
 */
final class DictData {
	final byte[] data;
	final byte[] index;
	final boolean enabled;

	DictData(byte[] data, byte[] index, boolean enabled) {
		this.data = data;
		this.index = index;
		this.enabled = enabled;
	}
}
