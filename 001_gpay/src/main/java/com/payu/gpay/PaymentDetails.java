package com.payu.gpay;

import android.os.Parcel;
import android.os.Parcelable;

import com.payu.socketverification.socket.SocketPaymentResponse;

/**
 * Parcelable carrier for a payment result, including the socket response object.
 */
public class PaymentDetails implements Parcelable {

    private Boolean eligible;
    private String upiId;
    private String merchantId;
    private String customerId;
    private String orderId;
    private String bankRef;
    private String status;
    private String message;
    private String paymentId;
    private String paymentMethod;
    private SocketPaymentResponse responseObject;

    public PaymentDetails() {
    }

    /**
     * Reads must follow exactly the order writeToParcel writes. Adding, removing or reordering a
     * field requires changing both together, or every later field reads the wrong value.
     */
    protected PaymentDetails(Parcel in) {
        upiId = in.readString();
        merchantId = in.readString();
        customerId = in.readString();
        orderId = in.readString();
        bankRef = in.readString();
        status = in.readString();
        message = in.readString();
        paymentMethod = in.readString();
        paymentId = in.readString();
        eligible = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // SocketPaymentResponse's own class loader is passed so the nested Parcelable can be
        // recreated outside the framework's default loader.
        responseObject = in.readParcelable(SocketPaymentResponse.class.getClassLoader());
    }

    public Boolean getEligible() {
        return eligible;
    }

    public void setEligible(Boolean eligible) {
        this.eligible = eligible;
    }

    public String getUpiId() {
        return upiId;
    }

    public void setUpiId(String upiId) {
        this.upiId = upiId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getBankRef() {
        return bankRef;
    }

    public void setBankRef(String bankRef) {
        this.bankRef = bankRef;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public SocketPaymentResponse getResponse() {
        return responseObject;
    }

    public void setResponse(SocketPaymentResponse response) {
        this.responseObject = response;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    @Override
    public int describeContents() {
        // 0 means the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(upiId);
        dest.writeString(merchantId);
        dest.writeString(customerId);
        dest.writeString(orderId);
        dest.writeString(bankRef);
        dest.writeString(status);
        dest.writeString(message);
        dest.writeString(paymentMethod);
        dest.writeString(paymentId);
        dest.writeValue(eligible);
        // flags are passed through so the nested object is written under the same flags as its
        // parent.
        dest.writeParcelable(responseObject, flags);
    }

    /**
     * Parcel locates this through a public static final field that must be named CREATOR. Renaming
     * it breaks unparcelling.
     */
    public static final Creator<PaymentDetails> CREATOR = new Creator<PaymentDetails>() {
        @Override
        public PaymentDetails createFromParcel(Parcel in) {
            return new PaymentDetails(in);
        }

        @Override
        public PaymentDetails[] newArray(int size) {
            return new PaymentDetails[size];
        }
    };
}
