/*
 * Holds process-wide payment settings in a single enum constant, so every caller reads and writes
 * the same instance. It stores the endpoint URLs that PayUUtils.readMetaDataUrls fills, the result
 * callback, an optional custom progress view, the current flow type and the merchant's allowed
 * payment methods. Each member is a plain getter or setter with no checks, so values keep whatever
 * was last set.
 */
package com.payu.gpay.util;

import android.view.View;

import com.payu.gpay.FlowType;
import com.payu.gpay.callbacks.PayUGPayCallback;

public enum GPayConfig {
    SINGLETON;

    /**
     * The web service URL starts as an empty string and every other field starts as null until a
     * setter runs.
     */
    private String webServiceUrl = "",
            postUrl;
    private PayUGPayCallback payUGPayCallback;
    private View payUCustomDialogView;
    private FlowType currentPaymentType;
    private MerchantPaymentType paymentTypeForMerchant;

    public MerchantPaymentType getPaymentTypeForMerchant() {
        return paymentTypeForMerchant;
    }

    public void setPaymentTypeForMerchant(MerchantPaymentType merchantPaymentType) {
        this.paymentTypeForMerchant = merchantPaymentType;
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
