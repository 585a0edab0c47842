/*
 * Routes a host app's availability checks and payment requests to a new GPayTransactionHandler on
 * every call, behind a single lazily created GPay instance. makePayment first writes the chosen
 * MerchantPaymentType into GPaySession and then starts the payment. The five-argument overload
 * passes CARDS_UPI_BOTH as that type.
 */
package com.payu.gpay;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.payu.gpay.callbacks.PayUGPayCallback;
import com.payu.gpay.util.GPaySession;
import com.payu.gpay.util.MerchantPaymentType;

public class GPay {
    public static String cb_version_name;
    public static String upi_sdk_version;
    private static GPay instance;

    private GPay() {

    }

    /**
     * Locking on the class gives concurrent first callers the same instance. The lock is taken on
     * every call, not only on the first one.
     */
    public static GPay getInstance() {
        synchronized (GPay.class) {
            if (instance == null) {
                instance = new GPay();

            }
            return instance;
        }

    }

    public void checkForPaymentAvailability(Activity activity, PayUGPayCallback callback, String paymentOptionHash, String merchantKey, String user_credentials) {
        GPayTransactionHandler gPayTransactionHandler = new GPayTransactionHandler();
        gPayTransactionHandler.checkPaymentAvailability(activity, callback, paymentOptionHash, merchantKey, user_credentials);
    }

    public void makePayment(Activity activity, String postData, PayUGPayCallback payUGPayCallback, String merchantKey, View loadingDialogView) {
        makePayment(activity, postData, payUGPayCallback, merchantKey, loadingDialogView, MerchantPaymentType.CARDS_UPI_BOTH);
    }

    public void makePayment(Activity activity, String postData, PayUGPayCallback payUGPayCallback, String merchantKey, View loadingDialogView, @NonNull MerchantPaymentType paymentType) {
        // The type is stored before startPayment runs, so it is already in the session when the
        // payment begins.
        GPaySession.SINGLETON.setPaymentTypeForMerchant(paymentType);
        GPayTransactionHandler gPayTransactionHandler = new GPayTransactionHandler();
        gPayTransactionHandler.startPayment(activity, postData, payUGPayCallback, merchantKey, loadingDialogView);
    }
}
