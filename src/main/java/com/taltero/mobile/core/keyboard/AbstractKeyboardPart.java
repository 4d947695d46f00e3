/*
 * Declares an empty abstract class with no fields or methods, usable only as a supertype.
 */
package com.taltero.mobile.core.keyboard;

public abstract class AbstractKeyboardPart {}
