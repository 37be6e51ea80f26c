/*
 * Limits delegate runs to about one per wait milliseconds, counted from previous. Once the wait
 * has passed, schedule() drops any pending timer and queues the delegate for the next turn.
 * Otherwise it sets one timer for the remaining time and ignores further calls until that timer
 * fires.
 */
package tasty.runloop;

public class Throttle extends BaseLoopRunnable {

  private final long wait;
  private LoopCancellable scheduled;
  private LoopCancellable queued;
  private long previous = 0;
  private final Runnable later = new Runnable() {
    @Override
    public void run() {
      if (null == scheduled) {
        // cancelled
        return;
      }
      delegate.run();
      previous = System.currentTimeMillis();
      scheduled = null;
    }
  };

  public Throttle(RunLoop runLoop, long wait, Runnable runnable) {
    super(runLoop, runnable);
    this.wait = wait;
  }

  @Override
  public void schedule() {
    final long now = System.currentTimeMillis();
    final long remaining = wait - (now - previous);

    // A remaining above wait means previous lies ahead of now, as when the clock moved back. For
    // example, wait 100, now 50 and previous 100 give 150, so the delegate runs now.
    if (remaining <= 0 || remaining > wait) {
      // already due, just run it
      // or make sure the delay isn't greater than the initial waiting time
      if (null != scheduled) {
        // cancel active scheduling
        scheduled.cancel();
        scheduled = null;
      }

      // run now trough the event loop
      queued = getRunLoop().next(delegate);
      previous = System.currentTimeMillis();
    } else {
      if (null != scheduled) {
        return;
      }

      scheduled = getRunLoop().later(later, remaining);
    }
  }

  @Override
  public synchronized void cancel() {
    if (null != queued) {
      queued.cancel();
      queued = null;
    }
    if (null == scheduled) {
      return;
    }
    scheduled.cancel();
    scheduled = null;
  }
}
