/*
 * Pairs a SyncError with an untyped result value in two final fields.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

final class SyncResult {
    final SyncError error;
    final Object value;

    SyncResult(SyncError err, Object val) {
        this.error = err;
        this.value = val;
    }
}
