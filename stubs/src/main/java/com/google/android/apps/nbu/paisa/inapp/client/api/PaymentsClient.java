// Stand-in for the Google Pay in-app client. The Google Pay app is a device program and is not rebuilt:
// its stand-in is the installed package com.google.android.apps.nbu.paisa.user, whose application
// meta-data holds true under "UPI" or "CARD" when it can pay that way in-app.
package com.google.android.apps.nbu.paisa.inapp.client.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.NoSuchAlgorithmException;

public class PaymentsClient {

    public static final String GOOGLE_PAY_PACKAGE = "com.google.android.apps.nbu.paisa.user";
    public static final String PAY_ACTION = "com.google.android.apps.nbu.paisa.inapp.PAY";
    public static final String REQUEST_EXTRA = "paymentDataRequest";

    /**
     * Ready when the app is installed and its meta-data allows the request's first payment method type.
     * An installed app without meta-data offers no in-app service: the task fails, as it does when
     * the service can't be reached.
     */
    public Task<Boolean> isReadyToPay(Activity activity, String isReadyToPayRequestJson) throws NoSuchAlgorithmException {
        boolean ready;
        try {
            String type = new JSONObject(isReadyToPayRequestJson).getJSONArray("allowedPaymentMethods")
                    .getJSONObject(0).getString("type");
            Bundle metaData = activity.getPackageManager()
                    .getApplicationInfo(GOOGLE_PAY_PACKAGE, PackageManager.GET_META_DATA).metaData;
            if (metaData == null) {
                return new Task<>(null, new IllegalStateException("Google Pay offers no in-app service"));
            }
            ready = metaData.getBoolean(type);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            ready = false;
        }
        return new Task<>(ready);
    }

    /** Opens the app's payment sheet; its answer comes back to the activity's onActivityResult. */
    public void loadPaymentData(Activity activity, String paymentDataRequestJson, int requestCode) throws NoSuchAlgorithmException {
        Intent intent = new Intent(PAY_ACTION).setPackage(GOOGLE_PAY_PACKAGE).putExtra(REQUEST_EXTRA, paymentDataRequestJson);
        activity.startActivityForResult(intent, requestCode);
    }
}
