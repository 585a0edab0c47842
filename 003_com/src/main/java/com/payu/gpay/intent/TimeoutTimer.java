/*
 * Counts down for the bridge; when time runs out and its activity is still alive, posts a
 * CompletionRunnable to that activity's UI thread. Ticks do nothing.
 */
package com.payu.gpay.intent;

import android.os.CountDownTimer;

class TimeoutTimer extends CountDownTimer {

    final GpayResultBridge resultBridge;


    TimeoutTimer(GpayResultBridge resultBridge, long millisInFuture,
                 long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.resultBridge = resultBridge;
    }


    public void onTick(long millisUntilFinished) {
    }

    public void onFinish() {

        if (resultBridge.activity != null && !resultBridge.activity.isFinishing() && !resultBridge.activity.isDestroyed())
            resultBridge.activity.runOnUiThread(new CompletionRunnable(this));

    }
}
