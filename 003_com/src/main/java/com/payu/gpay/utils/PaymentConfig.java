/*
 * Holds SDK-wide state in the single SINGLETON enum constant: the current flow type, the merchant
 * payment type, the result callback, an optional custom progress dialog view and the two endpoint
 * URLs. GPayUtils.loadMetaData fills in the URLs; the other fields are set and read through plain
 * accessors, and each value stays until it is overwritten.
 */
package com.payu.gpay.utils;

import android.view.View;

import com.payu.gpay.FlowType;
import com.payu.gpay.util.MerchantPaymentType;
import com.payu.gpay.callbacks.PayUGPayCallback;

public enum  PaymentConfig {

    /**
     * The only constant, so every caller reads and writes the same fields.
     */
    SINGLETON;

    private FlowType currentPaymentType;
    private MerchantPaymentType paymentTypeForMerchant;
    private PayUGPayCallback payUGPayCallback;
    private View payUCustomDialogView;

    /**
     * Starts as "" while postUrl starts as null, so reads made before loadMetaData succeeds return
     * different empty values for the two URLs.
     */
    private String webServiceUrl = "";
    private String postUrl;

    public MerchantPaymentType getPaymentTypeForMerchant() {
        return paymentTypeForMerchant;
    }

    public void setPaymentTypeForMerchant(MerchantPaymentType paymentTypeForMerchant) {
        this.paymentTypeForMerchant = paymentTypeForMerchant;
    }

    public FlowType getCurrentPaymentType() {
        return currentPaymentType;
    }

    public void setCurrentPaymentType(FlowType currentPaymentType) {
        this.currentPaymentType = currentPaymentType;
    }

    public String getWebServiceUrl() {
        return webServiceUrl;
    }

    public void setWebServiceUrl(String webServiceUrl) {
        this.webServiceUrl = webServiceUrl;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public PayUGPayCallback getPayUGPayCallback() {
        return payUGPayCallback;
    }

    public void setPayUGPayCallback(PayUGPayCallback payUGPayCallback) {
        this.payUGPayCallback = payUGPayCallback;
    }

    public View getPayUCustomDialogView() {
        return payUCustomDialogView;
    }

    public void setPayUCustomDialogView(View payUCustomDialogView) {
        this.payUCustomDialogView = payUCustomDialogView;
    }
}
