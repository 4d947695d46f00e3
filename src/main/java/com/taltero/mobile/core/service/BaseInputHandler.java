/*
 * Declares an abstract base class that has no fields, constructors or methods of its own.
 */
package com.taltero.mobile.core.service;

public abstract class BaseInputHandler {
}
