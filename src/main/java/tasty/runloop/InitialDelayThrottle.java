package tasty.runloop;

/**
 * <p>Delays the first execution by the given wait and then throttles up to the given delay between ticks</p>
 */
public class InitialDelayThrottle extends BaseLoopRunnable {

    private final long wait;
    private LoopCancellable scheduled;
    /**
     * With 0 the first remaining is hugely negative, so the first run waits the full wait.
     */
    private long previous = 0;
    private final Runnable later = new Runnable() {
        @Override
        public void run() {
            if (null == scheduled) {
                // cancelled
                return;
            }
            delegate.run();
            // Measured after the delegate, so its run time is not counted.
            previous = System.currentTimeMillis();
            scheduled = null;
        }
    };

    public InitialDelayThrottle(RunLoop runLoop, long wait, Runnable runnable) {
        super(runLoop, runnable);
        this.wait = wait;
    }

    @Override
    public void schedule() {
        if (null != scheduled) {
            // already scheduled
            return;
        }

        final RunLoop runLoop = getRunLoop();
        final long now = System.currentTimeMillis();
        final long remaining = wait - (now - previous);

        // Remaining exceeds wait only when now is before previous, i.e. the clock moved back.
        if (remaining > wait) {
            // make sure the delay isn't greater than the initial waiting time
            scheduled = runLoop.next(later);
        } else {
            // zero or negative, use full
            final long nextTime = remaining <= 0 ? wait : remaining;
            // Example: wait 500, last run 200 ago, waits 300. Overdue ticks wait the full 500
            // rather than running at once.
            scheduled = runLoop.later(later, nextTime);
        }
    }

    @Override
    public synchronized void cancel() {
        if (null == scheduled) {
            return;
        }
        scheduled.cancel();
        scheduled = null;
    }
}
