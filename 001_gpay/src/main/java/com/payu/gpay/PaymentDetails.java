/*
 * Holds the payment details of one transaction (amount, transaction id, merchant VPA and name,
 * card support, socket parameters and more) so they can be passed between Android components as a
 * Parcelable. The Parcel constructor and writeToParcel must read and write the fields in exactly
 * the same order, and CREATOR uses that constructor to rebuild instances.
 */
package com.payu.gpay;

import android.os.Parcel;
import android.os.Parcelable;

import com.payu.socketverification.socket.SocketPaymentResponse;

public class PaymentDetails implements Parcelable {

    private Boolean cardSupported;
    private String allowedCardNetworks;
    private String returnUrl;
    private String merchantVpa;
    private String referenceId;
    private String amount;
    private String txnId;
    private String vpaRegex;
    private String merchantName;
    private String mcc;
    private SocketPaymentResponse socketParams;

    public PaymentDetails() {
    }

    /**
     * Reads fields in write order, which differs from declaration order: mcc comes before
     * merchantName. Any field added must go at the same position on both sides.
     */
    protected PaymentDetails(Parcel in) {
        allowedCardNetworks = in.readString();
        returnUrl = in.readString();
        merchantVpa = in.readString();
        referenceId = in.readString();
        amount = in.readString();
        txnId = in.readString();
        vpaRegex = in.readString();
        mcc = in.readString();
        merchantName = in.readString();
        // Read as a nullable value, so a null cardSupported survives the round trip.
        cardSupported = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // The class loader of SocketPaymentResponse is needed to recreate the nested Parcelable.
        socketParams = in.readParcelable(SocketPaymentResponse.class.getClassLoader());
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

    public void setVpaRegex(String vpaRegex) {
        this.vpaRegex = vpaRegex;
    }

    public SocketPaymentResponse getSocketParams() {
        return socketParams;
    }

    public void setSocketParams(SocketPaymentResponse socketParams) {
        this.socketParams = socketParams;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor field for field; a mismatch shifts every later
     * value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(allowedCardNetworks);
        dest.writeString(returnUrl);
        dest.writeString(merchantVpa);
        dest.writeString(referenceId);
        dest.writeString(amount);
        dest.writeString(txnId);
        dest.writeString(vpaRegex);
        dest.writeString(mcc);
        dest.writeString(merchantName);
        dest.writeValue(cardSupported);
        dest.writeParcelable(socketParams, flags);
    }

    /**
     * Android calls this to rebuild instances from a Parcel and to allocate typed arrays.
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
