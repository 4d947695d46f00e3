/*
 * Holds a fixed availability flag and path, plus a mode and progress that change while the
 * transfer runs. The changing fields are volatile, so a thread polling progress sees what the
 * transfer thread last set. total stays -1 until setProgress first supplies it.
 */
package common;

/**
 * One transfer on an open sync connection: how far it got and, in mode 2 (a compressed node), the
 * file that holds the node exactly as the server keeps it.
 */
public class ApiRequest {
    public static final int MODE_PLAIN = 1;
    public static final int MODE_COMPRESSED = 2;

    private final boolean available;
    private final String path;
    private volatile int mode = MODE_PLAIN;
    private volatile long current;
    private volatile long total = -1;

    public ApiRequest(boolean available, String path) {
        this.available = available;
        this.path = path;
    }

    public boolean isAvailable() {
        return available;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getPath() {
        return path;
    }

    public long getCurrent() {
        return current;
    }

    public long getTotal() {
        return total;
    }

    public void setProgress(long current, long total) {
        this.current = current;
        this.total = total;
    }
}
