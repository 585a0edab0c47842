package com.payu.gpay.callbacks;

import android.app.AlertDialog;

/**
 * Events the SDK reports through GPayConfig.SINGLETON.getPayUGPayCallback(), and only when that
 * callback is non-null. The UPI verify path always passes null as merchantResponse. A missing live
 * activity or UPI app at launch is reported as onGpayErrorReceived with code 103.
 */
public interface PayUGPayCallbackInterface
{
    /**
     * Callback after successful transaction with following params
     *
     * @param payuTxnResponse - PayU response
     * @param merchantResponse - merchant response
     *
     */
    void onPaymentSuccess(String payuTxnResponse, String merchantResponse);
    /**
     * Callback after failure of transaction with following params
     *
     * @param payuTxnResponse - PayU response
     * @param merchantResponse - merchant response
     *
     */
    void onPaymentFailure(String payuTxnResponse, String merchantResponse);

    /**
     * Callback on successful initialisation of the payment
     */
    void onPaymentInitialisationSuccess();

    /**
     * Callback on failed initialisation of the payment
     */
    void onPaymentInitialisationFailure(int errorCode, String errorMessage);

    /**
     * Callback for error receive from gpay api.
     * @param errorCode - Error code
     * @param description - Error description
     */
    void onGpayErrorReceived(int errorCode, String description);

    /**
     * Callback to notify user has approved to leave  from the back press.
     */
    void onBackApprove();

    /**
     * Callback to notify user has declined to leave  from the back press.
     */
    void onBackDismiss();

    /**
     * Callback to notify that the payment has been terminated.
     */

    void onPaymentTerminate();

    /**
     * Callback after user clicks back button, with the builder of the confirmation alert dialog.
     */
    void onBackButton(AlertDialog.Builder builder);

}
