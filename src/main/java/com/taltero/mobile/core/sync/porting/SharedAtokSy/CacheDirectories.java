/*
 * Returns the cache directory of BaseAtok's context; SyncSequence.createTempFile places sync temp
 * files there.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.BaseAtok;

import java.io.File;

/**
 * Where sync keeps its temporary files: the app's cache directory.
 */
abstract class CacheDirectories {
    static File getDirectory() {
        return BaseAtok.getContext().getCacheDir();
    }
}
