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

/**
 * Lets a caller drive GPay through a java.lang.reflect.InvocationHandler instead of a
 * PayUGPayCallback subclass. The constructor wraps the handler in a dynamic proxy of
 * PayUGPayCallbackInterface. A private PayUGPayCallback forwards each event to that proxy, calling
 * the base method first for every event except the two initialisation ones. Both public methods
 * get the GPay singleton and pass it this forwarding callback.
 */
public class GPayWrapper {

    private GPay gpay;
    private PayUGPayCallbackInterface callbackInterface;

    /**
     * Every method call on callbackInterface reaches callback.invoke with the matching interface
     * Method and its arguments.
     */
    public GPayWrapper(InvocationHandler callback) {
        callbackInterface = (PayUGPayCallbackInterface) Proxy.newProxyInstance(PayUGPayCallbackInterface.class.getClassLoader(), new Class[]{PayUGPayCallbackInterface.class}, callback);
    }

    public void checkForPaymentAvailability(Context context, String merchantHash, String merchantKey, String userCred) {
        gpay = GPay.getInstance();
        PayULogger.logDebug("In tezwrapper checkTezEligibility context " + context.getPackageName());
        PayULogger.logDebug("paymentOptionHash " + merchantHash + "       merchantKey " + merchantKey + "       user_credentials " + userCred);
        // The callback is stored in GPayConfig here before GPay passes it on to
        // requestPaymentOptionCheck, which stores it again.
        GPayConfig.SINGLETON.setPayUGPayCallback(payUGPayCallback);
        // context must be an Activity, or the cast throws ClassCastException. The earlier
        // getPackageName call also requires it to be non-null.
        gpay.checkForPaymentAvailability((Activity) context, payUGPayCallback, merchantHash, merchantKey, userCred);
    }

    public void makePayment(Activity activity, String postData, View dialog) {
        PayULogger.logDebug("MakePAyment Tezwrapper " + postData);
        gpay = GPay.getInstance();
        // The merchant key comes from the "key" query parameter; for example, "key=abc&txnid=t1"
        // gives "abc". This overload uses GPay's default CARDS_UPI_BOTH payment type.
        String merchantKey = PayUUtils.parseQueryString(postData).get("key");
        gpay.makePayment(activity, postData, payUGPayCallback, merchantKey, dialog);
    }

    /**
     * Field initializers run before the constructor body, so this object exists before
     * callbackInterface is assigned. Any event forwarded after construction finds both fields set.
     */
    private PayUGPayCallback payUGPayCallback = new PayUGPayCallback() {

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

        // The two initialisation events only log and forward; they never call the base class
        // method, unlike the other overrides.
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
            callbackInterface.onGpayErrorReceived(errorCode, errorMessage);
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
        public void onBackButton(AlertDialog.Builder dialog) {
            super.onBackButton(dialog);
            callbackInterface.onBackButton(dialog);
        }
    };
}
