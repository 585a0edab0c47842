/*
 * Runs on the UI thread at timeout and, if the bridge's activity is still alive, has the bridge
 * report its stored result and finish.
 */
package com.payu.gpay.intent;

class CompletionRunnable implements Runnable {
    final TimeoutTimer timer;

    CompletionRunnable(TimeoutTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {


        if (timer.resultBridge.activity != null && !timer.resultBridge.activity.isFinishing() && !timer.resultBridge.activity.isDestroyed())
            timer.resultBridge.notifyAndFinish();

    }
}
