package com.cydevia.lagukangenband;

import android.os.Handler;

/**
 * Runs a task every intervalMillis on the thread that created it, while running is set.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    final Runnable runnable;
    boolean running;

    BlinkTimer(final Runnable task) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
