/*
 * Serves as a JavaScript bridge whose annotated methods a web page calls to report a payment
 * outcome, which it forwards to the callback in PaymentConfig.SINGLETON before finishing the
 * activity. onPayuSuccess and onPayuFailure store the result and success flag, then start a 100 s
 * timer. onSuccess and onFailure store a status message and deliver at once, canceling that timer.
 * When the timer expires, TimeoutFinishTask delivers whatever was stored. onCancel skips the
 * callback, sets RESULT_CANCELED and finishes. Bridge calls do not arrive on the UI thread, so
 * activity work is posted with runOnUiThread.
 */
package com.payu.gpay.intent;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.webkit.JavascriptInterface;

import com.payu.gpay.R;
import com.payu.gpay.utils.PayULogger;
import com.payu.gpay.utils.PaymentConfig;

public class WebPaymentInterface {
    /**
     * Package-private, because TimeoutFinishTask reads it through the timer to decide whether
     * delivery is still possible.
     */
    Activity activity;
    private String paymentResult;
    private String statusMessage;
    /**
     * Defaults to false, so delivering before any onPayuSuccess reports failure, with a null
     * paymentResult unless onPayuFailure stored one.
     */
    private Boolean paymentSuccess = Boolean.FALSE;
    private CountDownTimer timer;

    public WebPaymentInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void onFailure(String result) {
        PayULogger.log("Javascript onFailure Result " + result);
        statusMessage = result;
        deliverResult();
    }

    @JavascriptInterface
    public void onPayuFailure(String result) {
        PayULogger.log("Javascript onPayuFailure Result " + result);
        // The result is stored only when an activity is held, but the timeout starts either way.
        if (activity != null) {
            paymentSuccess = Boolean.FALSE;
            paymentResult = result;
        }
        startTimeout();
    }

    @JavascriptInterface
    public void onSuccess() {
        PayULogger.log("Javascript onSuccess ");
        onSuccess("");
    }

    @JavascriptInterface
    public void onPayuSuccess(String result) {
        PayULogger.log("Javascript onPayuSuccess " + result);
        paymentSuccess = Boolean.TRUE;
        paymentResult = result;
        PayULogger.log("onPayUSucess " + result);
        startTimeout();
    }

    @JavascriptInterface
    public void onSuccess(String result) {
        PayULogger.log("Javascript onSuccess " + result);
        statusMessage = result;
        deliverResult();
    }

    @JavascriptInterface
    public void onCancel() {
        PayULogger.log("Javascript onCancel ");
        onCancel("");
    }

    @JavascriptInterface
    public void onCancel(final String result) {
        PayULogger.log("Javascript onCancel " + result);

        // Checked before posting and again inside the Runnable, because the activity can start
        // finishing before the posted code runs.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        Intent intent = new Intent();
                        // The result text is stored under the extra key read from the
                        // payu_network_result string resource.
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

    private void startTimeout() {
        // Fires after 100 s; ticks are ignored. Each call cancels the timer of an earlier call and
        // starts a new one, which deliverResult cancels.
        if (timer != null) {
            timer.cancel();
        }
        // 100000 ms in total, with ticks every 1000 ms.
        timer = new TimeoutTimer(this, 100000L, 1000L);
        timer.start();
    }

    final void deliverResult() {
        if (timer != null) {
            timer.cancel();
        }

        // If the activity is gone, no callback fires, though the timer is already canceled.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        // Unboxes the flag; success passes the stored result and message to
                        // onPaymentSuccess, and anything else passes them to onPaymentFailure.
                        if (paymentSuccess) {
                            if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null) {
                                PaymentConfig.SINGLETON.getPayUGPayCallback().onPaymentSuccess(paymentResult, statusMessage);
                            }
                        } else {
                            if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null) {
                                PaymentConfig.SINGLETON.getPayUGPayCallback().onPaymentFailure(paymentResult, statusMessage);
                            }
                        }

                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            activity.finish();
                        }
                    }
                }
            });
        }
    }
}
