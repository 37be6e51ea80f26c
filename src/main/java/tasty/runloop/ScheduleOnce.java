/*
 * Merges any number of schedule() calls into a single delegate run on the next loop turn. cancel()
 * only clears the flag, so the queued callback still fires but returns early.
 */
package tasty.runloop;

public class ScheduleOnce extends BaseLoopRunnable {

  private boolean scheduled = false;

  private final Runnable later = new Runnable() {
    public void run() {
      if (!scheduled) {
        return;
      }

      // Cleared before the run so the delegate can schedule itself again.
      scheduled = false;
      delegate.run();
    }
  };

  public ScheduleOnce(RunLoop runLoop, Runnable delegate) {
    super(runLoop, delegate);
  }

  @Override
  public void schedule() {
    if (scheduled) {
      return;
    }

    scheduled = true;
    getRunLoop().next(later);
  }

  @Override
  public void cancel() {
    if (!scheduled) {
      return;
    }

    scheduled = false;
  }
}
