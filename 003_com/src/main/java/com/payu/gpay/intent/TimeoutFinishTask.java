/*
 * Delivers the result held by the timer's web interface through deliverResult, but only while that
 * interface's activity is not null, finishing or destroyed.
 */
package com.payu.gpay.intent;

class TimeoutFinishTask implements Runnable {
    final TimeoutTimer timer;

    TimeoutFinishTask(TimeoutTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        if (timer.webInterface.activity != null && !timer.webInterface.activity.isFinishing() && !timer.webInterface.activity.isDestroyed()) {
            timer.webInterface.deliverResult();
        }
    }
}
