package tasty.runloop;

import java.util.concurrent.TimeUnit;

/**
 * <h3>Exponential With Randomization and max elapsed time</h3>
 *
 * Backoff time increases exponentially, multiplying the current interval by {@link #MULTIPLIER} for
 * each retry, but the current interval is has a randomization factor of {@link #RANDOMIZATION_FACTOR}.
 *
 * <p>
 * Example: The default initial interval is 1000 milliseconds, the default randomization factor is
 * 0.5, and the default multiplier is 1.5, which means that the back off interval increases from 1
 * second to 1.5 seconds to 2.25 seconds and so on.
 * </p><p>
 * Also a randomized interval is added between current - delta and current + delta, where
 * delta = current * {@link #RANDOMIZATION_FACTOR}
 * </p><p>
 * From the default of 1.5 seconds, the randomization range is between 0.75 and 2.25 seconds. In
 * other words, the actual back off interval is between: [current interval - (current interval *
 * randomization factor), current interval + (current interval * randomization factor)]
 * </p>
 */
public class ExponentialRetry extends BaseLoopRunnable {

    /**
     * <p>The initial retry interval in milliseconds.</p>
     * The default value of is 1000 milliseconds
     */
    public static final long INITIAL_INTERVAL = 1000;
    /**
     * <p>The randomization factor to use for creating a range around the retry interval.</p>
     * The default value is 0.5
     */
    public static final double RANDOMIZATION_FACTOR = 0.5;
    /**
     * <p>The amount to multiply the base interval for each iteration.</p>
     * The default value is 1.5
     */
    public static final double MULTIPLIER = 1.5;
    /**
     * <p>The maximum interval for each iteration. If the base interval increases above the maximum
     * interval it is capped. This is not affected by the randomization factor.</p>
     * The default value of one minute
     */
    public static final long MAX_INTERVAL = TimeUnit.MINUTES.toMillis(1);
    /**
     * The cap is tested before multiplying, so one step may reach up to 1.5 times it. 60000 / 1.5
     * = 40000 keeps those steps below a minute.
     */
    public static final long MAX_INTERVAL_ADJUSTED = (long) (MAX_INTERVAL / MULTIPLIER);
    /**
     * <p>The maximum amount of time to retry an operation. Once the elapsed time is greater than this
     * amount, the next retry is aborted.</p>
     * Default is 15 minutes
     */
    public static final long MAX_ELAPSED_TIME = TimeUnit.MINUTES.toMillis(15);

    /**
     * @see #calcNextRandomInterval(long)
     * @param baseInterval
     *   Usually current interval
     * @param maxInterval
     *   The max interval
     * @return
     *   The next base interval (bigger/exponential until max interval)
     */
    public static long calcNextBaseInterval(final long baseInterval, final long maxInterval) {
        // Result can exceed maxInterval once. Example with cap 40000: 38436 becomes 57654, and the
        // next call returns 40000.
        return baseInterval >= maxInterval
                ? maxInterval
                : (long) (baseInterval * ExponentialRetry.MULTIPLIER);
    }

    /**
     * @see #calcNextBaseInterval(long, long)
     * @param baseInterval
     *   Usually current interval
     * @return
     *   The randomized interval for the given base interval ("attempt")
     */
    public static long calcNextRandomInterval(final long baseInterval) {
        // Example: base 1000 gives delta 500 and range 500 to 1500; Math.random() is below 1, so
        // min + r * 1001 truncates to 500..1500. A base of 0 always yields 0.
        final double delta = ExponentialRetry.RANDOMIZATION_FACTOR * baseInterval;
        final double min = baseInterval - delta;
        final double max = baseInterval + delta;
        // Get a random value from the range [minInterval, maxInterval].
        // The formula used below has a +1 because if the minInterval is 1 and the maxInterval is 3 then
        // we want a 33% chance for selecting either 1, 2 or 3.
        return (long) (min + (Math.random() * (max - min + 1)));
    }

    private LoopCancellable scheduled;

    private long currentInterval = INITIAL_INTERVAL;
    private long randomizedInterval = -1;
    /**
     * -1 marks that no attempt has started the elapsed clock.
     */
    private long startTime = -1;
    private boolean maxElapsedTimeReached = false;

    private final Runnable later = new Runnable() {
        @Override
        public void run() {
            if (null == scheduled) {
                // cancelled
                return;
            }
            // Scheduled is cleared only after the delegate returns, so schedule() from inside the
            // delegate is ignored.
            delegate.run();
            scheduled = null;
        }
    };

    /**
     * <p>
     * Exponential retry with defaults
     * </p>
     *
     * <ul>
     * <li>initialInterval: {@link ExponentialRetry#INITIAL_INTERVAL}</li>
     * <li>maxInterval: {@link ExponentialRetry#MAX_INTERVAL}</li>
     * <li>maxElapsedTime: {@link ExponentialRetry#MAX_ELAPSED_TIME}</li>
     * </ul>
     *
     * @param delegate
     *   Runnable, the actual task
     */
    public ExponentialRetry(final RunLoop runLoop, final Runnable delegate) {
        super(runLoop, delegate);
    }

    @Override
    public void schedule() {
        // A repeated call while pending neither reschedules nor advances the backoff.
        if (null != scheduled) {
            // already scheduled
            return;
        }

        // check if the elapsed time is bigger than max
        if (startTime < 0) {
            // Elapsed time counts from the first schedule() after construction or cancel(), not
            // from the last run of the delegate.
            startTime = System.currentTimeMillis();
        } else {
            final long elapsedTime = System.currentTimeMillis() - startTime;
            // Once past 15 minutes, nothing is scheduled and the flag stays set; only cancel()
            // clears both.
            if (elapsedTime > MAX_ELAPSED_TIME) {
                maxElapsedTimeReached = true;
                return;
            }
        }

        // get delay with randomization
        randomizedInterval = calcNextRandomInterval(currentInterval);

        // schedule
        scheduled = getRunLoop().later(later, randomizedInterval);

        // calc next round
        currentInterval = calcNextBaseInterval(currentInterval, MAX_INTERVAL_ADJUSTED);
    }

    @Override
    public void cancel() {
        // reset
        currentInterval = INITIAL_INTERVAL;
        // Restarts the elapsed clock, allowing retries again after the limit was reached.
        startTime = -1;
        maxElapsedTimeReached = false;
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
        return currentInterval;
    }

    public long getRandomizedInterval() {
        return randomizedInterval;
    }

    public boolean isMaxElapsedTimeReached() {
        return maxElapsedTimeReached;
    }
}
