/*
 * Holds the values for one UPI payment request, mostly as strings plus a nested socket response
 * object, and lets Android pass them between components as a Parcelable. Callers fill it through
 * the setters. writeToParcel flattens the fields into a Parcel, and CREATOR rebuilds a new
 * instance through the Parcel constructor, which reads them back. A Parcel carries values by
 * position, not by name, so both sides must handle the same fields in the same order.
 */
package com.payu.gpay;

import android.os.Parcel;
import android.os.Parcelable;

import com.payu.socketverification.socket.SocketPaymentResponse;

public class PaymentParams implements Parcelable {

    private String merchantName;
    private String returnUrl;
    private String merchantVpa;
    private String referenceId;
    /**
     * Stored as the given text; nothing in this class parses or checks it.
     */
    private String amount;
    private String txnId;
    private String vpaRegex;
    private SocketPaymentResponse socketParams;
    private String mcc;
    private String allowedCardNetworks;
    /**
     * Boxed Boolean, so it stays null rather than false until setCardSupported is called.
     */
    private Boolean cardSupported;


    public PaymentParams() {
    }

    public Boolean getCardSupported() {
        return cardSupported;
    }

    public void setCardSupported(Boolean cardSupported) {
        this.cardSupported = cardSupported;
    }

    public String getAllowedCardNetworks() {
        return allowedCardNetworks;
    }

    public void setAllowedCardNetworks(String allowedCardNetworks) {
        this.allowedCardNetworks = allowedCardNetworks;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String getMerchantVpa() {
        return merchantVpa;
    }

    public void setMerchantVpa(String merchantVpa) {
        this.merchantVpa = merchantVpa;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTxnId() {
        return txnId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: the strings first, then the
     * nested parcelable. The nested value is read with its own class's loader so its type can be
     * found while unparcelling.
     */
    protected PaymentParams(Parcel in) {
        merchantName = in.readString();
        returnUrl = in.readString();
        merchantVpa = in.readString();
        referenceId = in.readString();
        amount = in.readString();
        txnId = in.readString();
        vpaRegex = in.readString();
        mcc=in.readString();
        allowedCardNetworks = in.readString();
        cardSupported = (Boolean) in.readValue(Boolean.class.getClassLoader());
        socketParams=in.readParcelable(SocketPaymentResponse.class.getClassLoader());
    }

    public void setVpaRegex(String vpaRegex) {
        this.vpaRegex = vpaRegex;
    }

    public SocketPaymentResponse getSocketParams() {
        return socketParams;
    }

    public void setSocketParams(SocketPaymentResponse socketParams) {
        this.socketParams = socketParams;
    }

    /**
     * Android's parcel machinery looks this static field up by name to recreate single instances
     * and arrays, so it must keep this name and type.
     */
    public static final Creator<PaymentParams> CREATOR = new Creator<PaymentParams>() {
        @Override
        public PaymentParams createFromParcel(Parcel in) {
            return new PaymentParams(in);
        }

        @Override
        public PaymentParams[] newArray(int size) {
            return new PaymentParams[size];
        }
    };

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(merchantName);
        dest.writeString(returnUrl);
        dest.writeString(merchantVpa);
        dest.writeString(referenceId);
        dest.writeString(amount);
        dest.writeString(txnId);
        dest.writeString(vpaRegex);
        dest.writeString(mcc);
        dest.writeString(allowedCardNetworks);
        dest.writeValue(cardSupported);
        dest.writeParcelable(socketParams,flags);
    }
}
