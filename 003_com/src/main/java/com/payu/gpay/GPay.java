package com.payu.gpay;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;

import com.payu.gpay.callbacks.PayUGPayCallback;
import com.payu.gpay.util.MerchantPaymentType;
import com.payu.gpay.utils.PaymentConfig;

/**
 * This is the entry point for availability checks and payments, reached through getInstance.
 */
public class GPay {

    /**
     * To access functions of {@link GPay} instance has to be created using this singleton
     **/
    private static GPay instance;
    public static String cb_version_name;

    public static String upi_sdk_version;

    /**
     * The constructor is private so the only way to get an instance is through getInstance.
     */
    private GPay() {

    }

    /**
     * <p>
     * Static function to return {@link GPay} instance
     * </p>
     *
     * @return {@link GPay} instance
     */
    public static GPay getInstance() {
        // The whole check-and-create step runs under the class lock, so concurrent first callers
        // all get the same instance.
        synchronized (GPay.class) {

            if (instance == null) {
                instance = new GPay();
            }

            return instance;
        }
    }

    /**
     * Use this method to check for GPay Availability
     */
    public void checkForPaymentAvailability(Activity activity,
                                            PayUGPayCallback callback,
                                            String paymentOptionHash,
                                            String merchantKey,
                                            String user_credentials) {

        // Each check uses a fresh handler, so no handler state carries over between calls.
        PayUGPayHandler payUGPayHandler = new PayUGPayHandler();

        payUGPayHandler.checkPaymentAvailability(activity, callback, paymentOptionHash, merchantKey, user_credentials);
    }

    /**
     * Use this method to start a payment
     *
     * @param payUGPayCallback {@link PayUGPayCallback} to return the Result
     * @param postData         postData String
     * @param activity         Activity Context
     * @param merchantKey      merchant key
     * @param loadingDialogView View use to access the loading dialog
     */
    public void makePayment(Activity activity,
                            String postData,
                            PayUGPayCallback payUGPayCallback,
                            String merchantKey,
                            View loadingDialogView) {

        /**
         * Making both payments allowed as default
         */
        makePayment(activity, postData, payUGPayCallback, merchantKey, loadingDialogView, MerchantPaymentType.CARDS_UPI_BOTH);
    }

    /**
     * @param payUGPayCallback {@link PayUGPayCallback} to return the Result
     * @param postData         postData String
     * @param activity         Activity Context
     * @param merchantKey      merchant key
     * @param loadingDialogView View use to access the loading dialog
     * @param paymentType      payment types allowed for the merchant
     */
    public void makePayment(Activity activity,
                            String postData,
                            PayUGPayCallback payUGPayCallback,
                            String merchantKey,
                            View loadingDialogView,
                            @NonNull MerchantPaymentType paymentType) {

        /**
         * Set the MerchantPaymentType from the SDK
         */
        PaymentConfig.SINGLETON.setPaymentTypeForMerchant(paymentType);

        // The payment type is stored on the shared PaymentConfig before the handler starts, so the
        // handler sees it. It remains set for later calls until another payment changes it.
        PayUGPayHandler payUGPayHandler = new PayUGPayHandler();

        /* Start payment */
        payUGPayHandler.initiatePayment(activity,
                postData,
                payUGPayCallback,
                merchantKey,
                loadingDialogView);
    }
}
