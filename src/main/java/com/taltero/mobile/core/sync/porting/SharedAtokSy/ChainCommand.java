/*
 * A sync step that takes the downloaded file from the shared progress holder and waits on a
 * ReflectionDownloadTask built from that file and the temp file paths.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import java.io.File;

import syncctx.SyncContext;

/**
 * Merges the downloaded node with the device's words (ReflectionDownloadTask) and waits for it.
 */
class ChainCommand implements SyncSequence.SyncCommand {
    private final SyncSequence.ProgressHolder progress;
    private final TempFilePaths files;

    ChainCommand(SyncSequence.ProgressHolder progress, TempFilePaths files) {
        this.progress = progress;
        this.files = files;
    }

    @Override
    public String getName() {
        return "\u30c7\u30fc\u30bf\u306e\u7d71\u5408";
    }

    @Override
    public SyncError execute(SyncContext context) {
        File downloaded = (File) this.progress.get();
        // An empty holder, as when no earlier step stored a file, fails with task code 3 before
        // any task starts.
        if (downloaded == null) {
            return SyncError.create(3);
        }
        // Passes no timeout and flags 1, so the task's result code becomes a plain task result,
        // where 0 means success.
        return SyncSequence.waitFor(new ReflectionDownloadTask(downloaded, this.files), 0, 1);
    }
}
