/*
 * Declares an abstract class that has no members and holds no constants.
 */
package com.taltero.mobile.core.common;

public abstract class CommonConstants {
}
