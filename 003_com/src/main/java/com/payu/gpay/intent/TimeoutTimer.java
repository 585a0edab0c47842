/*
 * Counts down for the bridge, or for a WebPaymentInterface; when time runs out and its activity is
 * still alive, posts a CompletionRunnable, or a TimeoutFinishTask, to that activity's UI thread.
 * Ticks do nothing.
 */
package com.payu.gpay.intent;

import android.os.CountDownTimer;

class TimeoutTimer extends CountDownTimer {

    final GpayResultBridge resultBridge;
    final WebPaymentInterface webInterface;


    TimeoutTimer(GpayResultBridge resultBridge, long millisInFuture,
                 long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.resultBridge = resultBridge;
        this.webInterface = null;
    }

    TimeoutTimer(WebPaymentInterface webInterface, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.resultBridge = null;
        this.webInterface = webInterface;
    }


    public void onTick(long millisUntilFinished) {
    }

    public void onFinish() {

        if (resultBridge != null && resultBridge.activity != null && !resultBridge.activity.isFinishing() && !resultBridge.activity.isDestroyed())
            resultBridge.activity.runOnUiThread(new CompletionRunnable(this));
        if (webInterface != null && webInterface.activity != null && !webInterface.activity.isFinishing() && !webInterface.activity.isDestroyed())
            webInterface.activity.runOnUiThread(new TimeoutFinishTask(this));

    }
}
