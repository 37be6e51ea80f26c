/*
 * Base for jobs that pair a run loop with a delegate task; subclasses decide in schedule() and
 * cancel() when the delegate runs there.
 */
package tasty.runloop;

/**
 * A task that runs its delegate on the given {@link RunLoop} when scheduled.
 */
public abstract class BaseLoopRunnable {

  private final RunLoop runLoop;
  protected final Runnable delegate;

  public BaseLoopRunnable(RunLoop runLoop, Runnable delegate) {
    this.runLoop = runLoop;
    this.delegate = delegate;
  }

  public RunLoop getRunLoop() {
    return runLoop;
  }

  public abstract void schedule();

  public abstract void cancel();
}
