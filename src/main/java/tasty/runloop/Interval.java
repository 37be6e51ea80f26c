/*
 * Runs the delegate repeatedly on the run loop, one interval apart, with the first run one
 * interval after schedule(). lastTask also serves as the running flag: schedule sets it, each
 * looper turn re-arms it, and cancel clears it.
 */
package tasty.runloop;

public class Interval extends BaseLoopRunnable {

  private final long interval;

  private final Runnable looper = new Runnable() {

    public void run() {
      if (!isRunning()) {
        return;
      }
      delegate.run();
      if (!isRunning()) {
        // cancelled by the delegate
        return;
      }
      // Re-armed only after the delegate returns, so runs never overlap.
      lastTask = getRunLoop().later(looper, interval);
    }
  };

  private LoopCancellable lastTask = null;

  public Interval(RunLoop runLoop, long interval, Runnable delegate) {

    super(runLoop, delegate);
    this.interval = interval;
  }

  public boolean isRunning() {
    return null != lastTask;
  }

  @Override
  public void schedule() {
    if (isRunning()) {
      return;
    }

    lastTask = getRunLoop().later(looper, interval);
  }

  @Override
  public synchronized void cancel() {
    if (!isRunning()) {
      return;
    }

    lastTask.cancel();
    lastTask = null;
  }

}
