/*
 * A CountDownTimer that ignores its ticks. On expiry, if the bridge's activity is still alive, it
 * posts TimeoutRunnable to the UI thread, which calls finishActivity to report whatever result the
 * bridge holds.
 */
package com.payu.gpay.handler;

import android.os.CountDownTimer;

/**
 * Timeout timer for the web bridge
 */

 class TimeoutTimer extends CountDownTimer {
    final GpayWebBridge bridge;

     TimeoutTimer(GpayWebBridge bridge, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.bridge = bridge;
    }


    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        if (bridge.activity != null && !bridge.activity.isFinishing() && !bridge.activity.isDestroyed()) {
            bridge.activity.runOnUiThread(new TimeoutRunnable(this));
        }
    }
}
