/*
 * Drives the inherited invokeTargets from a repeating java.util.Timer. Each tick is handed to the
 * Handler created with this object, so targets run on that Handler's thread while holding a lock
 * on this synchronizer.
 */
package com.garmevel.traxxaslink.synchronizers;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class TimerSynchronizer extends Synchronizer {

  private final Handler _timerHandler = new Handler();
  private Timer _timer = null;
  private timerTask _timerTask = null;

  /***<P><B>intervalInSeconds</B> Nullable: set the invoking interval, in seconds. If null, timer is canceled. */
  public void setInterval(Double intervalInSeconds) {
    // Any earlier timer, task and pending posts are dropped first, so calling this again replaces
    // the interval rather than adding a second timer.
    if (_timer != null) {
      _timer.cancel();
      _timerTask.cancel();
      _timerHandler.removeCallbacksAndMessages(null);
      _timer = null;
      _timerTask = null;
    }

    if (intervalInSeconds != null) {
      _timerTask = new timerTask();
      _timer = new Timer(false);
      // The first tick comes after 1 ms, and an interval of 0.5 seconds becomes a 500 ms period.
      _timer.schedule(_timerTask, 1, (long)(1000.0 * intervalInSeconds));
    }
  }

  class timerTask extends TimerTask {

    private final Runnable _runnable = () -> _timerHandler.post(() -> {
      synchronized (TimerSynchronizer.this) {
        TimerSynchronizer.this.invokeTargets();
      }
    });

    @Override
    public void run() {
      _timerHandler.post(_runnable);
    }
  }

}
