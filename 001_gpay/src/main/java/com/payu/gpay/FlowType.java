/*
 * Maps each payment flow to the flow-type string that startMakePayment appends to the payment post
 * data.
 */
package com.payu.gpay;

public enum FlowType {
    IN_APP("INAPP"), INTENT("INTENT"), CARD("GPAYCARDS");

    private String paymentType;

    FlowType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getPaymentType() {
        return paymentType;
    }
}
