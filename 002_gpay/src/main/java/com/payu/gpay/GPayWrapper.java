/*
 * Exposes GPay availability checks and payments to callers that supply only a java.lang.reflect
 * InvocationHandler. Each call fetches the GPay instance and hands it the internal gpayCallback,
 * which relays every event to a dynamic proxy. The caller's handler therefore receives each event
 * as an invoke call carrying the PayUGPayCallbackInterface method and its arguments.
 */
package com.payu.gpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.payu.gpay.callbacks.PayUGPayCallback;
import com.payu.gpay.callbacks.PayUGPayCallbackInterface;
import com.payu.gpay.util.GPaySession;
import com.payu.gpay.util.GPayUtils;
import com.payu.gpay.util.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class GPayWrapper {

    private GPay gPay;
    private PayUGPayCallbackInterface callbackInterface;

    /**
     * Any method called on callbackInterface, including equals, hashCode and toString, reaches the
     * handler's invoke.
     */
    public GPayWrapper(InvocationHandler callbackHandler) {
        this.callbackInterface = (PayUGPayCallbackInterface)
                Proxy.newProxyInstance(
                        PayUGPayCallbackInterface.class.getClassLoader(),
                        new Class[] { PayUGPayCallbackInterface.class },
                        callbackHandler);
    }

    /**
     * context must be an Activity, since it is cast before use; the callback is stored in
     * GPaySession here and passed on as well.
     */
    public void checkForPaymentAvailability(Context context, String paymentOptionHash, String merchantKey, String user_credentials) {
        gPay = GPay.getInstance();
        Logger.logVerbose("In tezwrapper checkTezEligibility context " + context.getPackageName());
        Logger.logVerbose("paymentOptionHash " + paymentOptionHash + "       merchantKey " + merchantKey
                + "       user_credentials " + user_credentials);
        GPaySession.SINGLETON.setPayUGPayCallback(gpayCallback);
        gPay.checkForPaymentAvailability(((Activity) context), gpayCallback, paymentOptionHash, merchantKey, user_credentials);
    }


    /**
     * The merchant key comes from the key parameter of postData, so key=K&txnid=T gives K.
     */
    public void makePayment(Activity activity, String postData, View dialogView) {
        Logger.logVerbose("MakePAyment Tezwrapper "+ postData);
        gPay = GPay.getInstance();
        gPay.makePayment(activity, postData, gpayCallback, GPayUtils.parseQuery(postData).get("key"), dialogView);
    }


    /**
     * Forwards every GPay callback to {@link #callbackInterface}.
     */
    private PayUGPayCallback gpayCallback = new PayUGPayCallback() {
        // This field is initialised before the constructor body runs, but callbackInterface is
        // read only when a method is called, so the proxy set by the constructor is the one used.
        @Override
        public void onPaymentSuccess(String payuResponse, String merchantResponse) {
            super.onPaymentSuccess(payuResponse, merchantResponse);
            callbackInterface.onPaymentSuccess(payuResponse, merchantResponse);
        }

        @Override
        public void onPaymentFailure(String payuResponse, String merchantResponse) {
            super.onPaymentFailure(payuResponse, merchantResponse);
            callbackInterface.onPaymentFailure(payuResponse, merchantResponse);
        }


        @Override
        public void onPaymentInitialisationSuccess() {
            // Unlike the other overrides, the two initialisation methods do not call the
            // superclass method; they only log and forward.
            Logger.logVerbose(" GPay "+ "onPaymentInitialisationSuccess");
            callbackInterface.onPaymentInitialisationSuccess();
        }

        @Override
        public void onPaymentInitialisationFailure(int errorCode, String msg) {
            Logger.logVerbose(" GPay "+ "onPaymentInitialisationFailure");
            callbackInterface.onPaymentInitialisationFailure(errorCode, msg);
        }


        @Override
        public void onGpayErrorReceived(int errorCode, String msg) {
            super.onGpayErrorReceived(errorCode, msg);
            callbackInterface.onGpayErrorReceived(errorCode, msg);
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
        public void onBackButton(AlertDialog.Builder alertDialogBuilder) {
            super.onBackButton(alertDialogBuilder);
            callbackInterface.onBackButton(alertDialogBuilder);
        }
    };
}
