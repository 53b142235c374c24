/*
 * Runs a blink action on the main looper every half second. start posts the first tick, and each
 * tick runs the action and posts itself again while running is set. stop clears the flag and
 * removes the pending tick.
 */
package com.zenroZo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second between start() and stop(), to make a
 * view blink.
 */
public class BlinkHandler {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checking the flag again stops a tick that was already taken off the queue when stop
            // ran.
            if (running) {
                blink.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkHandler(Runnable blink) {
        this.blink = blink;
    }

    /** Starts blinking; does nothing while already blinking. */
    public void start() {
        if (!running) {
            running = true;
            // The first blink comes half a second after start, not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    /** Stops blinking. */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
