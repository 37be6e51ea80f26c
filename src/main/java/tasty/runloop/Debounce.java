package tasty.runloop;

/**
 * Debounce a task to run only once within the given delay, ex. keystrokes
 */
public class Debounce extends BaseLoopRunnable {

  private final long delay;
  private long timestamp;
  private LoopCancellable scheduled;
  private final Runnable later = new Runnable() {
    @Override
    public void run() {
      // last call to schedule()
      long last = System.currentTimeMillis() - timestamp;

      // if last call to schedule() was less than the required delay since last, then reschedule
      if (last < delay && last >= 0) {
        // schedule again the remaining time
        scheduled = getRunLoop().later(this, delay - last);
        return;
      }

      // if the delay is passed, then reset and run task
      scheduled = null;
      // A negative elapsed time (clock moved back) also lands here and runs at once.
      delegate.run();
    }
  };

  public Debounce(RunLoop runLoop, long delay, Runnable delegate) {
    super(runLoop, delegate);
    this.delay = delay;
  }

  @Override
  public void schedule() {
    // Every call moves the timestamp, even while a run is pending; the pending check then waits
    // out the rest. Example: delay 300, calls at 0 and 200, the check at 300 sees 100 elapsed and
    // runs at 500.
    timestamp = System.currentTimeMillis();
    if (isScheduled()) {
      // already scheduled
      return;
    }
    scheduled = getRunLoop().later(later, delay);
  }

  @Override
  public synchronized void cancel() {
    if (!isScheduled()) {
      return;
    }
    scheduled.cancel();
    scheduled = null;
  }

  public boolean isScheduled() {
    return null != scheduled;
  }
}
