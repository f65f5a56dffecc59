/*
 * Repeats a task on the main looper by having a Runnable post itself again after each run, so the
 * task only ever runs on the main thread; start() begins the chain and stop() drops whatever post
 * is pending.
 */
package net.ixrevio.quranmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second until stopped; the screens blink the time
 * label of a paused track with it.
 */
final class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        // Clearing any pending tick first keeps a second start() from running two chains at once;
        // the first run comes one interval later, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
