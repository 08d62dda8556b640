/*
 * Repeats a task on the Handler's thread. The runnable runs the task, then reposts itself interval
 * milliseconds later while running is true. The owner sets running and posts the runnable once,
 * and clearing running ends the chain after the next run.
 */
package com.daldaro;

import android.os.Handler;

/**
 * Runs a task every interval milliseconds while running is set; the owner posts the first run.
 */
final class IntervalTimer {
    /**
     * new Handler() binds to the Looper of the thread that builds the timer, so that thread needs
     * a Looper and runs every tick.
     */
    final Handler handler = new Handler();
    final long interval = 500L;
    final Runnable runnable;
    boolean running;

    IntervalTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) handler.postDelayed(this, interval);
            }
        };
    }
}
