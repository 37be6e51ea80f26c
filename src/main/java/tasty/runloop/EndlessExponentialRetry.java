package tasty.runloop;

import java.util.concurrent.TimeUnit;

/**
 * <h3>Endless Exponential With Randomization and no max elapsed time</h3>
 *
 * Copy of {@link ExponentialRetry} except the intervals can be parametrized and it is endless
 * (no max elapsed time), to keep doing something (like poll) with exponential backoff
 *
 * @see ExponentialRetry
 */

public class EndlessExponentialRetry extends BaseLoopRunnable {

    public static final long DEFAULT_INITIAL_INTERVAL = TimeUnit.SECONDS.toMillis(1);
    public static final long DEFAULT_MAX_INTERVAL = TimeUnit.MINUTES.toMillis(1);

    private final long initialInterval;
    private final long maxIntervalAdjusted;
    private LoopCancellable scheduled;

    private long currentInterval;
    /**
     * -1 until the first schedule() and again after cancel().
     */
    private long randomizedInterval = -1;

    private final Runnable later = new Runnable() {
        @Override
        public void run() {
            // Cancel() clears scheduled, so a queued run that still fires stops here.
            if (null == scheduled) {
                // cancelled
                return;
            }
            // Scheduled is cleared only after the delegate returns, so schedule() called from
            // inside the delegate is ignored.
            delegate.run();
            scheduled = null;
        }
    };

    /**
     * <p>
     * Exponential retry with defaults
     * </p><p>
     * Creates an instance with default values and a maxIntervalAdjusted of 40 seconds,
     * this is calculated with a max of a minute divided by {@link ExponentialRetry#MULTIPLIER},
     * this is needed to keep making attempts at the base of the minute and not go liner after that
     * </p>
     *
     * <ul>
     * <li>initialInterval: 1 Seconds</li>
     * <li>maxInterval: 1 Minute</li>
     * </ul>
     *
     * @param delegate
     *   Runnable, the actual task
     */
    public EndlessExponentialRetry(final RunLoop runLoop, final Runnable delegate) {
        this(DEFAULT_INITIAL_INTERVAL, DEFAULT_MAX_INTERVAL, runLoop, delegate);
    }

    /**
     * Exponential retry with parametrized initialInterval and maxInterval
     *
     * @param initialInterval
     *   The {@link ExponentialRetry#INITIAL_INTERVAL}
     * @param maxInterval
     *   The {@link ExponentialRetry#MAX_INTERVAL}
     * @param delegate
     *   Runnable, the actual task
     */
    public EndlessExponentialRetry(
            final long initialInterval,
            final long maxInterval,
            final RunLoop runLoop,
            final Runnable delegate) {

        super(runLoop, delegate);
        this.initialInterval = initialInterval;
        // The cap is tested before multiplying, so it is divided by the multiplier first. With
        // defaults 60000 / 1.5 = 40000: bases reach 38436, then 57654, then stay at 40000.
        maxIntervalAdjusted = (long) (maxInterval / ExponentialRetry.MULTIPLIER);

        currentInterval = initialInterval;
    }

    @Override
    public void schedule() {
        // A repeated call while pending neither reschedules nor advances the backoff.
        if (null != scheduled) {
            // already scheduled
            return;
        }

        // get delay with randomization
        randomizedInterval = ExponentialRetry.calcNextRandomInterval(currentInterval);

        // schedule
        scheduled = getRunLoop().later(later, randomizedInterval);

        // calc next round
        currentInterval = ExponentialRetry.calcNextBaseInterval(currentInterval, maxIntervalAdjusted);
    }

    /**
     * Resets the backoff, so the next schedule() starts again from initialInterval.
     */
    @Override
    public void cancel() {
        // reset
        currentInterval = initialInterval;
        randomizedInterval = -1;

        // cancel
        if (null != scheduled) {
            scheduled.cancel();
            scheduled = null;
        }
    }

    /**
     * You can get the current interval from the current attempt + "attempt"
     */
    public long getCurrentInterval() {
        // Already advanced by schedule(), so this is the base for the following attempt.
        return currentInterval;
    }

    public long getRandomizedInterval() {
        return randomizedInterval;
    }

    public long getMaxIntervalAdjusted() {
        return maxIntervalAdjusted;
    }
}
