// Stand-in for the socket-verification library's settings of one push verification.
package com.payu.socketverification.socket;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one push verification's settings as strings. writeToParcel writes them in a fixed order,
 * and the Parcel constructor reads them back in that same order, so a change to one order must be
 * made to the other.
 */
public class SocketPaymentResponse implements Parcelable {

    private String referenceId;
    private String txnId;
    private String upiPushDisabled;
    private String upiServicePollInterval;
    private String sdkUpiPushExpiry;
    private String sdkUpiVerificationInterval;
    private String pushServiceUrl;

    public SocketPaymentResponse() {
    }

    protected SocketPaymentResponse(Parcel in) {
        referenceId = in.readString();
        txnId = in.readString();
        upiPushDisabled = in.readString();
        upiServicePollInterval = in.readString();
        sdkUpiPushExpiry = in.readString();
        sdkUpiVerificationInterval = in.readString();
        pushServiceUrl = in.readString();
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public String getUpiPushDisabled() {
        return upiPushDisabled;
    }

    public void setUpiPushDisabled(String upiPushDisabled) {
        this.upiPushDisabled = upiPushDisabled;
    }

    public String getUpiServicePollInterval() {
        return upiServicePollInterval;
    }

    public void setUpiServicePollInterval(String upiServicePollInterval) {
        this.upiServicePollInterval = upiServicePollInterval;
    }

    public String getSdkUpiPushExpiry() {
        return sdkUpiPushExpiry;
    }

    public void setSdkUpiPushExpiry(String sdkUpiPushExpiry) {
        this.sdkUpiPushExpiry = sdkUpiPushExpiry;
    }

    public String getSdkUpiVerificationInterval() {
        return sdkUpiVerificationInterval;
    }

    public void setSdkUpiVerificationInterval(String sdkUpiVerificationInterval) {
        this.sdkUpiVerificationInterval = sdkUpiVerificationInterval;
    }

    public String getPushServiceUrl() {
        return pushServiceUrl;
    }

    public void setPushServiceUrl(String pushServiceUrl) {
        this.pushServiceUrl = pushServiceUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(referenceId);
        dest.writeString(txnId);
        dest.writeString(upiPushDisabled);
        dest.writeString(upiServicePollInterval);
        dest.writeString(sdkUpiPushExpiry);
        dest.writeString(sdkUpiVerificationInterval);
        dest.writeString(pushServiceUrl);
    }

    public static final Creator<SocketPaymentResponse> CREATOR = new Creator<SocketPaymentResponse>() {
        @Override
        public SocketPaymentResponse createFromParcel(Parcel in) {
            return new SocketPaymentResponse(in);
        }

        @Override
        public SocketPaymentResponse[] newArray(int size) {
            return new SocketPaymentResponse[size];
        }
    };
}
