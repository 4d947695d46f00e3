/*
 * Wraps a sync result code, where 0 means success; AtokCloudDicService also sets codes itself when
 * it stops before sending.
 */
package com.taltero.mobile.core.clouddic.sync;

/**
 * The outcome of a cloud dictionary sync: the token client's result code, 0 on success.
 */
public final class DicSyncResult {
    public final int resultCode;

    public DicSyncResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public boolean isSuccess() {
        return resultCode == 0;
    }
}
