/*
 * Runs a task on the main thread after a delay, by posting it to a new Handler on the main looper;
 * it may be called from any thread.
 */
package org.garvivo.android.mochipanmemo.common;

import android.os.Handler;
import android.os.Looper;

public class DelayedRunner {
  public interface DelayedTask {
    void run();
  }

  /**
   * メインスレッドで遅れて実行する
   */
  public static void postDelayed(final DelayedTask task, long delayMillis) {
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        task.run();
      }
    }, delayMillis);
  }
}
