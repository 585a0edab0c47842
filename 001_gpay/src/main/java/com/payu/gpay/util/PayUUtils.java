/*
 * Static helpers for the payment flow. They parse server replies (query strings, Base64, a JSON
 * status, a check for a supported UPI code), build analytics JSON from request and device data,
 * and manage one shared progress dialog. They also load endpoint URLs from manifest meta-data into
 * GPayConfig and add an sdk_platform entry to a query-string response. The static progressDialog
 * is the only shared state: showProgressDialog creates or reuses it, and dismissProgressDialog
 * clears it. readMetaDataUrls has to run before any code reads the URLs from GPayConfig.
 */
package com.payu.gpay.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.payu.gpay.GPay;
import com.payu.gpay.PaymentDetails;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayUUtils {

    /**
     * Shared by every caller and created lazily in showProgressDialog; it is reset to null on each
     * dismiss so the next show builds a new dialog.
     */
    public static PayUProgressDialog progressDialog;

    /**
     * Splits on '&' and then on '=', with no URL decoding. For example, "a=1&b=&c" gives {a=1, b=,
     * c=}. In "k=x=y" the value is "x=y". A repeated key keeps its last value, and null
     * input gives an empty map.
     */
    public static HashMap<String, String> parseQueryString(String response) {

        HashMap<String, String> parsedValues = new HashMap<>();

        if (response != null) {
            StringTokenizer tokenizer = new StringTokenizer(response, "&");
            PayULogger.logDebug("Tokens count " + tokenizer.countTokens());

            while (tokenizer.hasMoreTokens()) {
                String pair = tokenizer.nextToken();
                String[] strArr = pair.split("=", 2);

                if (strArr != null && strArr.length > 0 && strArr[0] != null) {
                    String value = (strArr.length > 1 ? strArr[1] : "");
                    parsedValues.put(strArr[0], value);
                }

            }
        }

        return parsedValues;
    }

    /**
     * Returns null when the input is not valid Base64; the decoded bytes become a string in the
     * platform's default charset.
     */
    public static String decodeBase64(String encodedResponse) {
        try {
            return new String(Base64.decode(encodedResponse, Base64.DEFAULT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Returns result.status from a JSON reply, such as "success" for
     * {"result":{"status":"success"}}. It returns "failure" for null or empty input, malformed
     * JSON, a missing key, or a "result" that is not an object.
     */
    public static String parseResultStatus(String responseString) {

        if (responseString != null && !responseString.isEmpty()) {

            try {
                JSONObject temp = new JSONObject(responseString);
                if (temp.has("result")) {
                    JSONObject result = temp.getJSONObject("result");
                    if (result.has("Status".toLowerCase())) {
                        return result.getString("Status".toLowerCase());
                    }
                }

                // No status code present
                return "failure";

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return "failure";
    }

    /**
     * Applies the payu_network_dialog style. Both buttons share one listener, which tells them
     * apart by the button id it receives.
     */
    public static AlertDialog.Builder buildAlertDialog(Activity activity, DialogInterface.OnClickListener clickListener, String positiveLabel, String negativeLabel, String title, String message) {
        AlertDialog.Builder builder;
        int dialogStyle = R.style.payu_network_dialog;


        builder = new AlertDialog.Builder(activity, dialogStyle);
        // With a null listener the builder comes back with only its style, and the title, message
        // and buttons are all skipped.
        if (clickListener != null) {

            if (title != null)
                builder.setTitle(title);

            if (message != null)
                builder.setMessage(message);

            if (positiveLabel != null)
                builder.setPositiveButton(positiveLabel, clickListener);

            if (negativeLabel != null)
                builder.setNegativeButton(negativeLabel, clickListener);
        }
        return builder;
    }

    /**
     * Builds one analytics event as a JSON string. Any exception, including a null eventValue
     * reaching URLEncoder, makes it return "{}" instead.
     */
    public static String buildEventJson(Context context, String eventKey, String eventValue, String merchantKey, String txnid) {
        try {
            JSONObject eventJson = new JSONObject();
            eventJson.put("txnid", txnid);
            eventJson.put("merchant_key", merchantKey);
            eventJson.put("event_key", eventKey);
            // Only the event value is URL-encoded as UTF-8; the other fields are stored as given.
            eventJson.put("event_value", URLEncoder.encode(eventValue, "UTF-8"));
            eventJson.put("package_name", context.getPackageName());
            eventJson.put("ts", getCurrentTimestamp());
            eventJson.put("gpay_sdk_version", "2.0.1");

            // The optional version fields are added only when GPay has set them to a non-empty
            // value.
            if (!TextUtils.isEmpty(GPay.cb_version_name))
                eventJson.put("cb_version_name", GPay.cb_version_name);

            if (!TextUtils.isEmpty(GPay.upi_sdk_version))
                eventJson.put("upi_sdk_version", GPay.upi_sdk_version + "");

            eventJson.put("application_version", getAppVersionName(context));
            return eventJson.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "{}";
    }

    /**
     * Formats the current time in the device's default time zone as "yyyy-MM-dd HH:mm:ss" with a
     * 24-hour clock, and returns "" if formatting fails.
     */
    public static String getCurrentTimestamp() {
        String timestamp = "";

        try {
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            timestamp = formatter.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return timestamp;
    }

    /**
     * Returns "" if the package cannot be found; otherwise it returns the manifest versionName,
     * which may itself be null.
     */
    private static String getAppVersionName(Context context) {
        String versionName = "";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Returns densityDpi as text, such as "480", and not the pixel size of the display.
     */
    private static String getScreenDensity(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics.densityDpi + "";
    }

    /**
     * Returns true only when the reply parses as JSON and holds the nested objects ibiboCodes and
     * upi, with a "TEZ" key inside upi. A missing level, a level that is not an object, or
     * unparseable JSON gives false.
     */
    public static boolean isTezSupported(String response) {

        PayULogger.logDebug("Json response " + response);

        try {
            JSONObject responseJson = new JSONObject(response);

            if (!responseJson.has("ibiboCodes"))
                return false;

            JSONObject ibiboJson = responseJson.getJSONObject("ibiboCodes");

            if (!ibiboJson.has("upi"))
                return false;

            JSONObject upiJson = ibiboJson.getJSONObject("upi");

            if (upiJson.has("TEZ".toUpperCase())) {
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Looks up a fixed package name. Devices below KitKat always get false, and so does a package
     * that is not found.
     */
    public static boolean isGooglePayInstalled(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            try {
                context.getPackageManager().getPackageInfo("com.google.android.apps.nbu.paisa.user", 0);

                // means gpay application is installed on device
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Does nothing once the activity is finishing or destroyed. The dialog is never cancelable, so
     * it stays up until dismissProgressDialog is called.
     */
    public static void showProgressDialog(Activity activity, View view) {

        WeakReference<Activity> activityWeakReference = new WeakReference<>(activity);

        if (activityWeakReference.get() != null && !activityWeakReference.get().isFinishing() && !activityWeakReference.get().isDestroyed()) {

            // The view is used only when the dialog is first created; a reused dialog keeps the
            // view it was built with.
            if (progressDialog == null)
                progressDialog = new PayUProgressDialog(activityWeakReference.get(), view);

            // Without a custom view, default dialog settings are applied on every show, not just
            // at creation.
            if (view == null) {
                progressDialog.setPayUDialogSettings(activityWeakReference.get());
            }

            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    /**
     * Dismisses the dialog only while the activity is still alive and the dialog is showing.
     */
    public static void dismissProgressDialog(Activity activity) {

        WeakReference<Activity> activityWeakReference = new WeakReference<>(activity);

        if (activityWeakReference.get() != null && !activityWeakReference.get().isFinishing() && !activityWeakReference.get().isDestroyed()) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        // The field is cleared even when the dialog was not dismissed, so the next show never
        // reuses a dialog tied to an old activity.
        progressDialog = null;
    }

    /**
     * Sends a device snapshot for the transaction to the analytics library. It is skipped when the
     * activity is destroyed or finishing, and any failure is only printed.
     */
    public static void logDeviceInfo(String merchantKey, Activity activity, String txnid) {

        WeakReference<Activity> activityWeakReference = new WeakReference<>(activity);

        if (activityWeakReference.get() != null && !activityWeakReference.get().isDestroyed() && !activityWeakReference.get().isFinishing()) {

            JSONObject deviceJson = new JSONObject();

            try {
                deviceJson.put("txnid", txnid);
                deviceJson.put("merchant_key", merchantKey);
                deviceJson.put("os_version", Build.VERSION.SDK_INT + "");
                deviceJson.put("resolution", PayUUtils.getScreenDensity(activityWeakReference.get()));
                deviceJson.put("device_manufacturer", Build.MANUFACTURER);
                deviceJson.put("device_model", Build.MODEL);

                if (!TextUtils.isEmpty(GPay.upi_sdk_version))
                    deviceJson.put("upi_sdk_version", GPay.upi_sdk_version);

                deviceJson.put("gpay_sdk_version", "2.0.1");

                if (!TextUtils.isEmpty(GPay.cb_version_name))
                    deviceJson.put("cb_version_name", GPay.cb_version_name);

                deviceJson.put("package_name", activityWeakReference.get().getPackageName());

                // Uses the application context, so the analytics object holds no reference to the
                // activity.
                PayUDeviceAnalytics payUDeviceAnalytics = new PayUDeviceAnalytics(activityWeakReference.get().getApplicationContext(), "cb_local_cache_device");
                payUDeviceAnalytics.log(deviceJson.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reads two optional meta-data keys, falls back to built-in hosts, and appends fixed paths
     * before storing both URLs in GPayConfig. For example, a base "B" becomes
     * "B/merchant/postservice.php?form=2" and "B/_payment".
     */
    public static void readMetaDataUrls(Activity activity) {

        try {

            Bundle bundle = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;

            // apps without any meta-data fall back to the default urls
            if (bundle == null)
                bundle = new Bundle();

            String webServiceUrl = bundle.getString("payu_web_service_url",
                    "https://info.gateway.example");

            webServiceUrl = webServiceUrl + "/merchant/postservice.php?form=2";

            String postUrl = bundle.getString("payu_post_url",
                    "https://secure.gateway.example");

            postUrl = postUrl + "/_payment";

            GPayConfig.SINGLETON.setWebServiceUrl(webServiceUrl);
            GPayConfig.SINGLETON.setPostUrl(postUrl);

        } catch (PackageManager.NameNotFoundException e) {
            PayULogger.logDebug("Exception metadata " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Returns null, not an empty list, for null or empty input. Items are not trimmed, and
     * trailing empties are dropped, so "a, b," gives ["a", " b"]. The returned list is a mutable
     * ArrayList.
     */
    public static ArrayList<String> parseCommaList(String commaSeperated) {
        ArrayList<String> itemList = null;

        if (commaSeperated != null && commaSeperated.length() > 0) {
            String[] strArray = commaSeperated.split(",");
            itemList = new ArrayList<String>(Arrays.asList(strArray));

            for (int i = 0; i < itemList.size(); i++) {
                PayULogger.logDebug("Value " + itemList.get(i));
            }
        }
        return itemList;
    }

    /**
     * Null details count as not supported.
     */
    public static boolean isCardSupported(PaymentDetails paymentDetails) {
        if (paymentDetails != null) {
            return paymentDetails.getCardSupported();
        }
        return false;
    }

    /**
     * Joins entries as key=value with '&' between them, in HashMap iteration order, which may
     * differ from the order of the parsed input. Values are appended without URL encoding.
     */
    private String buildQueryString(HashMap<String, String> responseMap) {

        StringBuilder response = new StringBuilder();

        for (String key : responseMap.keySet()) {
            response.append(key).append("=").append(responseMap.get(key)).append("&");
        }

        // Cuts the string at the last '&', which removes the separator added after the final
        // entry.
        return response.toString().substring(0,
                response.toString().lastIndexOf("&"));

    }

    /**
     * Parses the response, appends an object with platform "android", name "gpay" and the SDK
     * version to any existing sdk_platform JSON array, then rebuilds the query string. For
     * example, "a=1" comes back holding a=1 and sdk_platform=[{...}], in map order.
     */
    public String addSdkPlatform(String responseString) {

        String sdkPlatformValues = "";

        HashMap<String, String> responseMap = parseQueryString(responseString);

        if (responseMap.containsKey("sdk_platform")) {
            sdkPlatformValues = responseMap.get("sdk_platform");
        }

        JSONArray platformArray;

        try {
            // A missing or empty sdk_platform starts a new array; otherwise the existing value has
            // to parse as a JSON array.
            if (!TextUtils.isEmpty(sdkPlatformValues)) {
                platformArray = new JSONArray(sdkPlatformValues);
            } else {
                platformArray = new JSONArray();
            }

            JSONObject data = new JSONObject();
            data.put("platform", "android");
            data.put("name", "gpay");
            data.put("version", "2.0.1");
            platformArray.put(data);
        } catch (JSONException e) {
            // When the existing sdk_platform is not a JSON array, the response is rebuilt
            // unchanged and no platform entry is added.
            return buildQueryString(responseMap);
        }

        // Overwrites the old sdk_platform value with the array holding the appended entry.
        responseMap.put("sdk_platform", platformArray.toString());

        return buildQueryString(responseMap);
    }
}
