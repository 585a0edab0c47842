package com.payu.gpay;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.payu.gpay.callbacks.PayUGPayCallback;
import com.payu.gpay.util.GPayConfig;
import com.payu.gpay.util.MerchantPaymentType;

/**
 * Entry point for the GPay flow. Each call creates a new GPayPaymentHandler, so handler state such
 * as readiness statuses and post data is never carried over between calls.
 */
public class GPay {

    private static GPay instance;
    public static String upi_sdk_version;
    public static String cb_version_name;

    private GPay() {

    }

    /**
     * Lazily creates the one shared instance. Locking on the class object stops two threads from
     * each creating an instance.
     */
    public static GPay getInstance() {

        synchronized (GPay.class) {
            if (instance == null)
                instance = new GPay();
            return instance;
        }
    }

    public void checkForPaymentAvailability(Activity activity, PayUGPayCallback gPayCallback, String paymentOptionHash, String merchantKey, String userCred) {

        new GPayPaymentHandler().requestPaymentOptionCheck(activity, gPayCallback, paymentOptionHash, merchantKey, userCred);
    }


    /**
     * @param activity            - Pass either activty reference.
     * @param postData            - Payment Post Data
     * @param payUGPayCallback    - Callback Reference
     * @param merchantKey         - Merchant Key
     * @param loadingDialog       - to use the present loading dialog pass the loading view which is being used in the loading screen. optional
     * @param paymentTypeForMerch -to use GPay payment set as per requirement
     *                            - CARDS_ONLY : Only card payments through native gpay
     *                            - UPI_ONLY : Only UPI payments through native gpay
     *                            - CARDS_UPI_BOTH : Both UPI and Card payments through native gpay
     */
    public void makePayment(Activity activity, String postData, PayUGPayCallback payUGPayCallback, String merchantKey, View loadingDialog, @NonNull MerchantPaymentType paymentTypeForMerch) {
        // The payment type must be stored before the handler starts, because the handler reads it
        // to decide which readiness checks to run and which flow to pick.
        GPayConfig.SINGLETON.setPaymentTypeForMerchant(paymentTypeForMerch);
        new GPayPaymentHandler().initiatePayment(activity, postData, payUGPayCallback, merchantKey, loadingDialog);
    }

    /**
     * @param activity         - Pass either activty reference.
     * @param postData         - Payment Post Data
     * @param payUGPayCallback - Callback Reference
     * @param merchantKey      - Merchant Key
     * @param loadingDialog    - to use the present loading dialog pass the loading view which is being used in the loading screen. optional
     */
    public void makePayment(Activity activity, String postData, PayUGPayCallback payUGPayCallback, String merchantKey, View loadingDialog) {
        // Defaults to CARDS_UPI_BOTH, so both UPI and card readiness are checked.
        makePayment(activity, postData, payUGPayCallback, merchantKey, loadingDialog, MerchantPaymentType.CARDS_UPI_BOTH);
    }
}
