package com.taltero.mobile.core.common;

import android.os.AsyncTask;

/**
 * 並列実行対応のAsyncTask
 */
public abstract class ParallelTask extends AsyncTask {

    /**
     * スレッドプールで並列実行する
     * @param params params
     * @return AsyncTask
     */
    public final AsyncTask executeParallel(final Object... params) {
        // THREAD_POOL_EXECUTOR lets tasks run concurrently, whereas execute runs them one at a
        // time.
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
