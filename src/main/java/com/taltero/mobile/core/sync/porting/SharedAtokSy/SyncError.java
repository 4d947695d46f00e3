/*
 * An immutable result whose meaning depends on its kind: success is code 1 for server results and
 * code 0 for task results, and a cancelled result is never a success. Each factory fixes the kind
 * and the two flags, quiet and cancelled. getMessageData turns a result that is not empty into
 * Parcelable message, link and details text using the SyncErrors tables.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.os.Parcel;
import android.os.Parcelable;

import com.taltero.mobile.core.BaseAtok;

/**
 * Outcome of a sync call or step. Kind 1 holds a server status (1 = OK, the other codes are those
 * of the SyncErrors table); kind 2 holds a task code (0 = OK).
 */
public final class SyncError {
    static final int KIND_SERVER = 1;
    static final int KIND_TASK = 2;

    /**
     * Task kind with code 0, so isSuccess is true; steps that succeed without running a task
     * return this shared instance.
     */
    public static final SyncError SUCCESS = new SyncError(KIND_TASK, 0, false, false);

    private final int kind;
    private final int code;
    private final boolean quiet;
    private final boolean cancelled;

    private SyncError(int kind, int code, boolean quiet, boolean cancelled) {
        this.kind = kind;
        this.code = code;
        this.quiet = quiet;
        this.cancelled = cancelled;
    }

    /** A server status code. */
    public static SyncError of(int code) {
        return new SyncError(KIND_SERVER, code, false, false);
    }

    public static SyncError create(int code) {
        return new SyncError(KIND_TASK, code, false, false);
    }

    /**
     * failure, ofCode, ofError and createRetryable all delegate to create, so they build identical
     * plain task results; createRetryable sets no retry flag.
     */
    public static SyncError failure(int code) {
        return create(code);
    }

    public static SyncError ofCode(int code) {
        return create(code);
    }

    public static SyncError ofError(int code) {
        return create(code);
    }

    public static SyncError createRetryable(int code) {
        return create(code);
    }

    /** A task code that carries no message for the user. */
    public static SyncError createQuiet(int code) {
        return new SyncError(KIND_TASK, code, true, false);
    }

    /** The wait for a task ran out and the task was cancelled: a server timeout (8). */
    public static SyncError createTimeout(int code) {
        // Server kind with the cancelled flag set. isSuccess is false whatever the code, isError
        // is false and isFailure is true.
        return new SyncError(KIND_SERVER, code, false, true);
    }

    public boolean isSuccess() {
        // For example, of(1) and create(0) succeed, of(0) and create(1) fail, and a cancelled
        // result fails whatever its code.
        return !cancelled && code == (kind == KIND_SERVER ? 1 : 0);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isError() {
        // A cancelled result is a failure but not an error, so callers can tell a timeout from
        // other failures.
        return !isSuccess() && !cancelled;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    /** True when there is nothing to tell the user. */
    public boolean isEmpty() {
        // A quiet result counts as empty even when it failed, as with createQuiet(2) from an
        // up-to-date download, so getMessageData returns blank texts for it.
        return quiet || isSuccess();
    }

    public boolean matches(int kind, int code) {
        // Kind and code must both match; the quiet and cancelled flags are not compared.
        return this.kind == kind && this.code == code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Variant 0 (manual sync) gives the message of every server error; variant 3 (automatic sync)
     * only those the user has to act on. Task errors show the client error text when manual.
     */
    public MessageData getMessageData(int variant) {
        String message = "";
        String url = "";
        String details = "";
        if (!isEmpty()) {
            // All task results map to entry 7 of the SyncErrors table, and their own code appears
            // only in the details. For example, create(3) shows message 7 with details "error
            // 2-3".
            int shown = kind == KIND_SERVER ? code : 7;
            // Any variant other than 3 uses the full message lookup.
            message = variant == 3 ? SyncErrors.getFlaggedMessage(shown) : SyncErrors.getMessage(shown);
            details = "error " + kind + "-" + code;
            // A store link built from this app's package name is added only for server codes that
            // SyncErrors classifies as data-format errors.
            if (kind == KIND_SERVER && SyncErrors.isDataFormatError(code)) {
                url = "market://details?id=" + BaseAtok.getContext().getPackageName();
            }
        }
        // An empty result still yields a MessageData whose three strings are all empty.
        return new MessageData(message, url, details);
    }

    @Override
    public String toString() {
        return "SyncError(" + kind + ", " + code + ")";
    }

    public static final class MessageData implements Parcelable {
        public final String message;
        public final String url;
        public final String details;

        MessageData(String message, String url, String details) {
            this.message = message;
            this.url = url;
            this.details = details;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in createFromParcel: message, then url,
            // then details.
            dest.writeString(message);
            dest.writeString(url);
            dest.writeString(details);
        }

        public static final Creator<MessageData> CREATOR = new Creator<MessageData>() {
            @Override
            public MessageData createFromParcel(Parcel in) {
                return new MessageData(in.readString(), in.readString(), in.readString());
            }

            @Override
            public MessageData[] newArray(int size) {
                return new MessageData[size];
            }
        };
    }
}
