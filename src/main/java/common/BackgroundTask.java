/*
 * isReady calls canRun with getPriority, and the default canRun calls execute, the only place a
 * thread is made; subclasses may override either hook. execute is synchronized and checks for
 * state 0, so concurrent starts yield a single thread. cancel only marks a running task:
 * computeStatus still runs to its end, and the state then becomes 4 instead of 2, with the result
 * code kept.
 */
package common;

/**
 * A piece of work run on its own thread and polled by its caller: isReady() starts it,
 * getState() tells when it has ended and getResultCode() gives what computeStatus() returned.
 * States: 0 new, 1 running, 2 done, 3 cancelling, 4 cancelled, 5 failed.
 */
public abstract class BackgroundTask {
    private volatile int state;
    private volatile int resultCode;

    /** The work; its return value becomes the result code. */
    public abstract int computeStatus();

    public int getPriority() {
        return Thread.NORM_PRIORITY;
    }

    public boolean canRun(int priority) {
        return execute(priority);
    }

    public int getPercent() {
        // Cancelled and failed tasks report 0, like unfinished ones.
        return state == 2 ? 100 : 0;
    }

    /** Starts the work once; false when it was started before. */
    public final boolean isReady() {
        return state == 0 && canRun(getPriority());
    }

    protected final synchronized boolean execute(int priority) {
        if (state != 0) {
            return false;
        }
        state = 1;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    resultCode = computeStatus();
                    state = state == 3 ? 4 : 2;
                } catch (RuntimeException e) {
                    resultCode = -1;
                    state = 5;
                }
            }
        }, getClass().getSimpleName());
        // Clamps to the thread priority range, so 20 becomes 10 and 0 becomes 1.
        thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
        thread.start();
        return true;
    }

    public int getState() {
        return state;
    }

    public void yieldTask() {
        Thread.yield();
    }

    public void cancel() {
        if (state == 1) {
            state = 3;
        }
    }

    public int getResultCode() {
        return resultCode;
    }
}
