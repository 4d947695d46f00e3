/*
 * A sync step that compares the server's major data version with the supported one and stops the
 * plan when the server's is newer.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import license.SyncConnection;
import syncctx.SyncContext;

/**
 * Checks that the server keeps its data in a format this app reads: a newer major version is the
 * unknown-data-format error (21), whose message sends the user to the store for an update.
 */
class PrepareAdvancedStep implements SyncSequence.SyncCommand {
    static final int SUPPORTED_VERSION_MAJOR = 1;

    private final SyncConnection connection;
    private final int mode;

    PrepareAdvancedStep(SyncConnection connection, int mode) {
        this.connection = connection;
        this.mode = mode;
    }

    @Override
    public String getName() {
        // The mode is part of the name, so SyncPlan's failure report shows which mode failed.
        return "prepare mode " + this.mode;
    }

    @Override
    public SyncError execute(SyncContext context) {
        // Only the major version is compared. A server at major 1 or lower passes with server code
        // 1, which isSuccess treats as success. A server at major 2 gives code 21 and stops the
        // plan.
        if (this.connection.getVersionMajor() > SUPPORTED_VERSION_MAJOR) {
            return SyncError.of(21);
        }
        return SyncError.of(1);
    }
}
