/*
 * A single-method handle, so a lambda can serve as the returned cancel action.
 */
package tasty.runloop;

/**
 * A run handed to the {@link RunLoop}; cancel() drops it if it has not run yet.
 */
public interface LoopCancellable {

  void cancel();
}
