/*
 * Runs the loop jobs on a real scheduler. ExecutorRunLoop maps every loop call onto one
 * single-thread ScheduledExecutorService. main then drives a debounce, a throttle and an interval,
 * printing elapsed milliseconds. Each job call goes through loop.execute so it runs on the loop
 * thread, and main only sleeps between submissions to space the simulated input.
 */
package tasty.runloop;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Example: the caller's {@link RunLoop} on a single-thread executor, and a few jobs run on it.
 */
public class Example {

  /**
   * The caller's part: a run loop on one scheduler thread.
   */
  public static class ExecutorRunLoop implements RunLoop {

    private final ScheduledExecutorService executor;

    public ExecutorRunLoop(ScheduledExecutorService executor) {
      this.executor = executor;
    }

    @Override
    public LoopCancellable later(Runnable runnable, long delay) {
      final ScheduledFuture<?> future = executor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
      // The delay is taken as milliseconds; cancel(false) drops a pending run but does not
      // interrupt one already running.
      return () -> future.cancel(false);
    }

    @Override
    public LoopCancellable later(long wait, Runnable runnable) {
      return later(runnable, wait);
    }

    @Override
    public LoopCancellable next(Runnable runnable) {
      // A zero delay queues the run behind the current task on the single thread, so it happens in
      // a later turn, never inside the caller's.
      return later(runnable, 0);
    }

    @Override
    public void execute(Runnable command) {
      executor.execute(command);
    }
  }

  /**
   * Set when the class initializes, so printed times count from then.
   */
  private static final long START = System.currentTimeMillis();

  private static void print(String what) {
    System.out.println((System.currentTimeMillis() - START) + " ms: " + what);
  }

  public static void main(String[] args) throws InterruptedException {
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    final RunLoop loop = new ExecutorRunLoop(executor);

    // five keystrokes 50 ms apart, one search 200 ms after the last
    final Debounce search = loop.debounce(200, () -> print("debounced search"));
    for (int i = 1; i <= 5; i++) {
      final int key = i;
      loop.execute(() -> {
        print("keystroke " + key);
        search.schedule();
      });
      Thread.sleep(50);
    }
    Thread.sleep(400);

    // five scroll events 50 ms apart: one run at once, one trailing run 300 ms later
    final Throttle scroll = loop.throttle(300, () -> print("throttled scroll"));
    for (int i = 0; i < 5; i++) {
      loop.execute(scroll::schedule);
      Thread.sleep(50);
    }
    Thread.sleep(500);

    // a tick every 100 ms, cancelled after 350 ms
    final Interval ticks = new Interval(loop, 100, () -> print("interval tick"));
    // schedule() goes through execute so the interval starts on the loop thread; expect ticks near
    // 100, 200 and 300 ms before the cancel at about 350 ms.
    loop.execute(ticks::schedule);
    Thread.sleep(350);
    loop.execute(() -> {
      ticks.cancel();
      print("interval cancelled");
    });

    // shutdown still runs work already submitted, including the queued cancel; awaitTermination
    // waits at most 5 seconds for it.
    executor.shutdown();
    executor.awaitTermination(5, TimeUnit.SECONDS);
  }
}
