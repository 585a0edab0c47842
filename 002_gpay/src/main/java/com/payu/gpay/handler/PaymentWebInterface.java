/*
 * Bridges calls from a page's JavaScript to the payment result. onPayuSuccess and onPayuFailure
 * record the outcome and a response, log an analytics event and start a 100 s timer. onSuccess and
 * onFailure supply a second result string and complete at once. completeTransaction cancels the
 * timer and, on the UI thread, hands both strings to the callback held in GPaySession, picking
 * success or failure from isSuccess alone, then finishes the activity. onCancel instead finishes
 * with RESULT_CANCELED and calls no callback.
 */
package com.payu.gpay.handler;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.webkit.JavascriptInterface;

import com.payu.gpay.R;
import com.payu.gpay.util.GPaySession;
import com.payu.gpay.util.GPayUtils;
import com.payu.gpay.util.Logger;
import com.payu.payuanalytics.analytics.PayUAnalytics;

public class PaymentWebInterface {
    private Activity activity;
    private CountDownTimer timeoutTimer;
    /**
     * Set only by onPayuSuccess and onPayuFailure; stays null if neither ran before completion.
     */
    private String responseData;
    private PayUAnalytics analytics;

    public PaymentWebInterface(Activity activity, PayUAnalytics analytics) {
        this.activity = activity;
        this.analytics = analytics;
    }

    /**
     * Starts false, so a completion with no prior onPayuSuccess is reported as failure.
     */
    private Boolean isSuccess = false;
    /**
     * Set only by onSuccess and onFailure; passed as the second callback argument.
     */
    private String resultData;

    @JavascriptInterface
    public void onFailure(String result) {
        Logger.logVerbose("Javascript onFailure Result " + result);
        // The outcome is not changed here: after onPayuSuccess, a later onFailure(x) still reports
        // onPaymentSuccess(response, x).
        resultData = result;
        completeTransaction();

    }

    @JavascriptInterface
    public void onPayuFailure(String result) {
        Logger.logVerbose("Javascript onPayuFailure Result " + result);
        // With no activity, only the timer starts, and the earlier isSuccess and responseData stay
        // in force.
        if (activity != null) {
            logEvent("trxn_status_gpay_sdk", "failure_transaction");
            isSuccess = false;
            responseData = result;
        }
        startTimeout();

    }

    @JavascriptInterface
    public void onSuccess() {
        Logger.logVerbose("Javascript onSuccess ");
        // Delegates with an empty string, so resultData becomes empty rather than null.
        onSuccess("");
    }

    @JavascriptInterface
    public void onPayuSuccess(String result) {
        Logger.logVerbose("Javascript onPayuSuccess " + result);
        // Set before the activity is checked, unlike the failure path.
        isSuccess = true;
        logEvent("trxn_status_gpay_sdk", "success_transaction");
        responseData = result;
        Logger.logVerbose("onPayUSucess " + result);
        startTimeout();
    }

    private void logEvent(String eventLabel, String eventAction){
        try {
            // A blank action is skipped. Merchant key and txnid are passed as null, and any
            // exception is swallowed so a JavaScript call never fails on logging.
            if (eventAction != null && !eventAction.trim().equalsIgnoreCase("") && null != activity && !activity.isFinishing() && !activity.isDestroyed()) {
                analytics.log(GPayUtils.buildEventJson(activity.getApplicationContext(), eventLabel, eventAction.toLowerCase(), null, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void onSuccess(String result) {
        Logger.logVerbose("Javascript onSuccess " + result);
        // Completes at once, cancelling any pending timer, with whatever outcome was recorded so
        // far.
        resultData = result;
        completeTransaction();
    }

    @JavascriptInterface
    public void onCancel() {
        Logger.logVerbose("Javascript onCancel ");
        onCancel("");
    }

    @JavascriptInterface
    public void onCancel(final String result) {
        Logger.logVerbose("Javascript onCancel " + result);
        // Ends with RESULT_CANCELED and puts the page's text under the
        // payu_network_result key. The session callback is not called.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // JavaScript bridge calls do not arrive on the UI thread, so the result and finish are
            // posted to it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing()) {
                        Intent intent = new Intent();
                        intent.putExtra(activity.getString(R.string.payu_network_result), result);
                        activity.setResult(Activity.RESULT_CANCELED, intent);
                        if (null != activity && !activity.isFinishing() && !activity.isDestroyed()) {
                            activity.finish();
                        }
                    }
                }
            });
        }
    }

    private void startTimeout() {
        // Total wait is 100000 ms = 100 s. The 1 s ticks do nothing. A timer from an earlier call
        // is cancelled, so only the newest one runs.
        if (null != timeoutTimer)
            timeoutTimer.cancel();
        timeoutTimer = new CountDownTimer(100000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            // After the full wait with no direct completion, the recorded outcome is delivered
            // anyway.
            public void onFinish() {
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null && !activity.isFinishing()) {
                                completeTransaction();
                            }
                        }
                    });
                }
            }
        }.start();
    }

    private void completeTransaction() {
        // Cancelling here stops a pending timer from completing a second time after a direct
        // completion.
        if (null != timeoutTimer) {
            timeoutTimer.cancel();
        }
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        // Only isSuccess decides the branch; both strings go to the callback
                        // either way.
                        if (isSuccess) {
                            if (null != GPaySession.SINGLETON.getPayUGPayCallback()) {
                                GPaySession.SINGLETON.getPayUGPayCallback().onPaymentSuccess(responseData, resultData);
                            }
                        } else {
                            if (null != GPaySession.SINGLETON.getPayUGPayCallback()) {
                                GPaySession.SINGLETON.getPayUGPayCallback().onPaymentFailure(responseData, resultData);
                            }
                        }
                        if (null != activity && !activity.isFinishing() && !activity.isDestroyed()) {
                            activity.finish();
                        }
                    }
                }
            });
        }
    }
}
