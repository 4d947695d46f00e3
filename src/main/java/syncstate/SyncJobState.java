/*
 * Three ways of timing the next automatic sync, each tied to the int kept in the preference.
 * fromValue maps a stored int back and falls back to NORMAL for any unknown value.
 */
package syncstate;

/**
 * How the next automatic sync is timed; stored in the "sync_job_state" preference by its value.
 */
public enum SyncJobState {
    NORMAL(0),
    USE_INTERVAL_SINCE_LAST_SUCCESS(1),
    SYNC_ON_INPUT_VIEW(2);

    private final int value;

    SyncJobState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static SyncJobState fromValue(int value) {
        for (SyncJobState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return NORMAL;
    }
}
