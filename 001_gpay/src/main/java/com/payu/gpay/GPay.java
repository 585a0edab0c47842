package com.payu.gpay;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.payu.gpay.callbacks.PayUGPayCallback;
import com.payu.gpay.util.GPayConfig;
import com.payu.gpay.util.MerchantPaymentType;

public class GPay {

    public static String cb_version_name;
    public static String upi_sdk_version;
    private static GPay instance;

    private GPay() {

    }

    public static GPay getInstance() {
        // Locking on the class makes concurrent first calls share one instance instead of each
        // creating its own.
        synchronized (GPay.class) {
            if (instance == null) {
                instance = new GPay();
            }
            return instance;
        }
    }

    public void checkForPaymentAvailability(Activity activity, PayUGPayCallback callback, String paymentOptionHash,
                                            String merchantKey, String user_credentials) {

        // Each availability check gets a fresh GPayProcessor; none is kept on the singleton.
        GPayProcessor processor = new GPayProcessor();
        processor.startAvailabilityCheck(activity, callback, paymentOptionHash, merchantKey, user_credentials);

    }

    /**
     * Make the payment
     *
     * @param activity          Activity context
     * @param postData          Post data string
     * @param payUGPayCallback  Payment status callback
     * @param merchantKey       Merchant key
     * @param loadingDialogView Loading dialog view while service bind
     */
    public void makePayment(Activity activity, String postData, PayUGPayCallback payUGPayCallback,
                            String merchantKey, View loadingDialogView) {
        // Defaults to CARDS_UPI_BOTH, so this overload also replaces any payment type an earlier
        // call left in GPayConfig.
        makePayment(activity, postData, payUGPayCallback, merchantKey, loadingDialogView, MerchantPaymentType.CARDS_UPI_BOTH);
    }

    /**
     * A makePayment api which takes the type of merchant.
     * This is used to indicate what type of payments is allowed to apply on the order.
     * @param activity Activity context
     * @param postData Post data string
     * @param payUGPayCallback Payment status callback
     * @param merchantKey Merchant key
     * @param loadingDialogView Loading dialog view while service bind
     * @param paymentType Type of payments that can be enabled
     */
    public void makePayment(Activity activity, String postData, PayUGPayCallback payUGPayCallback,
                            String merchantKey, View loadingDialogView, @NonNull MerchantPaymentType paymentType)
    {
        // The payment type goes on the shared GPayConfig singleton rather than to the processor,
        // so it stays in effect after this call until the next makePayment overwrites it.
        GPayConfig.SINGLETON.setPaymentTypeForMerchant(paymentType);
        GPayProcessor processor = new GPayProcessor();
        processor.startPaymentFlow(activity, postData, payUGPayCallback, merchantKey, loadingDialogView);
    }
}
