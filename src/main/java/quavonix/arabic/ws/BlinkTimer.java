/*
 * Keeps one self-reposting runnable on a main-looper handler, so a tick recurs only while a post
 * is pending. Both start and stop clear the pending post first, so repeated start calls never run
 * two loops at once.
 */
package quavonix.arabic.ws;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every {@link #INTERVAL_MILLIS} on the main thread until stopped. The screens use it
 * to blink the time label while playback is paused.
 */
public final class BlinkTimer {

    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after tick.run means each interval counts from the end of the previous
            // tick, so a slow tick stretches the period instead of queueing ticks.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking, one interval from now; a pending tick is dropped first. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    /** No further ticks. */
    public void stop() {
        handler.removeCallbacks(loop);
    }
}
