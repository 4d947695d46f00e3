/*
 * Abstract receiver for keyboard attach events, which carry a KeyboardType, and for detach events.
 */
package com.taltero.mobile.core.common;

import com.taltero.mobile.core.keyboard.KeyboardType;

public abstract class KeyboardCallback 
{
	public abstract void onKeyboardAttached(KeyboardType type);
	public abstract void onKeyboardDetached();
}
