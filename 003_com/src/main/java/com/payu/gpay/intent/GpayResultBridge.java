/*
 * Receives payment results from JavaScript in a web page and turns them into one callback and a
 * finished activity. onPayuSuccess and onPayuFailure record the outcome and result, then start a
 * timeout. A later gateway call, onSuccess or onFailure, stores the gateway result and runs
 * notifyAndFinish, which cancels the timer and passes both results to the callback in
 * PaymentConfig. If the gateway call never comes, the timer runs notifyAndFinish with the gateway
 * result still unset. onCancel bypasses all this and finishes with RESULT_CANCELED.
 */
package com.payu.gpay.intent;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.webkit.JavascriptInterface;

import com.payu.gpay.R;
import com.payu.gpay.utils.GPayHelper;
import com.payu.gpay.utils.PaymentConfig;
import com.payu.gpay.utils.PayULogger;
import com.payu.payuanalytics.analytics.model.PayUAnalytics;

public class GpayResultBridge {
    Activity activity;
    private String payuResult;
    private String gatewayResult;
    private CountDownTimer timer;
    /**
     * Starts false, so a gateway call that arrives before any PayU call is reported as a failure
     * with a null PayU result.
     */
    private Boolean isSuccess = false;
    private PayUAnalytics analytics;

    public GpayResultBridge(Activity activity, PayUAnalytics analytics) {
        this.activity = activity;
        this.analytics = analytics;

    }

    /**
     * Skips a null or blank status and lowercases the rest; any exception is caught, so logging
     * never interrupts the JavaScript call.
     */
    private void logAnalytics(String event, String status) {

        try {
            if (status != null && !status.trim().equalsIgnoreCase("")) {
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    analytics.log(GPayHelper.buildEventJson(activity.getApplicationContext(), event, status.toLowerCase(),
                            null, null, "info"));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @JavascriptInterface
    public void onPayuFailure(String result) {
        PayULogger.logVerbose("Javascript onPayuFailure Result " + result);
        // The timer starts even when activity is null; notifyAndFinish then does nothing.
        if (activity != null) {
            logAnalytics("trxn_status_gpay_sdk", "failure_transaction");
            isSuccess = false;
            payuResult = result;
        }
        startTimer();
    }

    @JavascriptInterface
    public void onFailure(String result) {
        PayULogger.logVerbose("Javascript onFailure Result " + result);
        // A gateway failure leaves isSuccess as it was, so the reported outcome still comes from
        // the PayU call.
        gatewayResult = result;
        notifyAndFinish();
    }

    @JavascriptInterface
    public void onPayuSuccess(String result) {
        PayULogger.logVerbose("Javascript onPayuSuccess " + result);
        isSuccess = true;
        logAnalytics("trxn_status_gpay_sdk", "success_transaction");
        payuResult = result;
        PayULogger.logVerbose("onPayUSucess " + result);
        startTimer();
    }

    @JavascriptInterface
    public void onSuccess() {
        PayULogger.logVerbose("Javascript onSuccess ");
        onSuccess("");
    }

    @JavascriptInterface
    public void onSuccess(String result) {
        PayULogger.logVerbose("Javascript onSuccess " + result);
        gatewayResult = result;
        notifyAndFinish();
    }

    @JavascriptInterface
    public void onCancel() {
        PayULogger.logVerbose("Javascript onCancel ");
        onCancel("");
    }

    @JavascriptInterface
    public void onCancel(String result) {
        PayULogger.logVerbose("Javascript onCancel " + result);
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // Methods called from JavaScript run off the main thread, so setting the result and
            // finishing are posted to the UI thread, and the activity is rechecked there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        Intent intent = new Intent();
                        // The result goes back to the caller in an extra keyed by a string
                        // resource; a cancel makes no callback.
                        intent.putExtra(activity.getString(R.string.payu_network_result), result);
                        activity.setResult(Activity.RESULT_CANCELED, intent);
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            activity.finish();
                        }
                    }
                }
            });
        }
    }

    // Waits for the gateway callback; reports the PayU result on timeout
    private void startTimer() {
        // 100000 ms is 100 seconds, and each 1000 ms tick does nothing. start returns the timer
        // itself, which is kept so notifyAndFinish can cancel it. A timer from an earlier call is
        // cancelled, so only the newest one runs.
        if (timer != null)
            timer.cancel();
        timer = new TimeoutTimer(this, 100000L, 1000L).start();
    }

    /**
     * Package-private so CompletionRunnable can call it at timeout; cancelling first keeps a
     * pending timeout from reporting again after a gateway call.
     */
    final void notifyAndFinish() {
        if (timer != null)
            timer.cancel();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        // isSuccess from the last PayU call picks success or failure; either
                        // result passed may still be null.
                        if (isSuccess) {
                            if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null)
                                PaymentConfig.SINGLETON.getPayUGPayCallback().onPaymentSuccess(payuResult, gatewayResult);

                        } else {
                            if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null)
                                PaymentConfig.SINGLETON.getPayUGPayCallback().onPaymentFailure(payuResult, gatewayResult);

                        }
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                            activity.finish();
                    }
                }
            });
    }


}
