// Stand-in for the Google Pay in-app client's entry point.
package com.google.android.apps.nbu.paisa.inapp.client.api;

public class Wallet {
    public static PaymentsClient getPaymentsClient() {
        return new PaymentsClient();
    }
}
