// Stand-in for the Google Pay in-app client's result reader.
package com.google.android.apps.nbu.paisa.inapp.client.api;

import android.content.Intent;

public class WalletUtils {

    public static final String PAYMENT_DATA_EXTRA = "paymentData";

    /** The payment data JSON that the payment sheet put in its result. */
    public static String getPaymentDataFromIntent(Intent data) {
        return data == null ? null : data.getStringExtra(PAYMENT_DATA_EXTRA);
    }
}
