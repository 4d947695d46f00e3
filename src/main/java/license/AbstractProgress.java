/*
 * Base for background tasks that report progress on a request opened from the session at
 * construction. canRun delegates to execute only when that request exists and reports itself
 * available. getPercent turns the subclass's current and total counts into a whole percentage.
 */
package license;

import common.ApiRequest;
import common.BackgroundTask;

/**
 * Status of some progress, with some message or value.
 */
public abstract class AbstractProgress extends BackgroundTask {
    protected final String name;
    protected final SyncConnection session;
    protected ApiRequest handle;

    /** Progress meta */
    protected long fallbackTotal;
    protected long fallbackDone;

    AbstractProgress(SyncConnection session, String srcPath, long total, long done) {
        this.session = session;
        this.name = srcPath;
        this.fallbackTotal = total;
        this.fallbackDone = done;
        this.handle = session.openRequest();
    }

    /**
     * Clamps to 0..100: any negative input gives 0, and a zero total or a finished count gives
     * 100. Otherwise it truncates, e.g. 50 of 200 gives 25.
     */
    private static int percent(long current, long total) {
        if (total < 0 || current < 0) return 0;
        if (total == 0 || current >= total) return 100;
        return (int) (100.0 * current / total);
    }

    @Override
    public final boolean canRun(int index) {
        if (this.handle == null) return false;
        if (this.handle.isAvailable()) {
            return execute(index);
        }
        return false;
    }

    @Override
    public final int getPercent() {
        return percent(getCurrent(), getTotal());
    }

    /** Get current progress count of this object */
    public abstract long getCurrent();

    public final String getName() {
        return name;
    }

    /** Get total count of this progress */
    public abstract long getTotal();
}
