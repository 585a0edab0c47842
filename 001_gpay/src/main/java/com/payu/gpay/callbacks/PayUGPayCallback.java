package com.payu.gpay.callbacks;

import android.app.AlertDialog;

/**
 * Every callback here has an empty body, so a subclass overrides only the events it needs and
 * ignores the rest. The handlers in this package call these methods only when GPayConfig.SINGLETON
 * holds a non-null callback.
 */
public class PayUGPayCallback implements PayUGPayCallbackInterface
{
    /**
     * Callback after successful transaction with following params
     *
     * @param payuResponse - PayU response
     * @param merchantResponse - merchant response
     *
     */
    @Override
    public void onPaymentSuccess(String payuResponse, String merchantResponse)
    {

    }
    /**
     * Callback after failure of transaction with following params
     *
     * @param payuResponse - PayU response
     * @param merchantResponse - merchant response
     *
     */
    @Override
    public void onPaymentFailure(String payuResponse, String merchantResponse)
    {

    }

    /**
     * Callback on successful initialisation of the payment
     */
    @Override
    public void onPaymentInitialisationSuccess()
    {

    }

    /**
     * Callback on failed initialisation of the payment
     */
    @Override
    public void onPaymentInitialisationFailure(int errorCode, String description)
    {

    }

    /**
     * Callback for error receive from gpay api.
     * @param errorCode - Error code
     * @param description - Error description
     */
    @Override
    public void onGpayErrorReceived(int errorCode, String description)
    {

    }

    /**
     * Callback after user clicks back button, with the builder of the confirmation alert dialog.
     */
    @Override
    public void onBackButton(AlertDialog.Builder alertDialogBuilder)
    {

    }

    /**
     * Callback to notify user has approved to leave  from the back press.
     */
    @Override
    public void onBackApprove()
    {

    }

    /**
     * Callback to notify user has declined to leave  from the back press.
     */
    @Override
    public void onBackDismiss()
    {

    }

    /**
     * Callback to notify that the payment has been terminated.
     */
    @Override
    public void onPaymentTerminate()
    {

    }


}
