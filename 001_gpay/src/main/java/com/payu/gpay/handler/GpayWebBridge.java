/*
 * Turns JavaScript calls from a web page shown for a Gpay payment into one result, reported
 * through the callback in GPayConfig. The page first calls onPayuSuccess or onPayuFailure. That
 * call stores the PayU response, sets the success flag, logs an analytics event and starts a 100 s
 * timer. A later onSuccess or onFailure stores the Gpay response and calls finishActivity, which
 * reports both strings and finishes the activity. If that later call never comes, TimeoutTimer
 * calls finishActivity when it expires. onCancel skips the callback and finishes with
 * RESULT_CANCELED instead.
 */
package com.payu.gpay.handler;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.webkit.JavascriptInterface;

import com.payu.gpay.R;
import com.payu.gpay.util.GPayConfig;
import com.payu.gpay.util.PayULogger;
import com.payu.gpay.util.PayUUtils;
import com.payu.payuanalytics.analytics.PayUAnalytics;

/*
 * This class handles javascript interface for Gpay action buttons
 * */

public class GpayWebBridge {

    Activity activity;
    private String payuResult;
    private String gpayResult;
    /**
     * Starts false, so a finish with no earlier onPayuSuccess is reported as a failure; only
     * onPayuSuccess and onPayuFailure change it.
     */
    private Boolean success = false;
    private PayUAnalytics analytics;
    /**
     * Holds the newest pending timeout, so startTimeout and finishActivity can cancel it.
     */
    private CountDownTimer timeoutTimer;

    public GpayWebBridge(Activity activity, PayUAnalytics analytics) {
        this.activity = activity;
        this.analytics = analytics;
    }

    /*
     * This method passes log event data in form of json object
     * */
    private void logEvent(String event, String errorMessage) {
        try {
            // A null or blank message logs nothing; otherwise the message is lowercased and sent
            // with a null key and txnid.
            if (errorMessage == null || errorMessage.trim().equalsIgnoreCase(""))
                return;

            if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                analytics.log(PayUUtils.buildEventJson(activity.getApplicationContext(), event, errorMessage.toLowerCase(), null, null));
        } catch (Exception e) {
            // Any failure while building or sending the event is only printed, so logging cannot
            // interrupt the payment flow.
            e.printStackTrace();
        }
    }

    /*
     * This method starts timer.
     * */
    private void startTimeout() {
        // 100000 ms is 100 s; ticks every 1000 ms are ignored, and only expiry triggers
        // finishActivity. A timer from an earlier call is cancelled, so only the newest one runs.
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        timeoutTimer = new TimeoutTimer(this, 100000L, 1000L).start();
    }

    /*
     * This method reports the result and finishes activity.
     * */
    final void finishActivity() {
        // Cancelled first, so a pending timeout does not later call this method again.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
            activity.runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                            // The state is checked again on the UI thread because
                                            // the activity may have finished between posting and
                                            // running.
                                            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                                // The outcome follows the success flag set by
                                                // onPayuSuccess or onPayuFailure, not whether
                                                // onSuccess or onFailure led here.
                                                if (success) {
                                                    if (GPayConfig.SINGLETON.getPayUGPayCallback() != null)
                                                        GPayConfig.SINGLETON.getPayUGPayCallback().onPaymentSuccess(payuResult, gpayResult);
                                                } else {
                                                    if (GPayConfig.SINGLETON.getPayUGPayCallback() != null)
                                                        GPayConfig.SINGLETON.getPayUGPayCallback().onPaymentFailure(payuResult, gpayResult);
                                                }
                                                if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                                                    activity.finish();
                                            }
                                       }
                                   }
            );
    }

    @JavascriptInterface
    public void onFailure(String data) {
        PayULogger.logDebug("Javascript onFailure Result " + data);
        // Stores the page's result as the second callback argument, then reports at once,
        // cancelling any pending timeout.
        gpayResult = data;
        finishActivity();
    }


    @JavascriptInterface
    public void onPayuFailure(String data) {
        PayULogger.logDebug("Javascript onPayuFailure Result " + data);
        // With a null activity the flag and the PayU result are left unchanged, yet the timeout
        // still starts.
        if (activity != null) {
            logEvent("trxn_status_gpay_sdk", "failure_transaction");
            success = false;
            payuResult = data;
        }
        // Starts or restarts the 100 s wait for onSuccess or onFailure; on expiry, whatever has
        // been stored so far is reported.
        startTimeout();
    }

    @JavascriptInterface
    public void onSuccess() {
        PayULogger.logDebug("Javascript onSuccess ");
        // Delegates with an empty string, so gpayResult becomes "" rather than staying null.
        onSuccess("");
    }

    @JavascriptInterface
    public void onPayuSuccess(String data) {
        PayULogger.logDebug("Javascript onPayuSuccess " + data);
        success = true;
        logEvent("trxn_status_gpay_sdk", "success_transaction");
        payuResult = data;
        PayULogger.logDebug("onPayUSucess " + data);
        startTimeout();
    }

    @JavascriptInterface
    public void onSuccess(String result) {
        PayULogger.logDebug("Javascript onSuccess " + result);
        gpayResult = result;
        finishActivity();
    }

    @JavascriptInterface
    public void onCancel() {
        PayULogger.logDebug("Javascript onCancel ");
        onCancel("");
    }

    @JavascriptInterface
    public void onCancel(String result) {
        PayULogger.logDebug("Javascript onCancel " + result);
        // WebView runs JavaScript interface calls off the UI thread, so setting the result and
        // finishing are posted to it.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
            activity.runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                               Intent returnIntent = new Intent();
                                               // The page's result goes back to the activity's
                                               // caller under the key from
                                               // R.string.payu_network_result; no PayU callback is
                                               // invoked.
                                               returnIntent.putExtra(activity.getString(R.string.payu_network_result), result);
                                               activity.setResult(Activity.RESULT_CANCELED, returnIntent);
                                               if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                                                   activity.finish();
                                           }
                                       }
                                   }
            );
    }
}
