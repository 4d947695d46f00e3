/*
 * Abstract class with no members; it serves only as a base type.
 */
package com.taltero.mobile.core.service;

public abstract class BaseAtokMarker {
}
