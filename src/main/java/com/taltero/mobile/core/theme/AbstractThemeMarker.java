/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.taltero.mobile.core.theme;

public abstract class AbstractThemeMarker {
}
