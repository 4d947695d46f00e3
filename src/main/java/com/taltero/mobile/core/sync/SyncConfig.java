/*
 * Declares an empty abstract class in the sync package with no members.
 */
package com.taltero.mobile.core.sync;

public abstract class SyncConfig {

}
