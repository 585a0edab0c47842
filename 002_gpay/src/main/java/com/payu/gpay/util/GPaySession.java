/*
 * Holds process-wide payment state in a single enum constant that other classes read and write
 * with no locking. GPayUtils.loadUrlsFromMetadata writes the two URLs, and its showProgress gets
 * the custom dialog view from here. PaymentHandler and PaymentWebInterface send every result to
 * the stored callback. Values last until they are replaced, so one flow can see settings left by
 * an earlier one.
 */
package com.payu.gpay.util;

import android.view.View;

import com.payu.gpay.FlowType;
import com.payu.gpay.callbacks.PayUGPayCallback;

public enum GPaySession {
    /**
     * The only constant, so every caller shares the same fields.
     */
    SINGLETON;
    /**
     * Empty until loadUrlsFromMetadata stores the configured URL.
     */
    private String webServiceUrl = "";
    private String postUrl;
    private FlowType currentPaymentType;
    /**
     * When null, both handlers skip notifying and the result is dropped.
     */
    private PayUGPayCallback payUGPayCallback;
    private MerchantPaymentType paymentTypeForMerchant;
    /**
     * Null makes showProgress apply its default dialog settings.
     */
    private View payUCustomDialogView;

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
