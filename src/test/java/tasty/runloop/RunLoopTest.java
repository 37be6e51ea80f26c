/*
 * Checks each loop job against real timers on one shared single-thread executor, the same loop the
 * example uses. Calls reach the jobs only through onLoop, which runs them in one turn and blocks
 * until that turn ends, so an assertion inside the turn sees state before any deferred run.
 * Delegates record timestamps that the test thread polls with await, and times are checked only as
 * bounds.
 */
package tasty.runloop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.LongSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Real delays on the example's run loop: counts and order are asserted, times only as bounds.
 */
class RunLoopTest {

  /** Allowed gap between the scheduler's clock and System.currentTimeMillis(). */
  private static final long SLACK = 10;

  /**
   * Shared by every test; with one thread, schedule calls and delegate runs never overlap.
   */
  private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();
  private static final RunLoop LOOP = new Example.ExecutorRunLoop(EXECUTOR);

  @AfterAll
  static void stop() {
    EXECUTOR.shutdownNow();
  }

  /** Runs the calls in one turn of the loop, as its caller would, and waits for them. */
  private static void onLoop(Runnable calls) throws Exception {
    // The test waits on the FutureTask, and get() rethrows a failed assertion from inside the turn
    // wrapped in an ExecutionException.
    final FutureTask<Void> turn = new FutureTask<>(calls, null);
    LOOP.execute(turn);
    turn.get();
  }

  private static Runnable record(List<Long> runs) {
    // The delegate appends on the loop thread while the test thread reads, which is why every list
    // passed in is copy-on-write.
    return () -> runs.add(System.currentTimeMillis());
  }

  private static void await(List<?> runs, int count) throws InterruptedException {
    final long deadline = System.currentTimeMillis() + 5000;
    // Polls every 10 ms for up to 5 s; the final check is exact, so extra runs fail it as well as
    // missing ones.
    while (runs.size() < count && System.currentTimeMillis() < deadline) {
      Thread.sleep(10);
    }
    assertEquals(count, runs.size());
  }

  // One test a job

  @Test
  void debounceRunsOnceDelayAfterTheLastCall() throws Exception {
    final List<Long> made = new CopyOnWriteArrayList<>();
    final List<Long> fromLoop = new CopyOnWriteArrayList<>();
    final Debounce debounce = new Debounce(LOOP, 100, record(made));
    final Debounce debounceFromLoop = LOOP.debounce(100, record(fromLoop));
    long last = 0;
    for (int i = 0; i < 4; i++) {
      // Taken before the turn, so a run at least 100 ms after schedule() is also at least 100 ms
      // after last.
      last = System.currentTimeMillis();
      onLoop(() -> {
        debounce.schedule();
        debounceFromLoop.schedule();
      });
      // 40 ms is below the 100 ms delay, so each call lands while the previous one is pending.
      Thread.sleep(40);
    }
    Thread.sleep(400);
    for (List<Long> runs : Arrays.asList(made, fromLoop)) {
      assertEquals(1, runs.size());
      assertTrue(runs.get(0) - last >= 100);
    }
  }

  @Test
  void throttleRunsFirstCallNextTurnThenOneTrailingRun() throws Exception {
    final List<Long> runs = new CopyOnWriteArrayList<>();
    final Throttle throttle = LOOP.throttle(300, record(runs));
    final long first = System.currentTimeMillis();
    onLoop(() -> {
      throttle.schedule();
      // Inside the scheduling turn nothing has run yet: even the first call waits for a later
      // turn.
      assertTrue(runs.isEmpty());
    });
    for (int i = 0; i < 3; i++) {
      // The calls at about 30, 60 and 90 ms fall inside the 300 ms window and should collapse into
      // a single trailing run.
      Thread.sleep(30);
      onLoop(throttle::schedule);
    }
    await(runs, 2);
    Thread.sleep(400);
    assertEquals(2, runs.size());
    assertTrue(runs.get(0) - first < 300);
    assertTrue(runs.get(1) - first >= 300 - SLACK);
  }

  @Test
  void initialDelayThrottleWaitsFullThenWhatIsLeft() throws Exception {
    final List<Long> runs = new CopyOnWriteArrayList<>();
    final InitialDelayThrottle throttle = new InitialDelayThrottle(LOOP, 300, record(runs));
    final long first = System.currentTimeMillis();
    onLoop(throttle::schedule);
    await(runs, 1);
    assertTrue(runs.get(0) - first >= 300 - SLACK);

    // Scheduled 150 ms after the first run, the second run should wait only the remaining ~150 ms
    // of the window, hence under 300 ms from second.
    Thread.sleep(150);
    final long second = System.currentTimeMillis();
    onLoop(throttle::schedule);
    await(runs, 2);
    assertTrue(runs.get(1) - runs.get(0) >= 300 - SLACK);
    assertTrue(runs.get(1) - second < 300);
  }

  @Test
  void intervalRunsUntilCancelled() throws Exception {
    final List<Long> runs = new CopyOnWriteArrayList<>();
    final Interval interval = new Interval(LOOP, 100, record(runs));
    final long start = System.currentTimeMillis();
    onLoop(interval::schedule);
    assertTrue(interval.isRunning());
    await(runs, 2);
    // Cancelled from inside a turn, like any caller; the count taken afterwards must stay fixed
    // for 300 ms.
    onLoop(interval::cancel);
    assertFalse(interval.isRunning());
    final int ticks = runs.size();
    assertTrue(runs.get(0) - start >= 100 - SLACK);
    Thread.sleep(300);
    assertEquals(ticks, runs.size());

    // The one-element array lets the lambda reach the Interval before it is assigned; the delegate
    // cancels its own interval on the first tick.
    final Interval[] self = new Interval[1];
    self[0] = new Interval(LOOP, 50, () -> {
      runs.add(System.currentTimeMillis());
      self[0].cancel();
    });
    onLoop(self[0]::schedule);
    Thread.sleep(300);
    // Exactly one more run: cancelling from inside the delegate stops further ticks.
    assertEquals(ticks + 1, runs.size());
    assertFalse(self[0].isRunning());
  }

  @Test
  void scheduleOnceRunsOnceInTheNextTurn() throws Exception {
    final List<Long> runs = new CopyOnWriteArrayList<>();
    final ScheduleOnce once = LOOP.scheduleOnce(record(runs));
    onLoop(() -> {
      once.schedule();
      once.schedule();
      once.schedule();
      assertTrue(runs.isEmpty());
    });
    Thread.sleep(200);
    assertEquals(1, runs.size());
  }

  /** Each schedule() runs once within ±50% of the base, and the base grows to the next expected. */
  private static void assertBackoff(BaseLoopRunnable retry, List<Long> runs, LongSupplier randomized,
      LongSupplier current, long base, long... expected) throws Exception {
    for (int i = 0; i < expected.length; i++) {
      final long start = System.currentTimeMillis();
      onLoop(retry::schedule);
      final long delay = randomized.getAsLong();
      // Integer division sets the bounds, e.g. 112 to 337 for base 225, while the current interval
      // has already moved to the next base.
      assertTrue(delay >= base / 2 && delay <= base * 3 / 2, delay + " around " + base);
      assertEquals(expected[i], current.getAsLong());
      await(runs, i + 1);
      assertTrue(runs.get(i) - start >= delay - SLACK);
      base = expected[i];
    }
  }

  @Test
  void exponentialRetryGrowsTheBase() throws Exception {
    final List<Long> runs = new CopyOnWriteArrayList<>();
    final ExponentialRetry retry = new ExponentialRetry(LOOP, record(runs));
    // Starting at 1000: first delay 500 to 1500 and base 1500, then 750 to 2250 and base 2250.
    assertBackoff(retry, runs, retry::getRandomizedInterval, retry::getCurrentInterval, 1000, 1500, 2250);
  }

  @Test
  void endlessExponentialRetryGrowsTheBaseUpToItsCap() throws Exception {
    final List<Long> runs = new CopyOnWriteArrayList<>();
    final EndlessExponentialRetry retry = new EndlessExponentialRetry(100, 600, LOOP, record(runs));
    assertEquals(400, retry.getMaxIntervalAdjusted());
    assertBackoff(retry, runs, retry::getRandomizedInterval, retry::getCurrentInterval,
        100, 150, 225, 337, 505, 400, 400);
  }

  @Test
  void backoffCalculators() {
    assertEquals(1500, ExponentialRetry.calcNextBaseInterval(1000, ExponentialRetry.MAX_INTERVAL_ADJUSTED));
    assertEquals(2250, ExponentialRetry.calcNextBaseInterval(1500, ExponentialRetry.MAX_INTERVAL_ADJUSTED));
    final Set<Long> seen = new HashSet<>();
    for (int i = 0; i < 200; i++) {
      final long interval = ExponentialRetry.calcNextRandomInterval(1000);
      assertTrue(interval >= 500 && interval <= 1500, String.valueOf(interval));
      seen.add(interval);
    }
    assertTrue(seen.size() > 1);
  }

  @Test
  void javaScriptHelpersRunTheCallbackOnce() throws Exception {
    final List<Long> runs = new CopyOnWriteArrayList<>();
    final RunLoop.Callback callback = () -> runs.add(System.currentTimeMillis());
    // One run comes from this 50 ms later() and one from the two debounce calls, so exactly two in
    // total.
    LOOP.later(50, callback);
    final Debounce debounce = LOOP.debounce(50, callback);
    onLoop(() -> {
      debounce.schedule();
      debounce.schedule();
    });
    await(runs, 2);
    Thread.sleep(200);
    assertEquals(2, runs.size());
  }

  // The rules the jobs rest on

  @Test
  void cancelDropsThePendingRunAndTwiceIsHarmless() throws Exception {
    final List<String> ran = new CopyOnWriteArrayList<>();
    final Debounce debounce = new Debounce(LOOP, 100, () -> ran.add("debounce"));
    final Throttle throttle = new Throttle(LOOP, 100, () -> ran.add("throttle"));
    final InitialDelayThrottle initial = new InitialDelayThrottle(LOOP, 100, () -> ran.add("initial"));
    final ScheduleOnce once = new ScheduleOnce(LOOP, () -> ran.add("once"));
    onLoop(() -> {
      debounce.schedule();
      throttle.schedule();
      // A second call inside the window the first one opened, so cancel must cover the trailing
      // run as well as the first.
      throttle.schedule();
      initial.schedule();
      once.schedule();
      for (BaseLoopRunnable job : Arrays.asList(debounce, throttle, initial, once)) {
        // Cancelling in the same turn as scheduling means no run can have started; the second
        // cancel must not throw.
        job.cancel();
        job.cancel();
      }
    });
    Thread.sleep(300);
    assertTrue(ran.isEmpty(), ran.toString());
  }

  @Test
  void retryKeepsItsBackoffWhilePendingAndCancelResetsIt() throws Exception {
    final List<Long> runs = new CopyOnWriteArrayList<>();
    final ExponentialRetry retry = new ExponentialRetry(LOOP, record(runs));
    final EndlessExponentialRetry endless = new EndlessExponentialRetry(100, 600, LOOP, record(runs));
    final Runnable scheduleBoth = () -> {
      retry.schedule();
      endless.schedule();
    };
    onLoop(scheduleBoth);
    final long delay = retry.getRandomizedInterval();
    final long endlessDelay = endless.getRandomizedInterval();
    // Scheduling again while the first run is pending must keep both the drawn delay and the grown
    // base.
    onLoop(scheduleBoth);
    assertEquals(delay, retry.getRandomizedInterval());
    assertEquals(1500, retry.getCurrentInterval());
    assertEquals(endlessDelay, endless.getRandomizedInterval());
    assertEquals(150, endless.getCurrentInterval());

    onLoop(() -> {
      retry.cancel();
      endless.cancel();
    });
    // Cancel puts the base back to its starting value and marks that no delay is drawn with -1.
    assertEquals(ExponentialRetry.INITIAL_INTERVAL, retry.getCurrentInterval());
    assertEquals(-1, retry.getRandomizedInterval());
    assertEquals(100, endless.getCurrentInterval());
    assertEquals(-1, endless.getRandomizedInterval());
    Thread.sleep(300);
    assertTrue(runs.isEmpty());
  }

  @Test
  void baseIntervalCapAndZero() {
    // 38436 * 1.5 = 57654 exactly, so no truncation; a base already above the cap then returns the
    // cap.
    assertEquals(57654, ExponentialRetry.calcNextBaseInterval(38436, 40000));
    assertEquals(40000, ExponentialRetry.calcNextBaseInterval(57654, 40000));
    assertEquals(40000, ExponentialRetry.calcNextBaseInterval(40000, 40000));
    assertEquals(0, ExponentialRetry.calcNextBaseInterval(0, 40000));
    assertEquals(0, ExponentialRetry.calcNextRandomInterval(0));
  }
}
