/*
 * Wraps a sign-in result code: only 0 counts as success, and any other code is a failure whose
 * message the sign-in screen takes from TokenUtils.
 */
package com.taltero.mobile.core.cloud;

/**
 * The outcome of a cloud sign-in: the token client's result code (0 success, 11 and 12 an unknown
 * account, other codes a connection or server error).
 */
public final class SignInResult {
    public final int resultCode;

    public SignInResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public boolean isSuccess() {
        return resultCode == 0;
    }
}
