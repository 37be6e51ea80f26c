package tasty.runloop;

import java.util.concurrent.Executor;

import jsinterop.annotations.JsFunction;
import jsinterop.annotations.JsMethod;

public interface RunLoop extends Executor {

  /**
   * Frame lengths in milliseconds: 1000 / 60 is about 16.7, truncated to 16; 1000 / 30 is about
   * 33.
   */
  long FPS_60 = 16;
  long FPS_30 = 33;

  /**
   * Calls Runnable in x milliseconds in the future
   */
  LoopCancellable later(Runnable runnable, long delay);

  LoopCancellable later(long wait, Runnable runnable);

  /**
   * <p>
   * Helper method to call callbacks from Javascript when using run loops cross
   * language
   * </p>
   */
  @JsMethod
  default LoopCancellable later(int wait, Callback callback) {
    // The cast selects later(long, Runnable); a bare method reference would also match Callback
    // and call this method again.
    return later(wait, (Runnable) callback::run);
  }

  /**
   * Calls Runnable in the next event loop turn
   */
  @JsMethod
  LoopCancellable next(Runnable runnable);

  @JsMethod
  default ScheduleOnce scheduleOnce(Runnable runnable) {
    return new ScheduleOnce(this, runnable);
  }

  @JsMethod
  default Throttle throttle(long wait, Runnable runnable) {
    return new Throttle(this, wait, runnable);
  }

  default Debounce debounce(long wait, Runnable runnable) {
    return new Debounce(this, wait, runnable);
  }

  @JsMethod
  default Debounce debounce(int wait, Callback callback) {
    // The cast selects debounce(long, Runnable) instead of recursing into this overload.
    return debounce(wait, (Runnable) callback::run);
  }

  @FunctionalInterface
  @JsFunction
  interface Callback {
    void run();
  }
}
