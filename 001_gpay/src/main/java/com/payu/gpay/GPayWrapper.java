/*
 * Bridges SDK payment events to a caller-supplied InvocationHandler. The constructor wraps that
 * handler in a dynamic proxy implementing PayUGPayCallbackInterface. An anonymous PayUGPayCallback
 * forwards every event to that proxy. Both entry methods fetch the GPay instance and pass that
 * same callback, so every event reaches the handler as a reflective method call.
 */
package com.payu.gpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.payu.gpay.callbacks.PayUGPayCallback;
import com.payu.gpay.callbacks.PayUGPayCallbackInterface;
import com.payu.gpay.util.GPayConfig;
import com.payu.gpay.util.PayULogger;
import com.payu.gpay.util.PayUUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class GPayWrapper {

    private GPay gPay;
    private PayUGPayCallbackInterface callbackInterface;

    /**
     * Instance field initializers run before this body, so payUCallback exists before
     * callbackInterface is assigned. The callback reads callbackInterface only when an event
     * fires, so it always finds it set.
     */
    public GPayWrapper(InvocationHandler invocationHandler) {
        callbackInterface = (PayUGPayCallbackInterface) Proxy.newProxyInstance(
                PayUGPayCallbackInterface.class.getClassLoader(),
                new Class<?>[]{PayUGPayCallbackInterface.class},
                invocationHandler);
    }

    /**
     * The context must be an Activity, because it is cast before being passed on. The callback is
     * stored in GPayConfig before the check starts.
     */
    public void checkForPaymentAvailability(Context context, String merchantHash, String merchantKey, String user_credentials) {
        gPay = GPay.getInstance();
        PayULogger.logDebug("In tezwrapper checkTezEligibility context " + context.getPackageName());
        PayULogger.logDebug("paymentOptionHash " + merchantHash + "       merchantKey " + merchantKey + "       user_credentials " + user_credentials);
        GPayConfig.SINGLETON.setPayUGPayCallback(payUCallback);
        gPay.checkForPaymentAvailability((Activity) context, payUCallback, merchantHash, merchantKey, user_credentials);
    }

    /**
     * Most events call the base implementation and then forward to the proxy. The two
     * initialisation events only log and forward.
     */
    private PayUGPayCallback payUCallback = new PayUGPayCallback() {
        @Override
        public void onPaymentSuccess(String payuId, String mmp_id) {
            super.onPaymentSuccess(payuId, mmp_id);
            callbackInterface.onPaymentSuccess(payuId, mmp_id);
        }

        @Override
        public void onPaymentFailure(String payuId, String mmp_id) {
            super.onPaymentFailure(payuId, mmp_id);
            callbackInterface.onPaymentFailure(payuId, mmp_id);
        }

        @Override
        public void onPaymentInitialisationSuccess() {
            PayULogger.logDebug(" GPay onPaymentInitialisationSuccess");
            callbackInterface.onPaymentInitialisationSuccess();
        }

        @Override
        public void onPaymentInitialisationFailure(int errorCode, String errorMessage) {
            PayULogger.logDebug(" GPay onPaymentInitialisationFailure");
            callbackInterface.onPaymentInitialisationFailure(errorCode, errorMessage);
        }

        @Override
        public void onGpayErrorReceived(int errorCode, String errorMessage) {
            super.onGpayErrorReceived(errorCode, errorMessage);
            callbackInterface.onGpayErrorReceived(errorCode,errorMessage);
        }

        @Override
        public void onPaymentTerminate() {
            super.onPaymentTerminate();
            callbackInterface.onPaymentTerminate();
        }

        @Override
        public void onBackApprove() {
            super.onBackApprove();
            callbackInterface.onBackApprove();
        }

        @Override
        public void onBackDismiss() {
            super.onBackDismiss();
            callbackInterface.onBackDismiss();
        }

        @Override
        public void onBackButton(AlertDialog.Builder alertDialog) {
            super.onBackButton(alertDialog);
            callbackInterface.onBackButton(alertDialog);
        }
    };

    /**
     * The merchant key is taken from the "key" parameter of the post data, for example
     * "key=k1&txnid=t1" gives "k1".
     */
    public void makePayment(Activity reference, String postData, View paymentView) {
        PayULogger.logDebug("MakePAyment Tezwrapper " + postData);
        gPay = GPay.getInstance();
        gPay.makePayment(reference, postData, payUCallback, PayUUtils.parseQueryString(postData).get("key"), paymentView);
    }

}
