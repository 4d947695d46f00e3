package com.taltero.mobile.core.common;

import android.os.AsyncTask;

/**
 * 並列実行対応のAsyncTask
 */
public abstract class ParallelTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * スレッドプールで並列実行する
     * @param params params
     * @return AsyncTask
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeParallel(final Params... params) {
        // THREAD_POOL_EXECUTOR lets tasks run concurrently, whereas execute runs them one at a
        // time.
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Runs the task in parallel without parameters.
     */
    public final AsyncTask<Params, Progress, Result> start() {
        return executeParallel();
    }
}
