/*
 * Turns a caller's InvocationHandler into a PayUGPayCallbackInterface through a dynamic proxy. It
 * then passes every PayUGPayCallback event on to that proxy. The availability check and payment
 * both go through the GPay singleton with this one callback. makePayment takes the merchant key
 * from the post data.
 */
package com.payu.gpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.payu.gpay.callbacks.PayUGPayCallback;
import com.payu.gpay.callbacks.PayUGPayCallbackInterface;
import com.payu.gpay.utils.GPayHelper;
import com.payu.gpay.utils.PayULogger;
import com.payu.gpay.utils.PaymentConfig;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class GPayWrapper {

    private PayUGPayCallbackInterface callbackInterface;
    private GPay gPay;
    /**
     * Most events run the base implementation and then forward; the two initialisation events log
     * instead of calling super.
     */
    private PayUGPayCallback callback = new PayUGPayCallback() {
        @Override
        public void onPaymentSuccess(String payUResponse, String merchantResponse) {
            super.onPaymentSuccess(payUResponse, merchantResponse);
            callbackInterface.onPaymentSuccess(payUResponse, merchantResponse);
        }

        @Override
        public void onPaymentFailure(String payUResponse, String merchantResponse) {
            super.onPaymentFailure(payUResponse, merchantResponse);
            callbackInterface.onPaymentFailure(payUResponse, merchantResponse);
        }


        @Override
        public void onPaymentInitialisationSuccess() {
            PayULogger.log(" GPay onPaymentInitialisationSuccess");
            callbackInterface.onPaymentInitialisationSuccess();
        }

        @Override
        public void onPaymentInitialisationFailure(final int errorCode, final String errorMessage) {
            PayULogger.log(" GPay onPaymentInitialisationFailure");
            callbackInterface.onPaymentInitialisationFailure(errorCode, errorMessage);
        }

        @Override
        public void onGpayErrorReceived(int errorCode, String statusMessage) {
            super.onGpayErrorReceived(errorCode, statusMessage);
            callbackInterface.onGpayErrorReceived(errorCode, statusMessage);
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

    /**
     * Each interface call on the proxy reaches handler.invoke with its Method and arguments, so
     * the handler alone decides what each event does.
     */
    public GPayWrapper(final InvocationHandler handler) {
        callbackInterface = (PayUGPayCallbackInterface) Proxy.newProxyInstance(PayUGPayCallbackInterface.class.getClassLoader(), new Class[]{PayUGPayCallbackInterface.class}, handler);
    }


    /**
     * context must be an Activity, because the cast throws ClassCastException otherwise; the
     * callback is also placed in the shared config before delegation.
     */
    public void checkForPaymentAvailability(final Context context, final String payuPaymentOptionHash, final String merchantKey, final String merchantUserCredentials) {
        gPay = GPay.getInstance();
        PayULogger.log("In tezwrapper checkTezEligibility context " + context.getPackageName());
        PayULogger.log("paymentOptionHash " + payuPaymentOptionHash + "       merchantKey " + merchantKey + "       user_credentials " + merchantUserCredentials);
        PaymentConfig.SINGLETON.setPayUGPayCallback(callback);
        gPay.checkForPaymentAvailability((Activity) context, callback, payuPaymentOptionHash, merchantKey, merchantUserCredentials);
    }

    public void makePayment(Activity activity, String postData, View loaderView) {

        PayULogger.log("MakePAyment Tezwrapper " + postData);
        gPay = GPay.getInstance();
        // The key is read from the "key" parameter of the form-encoded post data; a missing key
        // gives whatever parsePostData returns for that lookup.
        String merchantKey = GPayHelper.parsePostData(postData).get("key");
        gPay.makePayment(activity, postData, callback, merchantKey, loaderView);
    }
}
