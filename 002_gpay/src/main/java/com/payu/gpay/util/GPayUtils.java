/*
 * Static helpers used across the payment flow. They parse query strings, decode Base64
 * verification replies and read a status from them, build analytics event JSON with app and device
 * details, and check for the payment app and a UPI option in a server reply. A progress dialog is
 * kept in a static field: showProgress creates or reuses it and hideProgress dismisses and clears
 * it, so calls must pair up. loadUrlsFromMetadata fills the URLs in GPaySession from manifest
 * meta-data.
 */
package com.payu.gpay.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.payu.gpay.GPay;
import com.payu.gpay.PaymentParams;
import com.payu.gpay.R;
import com.payu.payuanalytics.analytics.PayUDeviceAnalytics;
import com.payu.socketverification.widgets.PayUProgressDialog;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class GPayUtils {

    /**
     * Shared by every caller; hideProgress sets it to null, so the next showProgress builds a new
     * one.
     */
    public static PayUProgressDialog progressDialog;

    /**
     * Extract query params from url
     *
     * @param query
     * @return {HashMap<String, String>}
     */
    public static HashMap<String, String> parseQuery(String query) {
        HashMap<String, String> queryPairs = new HashMap<String, String>();
        if (null != query) {
            // StringTokenizer skips empty pieces, so a&&b yields the two tokens a and b.
            StringTokenizer tokenizer = new StringTokenizer(query, "&");
            Logger.logVerbose("Tokens count " + tokenizer.countTokens());
            while (tokenizer.hasMoreTokens()) {
                String pair = tokenizer.nextToken();
                // Example: txnid=T1&amount=10 gives {txnid=T1, amount=10}; flag gives {flag=""};
                // in a=b=c only b is kept.
                String[] keyValue = pair.split("=");
                if (null != keyValue && keyValue.length > 0) {
                    if (null != keyValue[0]) {
                        // A repeated key keeps its last value, since put overwrites.
                        queryPairs.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
                    }
                }
            }
        }


        return queryPairs;
    }


    /**
     * Decode base 64 data to normal text
     *
     * @param resp
     * @return {String String}
     */
    public static String decodeBase64(String resp) {
        try {
            // The DEFAULT flag accepts line breaks in the input; malformed input throws
            // IllegalArgumentException.
            byte[] decodedBytes = android.util.Base64.decode(resp, android.util.Base64.DEFAULT);
            // Bytes are turned into text with the platform default charset.
            return new String(decodedBytes);
        } catch (IllegalArgumentException e) {
            // Callers receive null for undecodable input; extractStatus maps that to failure.
            return null;
        }
    }

    /**
     * Extract status from completed response
     *
     * @param resp
     * @return {String String}
     */
    public static String extractStatus(String resp) {
        if (resp == null || resp.isEmpty()) {
            return "failure";
        }

        try {
            JSONObject object = new JSONObject(resp);
            if (!object.has("result")) {
                return "failure";
            }
            JSONObject resultJson = object.getJSONObject("result");
            // The key looked up is status, e.g. {"result":{"status":"success"}} returns success,
            // while a missing result or status returns failure.
            if (resultJson.has("Status".toLowerCase())) {
                return resultJson.getString("Status".toLowerCase());
            } else {
                return "failure";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Unparseable JSON, or a result that is not an object, also yields failure, so callers
            // never get null.
            return "failure";
        }
    }


    /**
     * Builds the dialog box with optional title, message and buttons
     *
     * @param activity
     * @param onClickListener
     * @param positiveText
     * @param negativeText
     * @param title
     * @param message
     * @return {AlertDialog.Builder}
     */
    public static AlertDialog.Builder showDialog(Activity activity, DialogInterface.OnClickListener onClickListener, String positiveText, String negativeText, String title, String message) {
        // Without a listener, nothing is set and a bare builder is returned; the caller shows it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.payu_network_dialog);
        // Without a listener, nothing is set and a bare builder is returned; the caller shows it.
        if (onClickListener != null) {
			/*Adding dialog box options*/
            if (title != null) {
                builder.setTitle(title);
            }
            if (message != null) {
                builder.setMessage(message);
            }
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, onClickListener);
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, onClickListener);
            }
        }
        return builder;
    }

    /**
     * Returns one event as a JSON string. For example, event value failure_transaction is
     * URL-encoded unchanged, while a b would become a+b.
     */
    public static String buildEventJson(Context context, String eventKey, String eventValue, String key, String txnId) {
        try {
            JSONObject eventJson = new JSONObject();
            // Per org.json, a null key or txnId removes the entry, so those fields are simply
            // absent.
            eventJson.put("txnid", txnId);
            eventJson.put("merchant_key", key);
            eventJson.put("event_key", eventKey);
            eventJson.put("event_value", URLEncoder.encode(eventValue, "UTF-8"));
            eventJson.put("package_name", context.getPackageName());
            eventJson.put("ts", getTimestamp());
            // The SDK version is fixed text, not read from the build.
            eventJson.put("gpay_sdk_version", "2.0.0-beta");

            if (!TextUtils.isEmpty(GPay.cb_version_name)) {
                eventJson.put("cb_version_name", GPay.cb_version_name);
            }

            if (!TextUtils.isEmpty(GPay.upi_sdk_version)) {
                eventJson.put("upi_sdk_version", GPay.upi_sdk_version + "");
            }

            eventJson.put("application_version", getAppVersion(context));
            return eventJson.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, such as a null eventValue making URLEncoder throw, yields an empty JSON
        // object.
        return "{}";
    }

    /**
     * Getting time stamp format
     *
     * @return {String String}
     */
    public static String getTimestamp() {
        try {
            Date dt = new Date(System.currentTimeMillis());
            // Formatted in the device's default time zone to whole seconds.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timestamp = simpleDateFormat.format(dt);
            return timestamp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * get app version name
     *
     * @param context
     * @return versionName
     */
    private static String getAppVersion(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            String versionName = packageInfo.versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An unknown package yields an empty version string.
        return "";
    }


    /**
     * * get screen density of device
     *
     * @param activity
     * @return densityDpi
     */
    private static String getScreenDensity(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Returned as text, e.g. density 480 gives 480.
        return metrics.densityDpi + "";
    }

    /**
     * True only when the reply contains ibiboCodes, then upi, then a TEZ entry; malformed JSON or
     * any missing level gives false.
     */
    public static boolean hasTezUpi(String jsonResponse) {
        try {
            Logger.logVerbose("Json response " + jsonResponse);
            JSONObject jsonObject = new JSONObject(jsonResponse);
            if (jsonObject.has("ibiboCodes")) {
                JSONObject ibiboObject = jsonObject.getJSONObject("ibiboCodes");
                if (ibiboObject.has("upi")) {
                    JSONObject upiObject = ibiboObject.getJSONObject("upi");
                    if (upiObject.has("TEZ".toUpperCase())) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
        }
        return false;
    }

    public static boolean isPaisaInstalled(Context activity) {
        // Below KitKat it reports false even if the app is installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // A successful lookup means the package is installed; the returned info is not
                // used.
                activity.getPackageManager().getPackageInfo("com.google.android.apps.nbu.paisa.user", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public static void showProgress(Activity activity, View payUCustomDialogView) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // An existing dialog is reused, so a custom view passed later is ignored until
            // hideProgress clears it.
            if (null == progressDialog) {
                progressDialog = new PayUProgressDialog(activity, payUCustomDialogView);
            }
            if (null == payUCustomDialogView) {
                progressDialog.setPayUDialogSettings(activity);
            }
            // Not cancelable, so the user cannot dismiss it while a request runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public static void hideProgress(Activity activity) {
        if (null != progressDialog) {
            if (progressDialog.isShowing()) {
                if (null != activity && !activity.isFinishing() && !activity.isDestroyed()) {
                    progressDialog.dismiss();
                }
            }

        }
        // Cleared even when not dismissed, e.g. if the activity is already finishing.
        progressDialog = null;
    }

    public static void logDeviceInfo(String key, WeakReference<Activity> activityRef, String txnId) {

        // activityRef must be non-null. If its activity is gone, nothing is logged.
        if (null != activityRef.get() && !activityRef.get().isDestroyed() && !activityRef.get().isFinishing()) {
            JSONObject deviceInfoJson = new JSONObject();
            try {
                deviceInfoJson.put("txnid", txnId);
                deviceInfoJson.put("merchant_key", key);
                deviceInfoJson.put("os_version", Build.VERSION.SDK_INT + "");
                deviceInfoJson.put("resolution", getScreenDensity(activityRef.get()));
                deviceInfoJson.put("device_manufacturer", Build.MANUFACTURER);
                deviceInfoJson.put("device_model", Build.MODEL);

                if (!TextUtils.isEmpty(GPay.upi_sdk_version)) {
                    deviceInfoJson.put("upi_sdk_version", GPay.upi_sdk_version);
                }

                deviceInfoJson.put("gpay_sdk_version", "2.0.0-beta");

                if (!TextUtils.isEmpty(GPay.cb_version_name)) {
                    deviceInfoJson.put("cb_version_name", GPay.cb_version_name);
                }

                deviceInfoJson.put("package_name", activityRef.get().getPackageName());
                // Device details go to a separate cb_local_cache_device store, not the event
                // cache.
                PayUDeviceAnalytics payUDeviceAnalytics = new PayUDeviceAnalytics(activityRef.get().getApplicationContext(), "cb_local_cache_device");
                payUDeviceAnalytics.log(deviceInfoJson.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void loadUrlsFromMetadata(Activity activity) {
        try {
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // The defaults apply when the meta-data key, or all meta-data, is absent. A path is
            // appended, so a configured base must not end in a slash.
            Bundle bundle = applicationInfo.metaData != null ? applicationInfo.metaData : new Bundle();
            String baseWebServiceUrl = bundle.getString("payu_web_service_url", "https://info.payu.in");
            // Example: a configured base B gives B/merchant/postservice.php?form=2.
            String webServiceUrl = baseWebServiceUrl + "/merchant/postservice.php?form=2";

            String basePostUrl = bundle.getString("payu_post_url", "https://secure.payu.in");
            String postServiceUrl = basePostUrl + "/_payment";

            GPaySession.SINGLETON.setWebServiceUrl(webServiceUrl);
            GPaySession.SINGLETON.setPostUrl(postServiceUrl);

        } catch (PackageManager.NameNotFoundException e) {
            // On failure both session URLs keep their earlier values, initially empty and null.
            Logger.logVerbose("Exception metadata " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Splits on commas without trimming: a, b gives a and space-b, and trailing empty items are
     * dropped by String.split.
     */
    public static ArrayList<String> splitCsv(String string) {

        if (string != null && string.length() > 0) {
            String[] arrayOfString = string.split(",");
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(arrayOfString));
            for (int i = 0; i < list.size(); i++) {
                Logger.logVerbose("Value " + list.get(i));
            }
            return list;
        } else {
            // Null or empty input returns null, not an empty list.
            return null;
        }
    }

    public static boolean isCardSupported(PaymentParams paymentParams) {
        if (paymentParams != null) {
            return paymentParams.getCardSupported();
        } else {
            // A missing params object counts as no card support.
            return false;
        }
    }
}
