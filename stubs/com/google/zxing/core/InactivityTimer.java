// Stand-in for the zxing Android capture glue (com.google.zxing.core): closes the scan screen after five
// minutes without a scan.
package com.google.zxing.core;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class InactivityTimer {

    private static final long INACTIVITY_MINUTES = 5;

    private final Activity activity;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "InactivityTimer");
            t.setDaemon(true);
            return t;
        }
    });
    private ScheduledFuture<?> pending;

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        onActivity();
    }

    /**
     * Restarts the five-minute wait regardless of power; zxing's own timer also watches the
     * battery and holds the countdown while the device is plugged in.
     */
    public synchronized void onActivity() {
        if (pending != null) {
            pending.cancel(false);
        }
        if (!timer.isShutdown()) {
            pending = timer.schedule(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.finish();
                        }
                    });
                }
            }, INACTIVITY_MINUTES, TimeUnit.MINUTES);
        }
    }

    public synchronized void shutdown() {
        if (pending != null) {
            pending.cancel(false);
        }
        timer.shutdownNow();
    }
}
