package com.payu.gpay.handler;

/**
 * Runs on timeout, reports the result and finishes the activity.
 */

class TimeoutRunnable implements Runnable {
    final TimeoutTimer timer;

    TimeoutRunnable(TimeoutTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        // Rechecked on the UI thread because the activity may have finished since the timer
        // expired.
        if (timer.bridge.activity != null && !timer.bridge.activity.isFinishing() && !timer.bridge.activity.isDestroyed()) {
            timer.bridge.finishActivity();
        }
    }
}
