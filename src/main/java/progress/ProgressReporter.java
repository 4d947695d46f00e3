/*
 * Keeps the start time from begin so that finish can log the elapsed milliseconds. report logs one
 * line for each step.
 */
package progress;

import com.taltero.mobile.core.common.Logger;

/**
 * Logs the course of one sync plan: its start, its end and each failed step.
 */
public class ProgressReporter {
    private long startTime;

    public void begin() {
        startTime = System.currentTimeMillis();
    }

    public void finish() {
        // Without an earlier begin, startTime is 0 and the logged figure is the whole epoch time.
        Logger.logVerbose("ProgressReporter", "finished after " + (System.currentTimeMillis() - startTime) + " ms");
    }

    public void report(String label, String status, int code) {
        Logger.logInfo("ProgressReporter", label + ": " + status + " (" + code + ")");
    }
}
