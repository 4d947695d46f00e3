/*
 * An abstract base type with no members or behavior.
 */
package com.taltero.mobile.core.keyboard;

public abstract class KeyViewBase {}
