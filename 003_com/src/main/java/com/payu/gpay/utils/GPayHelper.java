/*
 * Helpers for the payment module: parsing and rebuilding form-encoded post data, reading statuses
 * from JSON server responses, building event-log JSON with device and caller details, managing one
 * shared progress dialog, loading service URLs from manifest meta-data, and opening HTTPS POST
 * connections with webview cookies. addSdkPlatform runs parsePostData, appends its own entry to
 * the sdk_platform JSON array and serialises the result through buildQueryString. buildEventJson
 * gathers its fields from the timestamp, version, memory and stack-scan helpers.
 * showProgressDialog and dismissProgressDialog share the static progressDialog field, so they are
 * meant to be called in pairs. loadServiceUrls must run before code reads the URLs back from
 * PaymentConfig.
 */
package com.payu.gpay.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;

import com.payu.gpay.GPay;
import com.payu.gpay.PaymentParams;
import com.payu.gpay.R;
import com.payu.socketverification.widgets.PayUProgressDialog;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPayHelper {
    /**
     * Single dialog shared by showProgressDialog and dismissProgressDialog. It is created on the
     * first show, reused by its activity until a dismiss succeeds, and then set back to null so the
     * next show builds a new one.
     */
    public static PayUProgressDialog progressDialog;
    /**
     * Parse post form data
     *
     * @param input data
     * @return key set of post form data
     */
    public static HashMap<String, String> parsePostData(String input) {
        HashMap<String, String> hashMap = new HashMap<>();
        if (input != null) {
            // Splits on '&' and then on the first '=', so a value keeps any '=' of its own.
            // Example: "a=1&b=&c" gives a→1, b→"" and c→"". A repeated key keeps its last value,
            // and null input yields an empty map.
            StringTokenizer tokenizer = new StringTokenizer(input, "&");
            PayULogger.logVerbose("Tokens count " + tokenizer.countTokens());
            while (tokenizer.hasMoreTokens()) {
                String pair = tokenizer.nextToken();
                String[] keyValue = pair.split("=", 2);
                if (keyValue != null && keyValue.length > 0) {
                    if (keyValue[0] != null) {
                        String value = keyValue.length > 1 ? keyValue[1] : "";
                        hashMap.put(keyValue[0], value);
                    }
                }
            }
        }
        return hashMap;
    }

    /**
     * Method to decode string
     *
     * @param encoded input
     * @return decoded string
     */
    public static String decodeBase64(String encoded) {
        try {
            // Decodes with Base64.DEFAULT and builds the string with the platform default charset.
            // Malformed input returns null instead of throwing.
            return new String(Base64.decode(encoded, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * To get response status
     *
     * @param response from server
     * @return response status
     */
    public static String getResponseStatus(String response) {
        if (response == null || response.isEmpty())
            return "failure";

        try {
            JSONObject jsonObj = new JSONObject(response);
            if (!jsonObj.has("result"))
                return "failure";
            // Only a "status" key inside a "result" object counts. For example,
            // {"result":{"status":"success"}} returns "success". A non-object "result", a missing
            // key or unparseable text all end in "failure".
            jsonObj = jsonObj.getJSONObject("result");
            String keyStatus = "Status".toLowerCase();
            if (jsonObj.has(keyStatus)) {
                return jsonObj.getString(keyStatus);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "failure";
    }

    /**
     * Creates dialog with respective callbacks
     *
     * @param activity
     * @param onClickDialog - callbacks for dialog buttons
     * @param posButton     - positive button name
     * @param negButton     - negative button name
     * @param title         - dialog title
     * @param message       - dialog message
     * @return AlertDialog builder
     */
    public static AlertDialog.Builder createAlertDialog(Activity activity, DialogInterface.OnClickListener onClickDialog,
                                                        String posButton, String negButton, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.payu_network_dialog);
        // With a null listener only the style is applied, and title, message and buttons are all
        // skipped. Both buttons share the one listener, which tells them apart by the which
        // argument it receives.
        if (onClickDialog != null) {
            if (title != null) {
                builder.setTitle(title);
            }
            if (message != null) {
                builder.setMessage(message);
            }
            if (posButton != null) {
                builder.setPositiveButton(posButton, onClickDialog);
            }
            if (negButton != null) {
                builder.setNegativeButton(negButton, onClickDialog);
            }
        }
        return builder;
    }

    /**
     * Forms the json event log payload of respective error
     *
     * @param context
     * @param eventKey
     * @param eventValue
     * @param sdkKey
     * @return json object
     */
    public static String buildEventJson(Context context, String eventKey, String eventValue, String sdkKey, String trnxID, String errorType) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("txnid", trnxID);
            jsonObject.put("merchant_key", sdkKey);
            jsonObject.put("event_key", eventKey);
            // The event value is URL-encoded as UTF-8 before it goes into the JSON. Any exception
            // while building the object yields "{}".
            jsonObject.put("event_value", URLEncoder.encode(eventValue, "UTF-8"));
            jsonObject.put("package_name", context.getPackageName());
            jsonObject.put("ts", getCurrentTimestamp());
            jsonObject.put("gpay_sdk_version", "4.0.4");
            jsonObject.put("application_version", getAppVersionName(context));
            jsonObject.put("event_severity", "low");
            jsonObject.put("sdk_name", "gpay");
            jsonObject.put("platform", "android");
            jsonObject.put("event_type", errorType);

            if (!TextUtils.isEmpty(GPay.cb_version_name))
                jsonObject.put("cb_version_name", GPay.cb_version_name);
            if (!TextUtils.isEmpty(GPay.upi_sdk_version)) {
                jsonObject.put("upi_sdk_version", GPay.upi_sdk_version + "");
            }
            jsonObject.put("application_version", getAppVersionName(context));

            // Stack frames are ordered innermost first, so the last match is the outermost caller
            // under the prefix and the first match is the nearest one. They fill sdkIntegration
            // and originSDK respectively.
            String origSDKName = getLastPayUCallerName();
            String finalSDKName = getFirstPayUCallerName();
            jsonObject.put("sdkIntegration", origSDKName);
            jsonObject.put("originSDK", finalSDKName);

            // Device details
            String deviceModel = Build.MANUFACTURER.toUpperCase() + "(" + Build.MODEL + ")";
            int apiVersion = Build.VERSION.SDK_INT;
            Long totalMemory = getTotalMemory(context);
            // Free memory as a whole percentage, truncated by long division: 1500 MB free of 3800
            // MB gives 1500*100/3800 = 39. A total of zero throws ArithmeticException, which the
            // catch turns into "{}".
            Long availableMem = getAvailableMemory(context) * 100 / totalMemory;
            // Example value: upper-cased manufacturer, then "(model)_Android(30)_Memory(39%
            // Free)".
            jsonObject.put("device_details", deviceModel + "_Android(" + apiVersion + ")_Memory(" + availableMem + "% Free)");

            PayULogger.logVerbose(jsonObject.toString());

            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * Get device total memory
     *
     * @param context
     * @return Long in MB
     */
    private static Long getTotalMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Converts bytes to whole mebibytes by dividing by 1024*1024, truncating; 4294967296 bytes
        // gives 4096.
        long totalMegs = mi.totalMem / 1048576L;
        return totalMegs;
    }

    /**
     * Get device available memory
     *
     * @param context
     * @return Long in MB
     */
    private static Long getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Same conversion as getTotalMemory but from availMem, so buildEventJson divides two
        // values in the same unit.
        long availableMegs = mi.availMem / 1048576L;
        return availableMegs;
    }

    /**
     * Returns the first sdk class name found on the call stack
     *
     * @return
     */
    private static String getFirstPayUCallerName() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        StackTraceElement firstStackTraceElement = null;
        //assume that the first matching call is the SDK Name
        for (int i = 0; i < elements.length; i++) {
            StackTraceElement element = elements[i];
            // Scanning starts at the innermost frame and stops at the first class name with the
            // prefix, past this helper's own frames; null is returned when none match.
            if (element.getClassName().startsWith("com.payu") && !element.getClassName().equals(GPayHelper.class.getName())) {
                firstStackTraceElement = element;
                break;
            }
        }
        return firstStackTraceElement != null ? firstStackTraceElement.getClassName() : null;
    }

    /**
     * Returns the last sdk class name found on the call stack
     *
     * @return
     */
    private static String getLastPayUCallerName() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        StackTraceElement lastStackTraceElement = null;
        //assume that the last matching call is the SDK Name
        for (int i = 0; i < elements.length; i++) {
            StackTraceElement element = elements[i];
            // There is no break, so every match overwrites the previous one and the outermost
            // matching frame wins; null is returned when none match.
            if (element.getClassName().startsWith("com.payu")) {
                lastStackTraceElement = element;
            }
        }
        return lastStackTraceElement != null ? lastStackTraceElement.getClassName() : null;
    }

    /**
     * Get current timestamp in format yyyy-MM-dd HH:mm:ss
     *
     * @return time stamp
     */
    public static String getCurrentTimestamp() {
        try {
            Date date = new Date(System.currentTimeMillis());
            // Uses the device default time zone and locale. Any failure falls through to an empty
            // string.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return dateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Get application Version Name
     *
     * @param context
     * @return
     */
    private static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName comes from the package info and can be null. Only a missing package
            // yields an empty string.
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * @param jsonResponse - UPI FLow
     * @return boolean - true, if TEZ is supported
     */
    public static boolean isTezUpiSupported(String jsonResponse) {
        PayULogger.logVerbose("Json response " + jsonResponse);
        boolean tez = false;
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(jsonResponse);

            // Requires the path ibiboCodes → upi → TEZ. For example,
            // {"ibiboCodes":{"upi":{"TEZ":{}}}} returns true, while any missing level or malformed
            // JSON returns false.
            if (!jsonObj.has("ibiboCodes"))
                return false;

            JSONObject ibiboCode = jsonObj.getJSONObject("ibiboCodes");

            if (!ibiboCode.has("upi"))
                return false;

            JSONObject upiObj = ibiboCode.getJSONObject("upi");

            if (upiObj.has("TEZ".toUpperCase()))
                tez = true;
        } catch (JSONException e) {
            return tez;
        }

        if (tez)
            return true;

        return false;
    }

    /**
     * Method to check is google pay installed in the device or not
     *
     * @param context
     * @return
     */
    public static boolean isGooglePayInstalled(Context context) {
        try {
            // Presence is inferred from the lookup: a found package returns true, and
            // NameNotFoundException returns false.
            context.getPackageManager().getPackageInfo("com.google.android.apps.nbu.paisa.user", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @param context
     * @param customView progress bar dialog view
     */
    public static void showProgressDialog(Activity context, View customView) {
        WeakReference<Activity> weakReference = new WeakReference<>(context);
        // Does nothing when the activity is null, finishing or destroyed, because a dialog window
        // cannot be shown on such an activity.
        if (weakReference.get() != null && !weakReference.get().isFinishing() && !weakReference.get().isDestroyed()) {
            // The instance built here keeps its activity and customView. Later calls from that
            // activity reuse it and only reapply the default settings when customView is null;
            // another activity gets a new one.
            if (progressDialog == null || progressDialog.getOwnerActivity() != weakReference.get()) {
                progressDialog = new PayUProgressDialog(weakReference.get(), customView);
                progressDialog.setOwnerActivity(weakReference.get());
            }

            if (customView == null) {
                progressDialog.setPayUDialogSettings(weakReference.get());
            }

            // Not cancelable, so only dismissProgressDialog removes it.
            progressDialog.setCancelable(false);
            // Show failures from a bad or detached window are logged at verbose level and
            // swallowed, and the field stays set.
            try {
                progressDialog.show();
            } catch (IllegalStateException e) {
              if(e.getMessage() != null) PayULogger.logVerbose("Catched Exception " +e.getMessage());
            }catch (WindowManager.BadTokenException e){
                if(e.getMessage() != null) PayULogger.logVerbose("Catched Exception " +e.getMessage());
            }

        }
    }

    /**
     * Dismisses progress dialog
     */
    public static void dismissProgressDialog(Activity activity) {
        WeakReference<Activity> weakReference = new WeakReference<>(activity);
        // Skipped for a null, finishing or destroyed activity, in which case the field keeps its
        // dialog.
        if (weakReference.get() != null && !weakReference.get().isFinishing() && !weakReference.get().isDestroyed()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    // Cleared only after a successful dismiss. If dismiss throws, the same
                    // instance stays and is reused by the next show.
                    progressDialog = null;
                } catch (IllegalArgumentException e) {
                    if(e.getMessage() != null) PayULogger.logVerbose("Catched Exception " +e.getMessage());
                } catch (WindowManager.BadTokenException e){
                    if(e.getMessage() != null) PayULogger.logVerbose("Catched Exception " +e.getMessage());
                }
            }
        }
    }

    /**
     * Holds the base urls for the library (Placed in manifest)
     *
     * @param activity
     */
    public static void loadServiceUrls(Activity activity) {
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);

            // metaData holds the manifest meta-data entries, and each key falls back to a built-in
            // base when absent, as do both when the app has no meta-data at all.
            final Bundle configData = appInfo.metaData != null ? appInfo.metaData : new Bundle();
            String webServiceBaseUrl = configData.getString("payu_web_service_url", "https://info.gateway.example");
            String webServiceUrl = webServiceBaseUrl + "/merchant/postservice.php?form=2";
            String postBaseUrl = configData.getString("payu_post_url", "https://secure.gateway.example");
            String postUrl = postBaseUrl + "/_payment";

            // Both full URLs are stored on PaymentConfig for later reads. A missing package only
            // logs, and both stay unset.
            PaymentConfig.SINGLETON.setWebServiceUrl(webServiceUrl);
            PaymentConfig.SINGLETON.setPostUrl(postUrl);
        } catch (PackageManager.NameNotFoundException e) {
            PayULogger.logVerbose("Exception metadata " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * @param listString input
     * @return received separated with comma
     */
    public static ArrayList<String> splitToList(String listString) {
        if (listString != null && listString.length() > 0) {
            // Splits on commas without trimming, and String.split drops trailing empties, so "a,
            // b," gives ["a", " b"]. Null or empty input returns null, not an empty list.
            String[] strings = listString.split(",");
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(strings));
            for (int i = 0; i < list.size(); i++)
                PayULogger.logVerbose("Value " + list.get(i));
            return list;
        }
        return null;
    }

    /**
     * @param paymentResponse
     * @return boolean - to get payment response status
     */
    public static boolean isCardSupported(PaymentParams paymentResponse) {
        // Null input counts as not successful; otherwise the result is whatever getCardSupported
        // reports.
        if (paymentResponse != null)
            return paymentResponse.getCardSupported();
        return false;
    }

    private String buildQueryString(HashMap<String, String> data) {
        StringBuilder builder = new StringBuilder();
        // Iterates in HashMap order, so pair order can differ from the parsed input. Values are
        // appended as stored, without re-encoding.
        for (String key : data.keySet()) {
            builder.append(key)
                    .append("=")
                    .append(data.get(key))
                    .append("&");
        }

        // Drops the trailing '&'. addSdkPlatform always passes a map that holds sdk_platform, so
        // at least one pair exists.
        return builder.toString().substring(0, builder.lastIndexOf("&"));
    }

    /**
     * @param postData form post data
     * @return post data with sdk_platform
     */
    public String addSdkPlatform(String postData) {
        HashMap<String, String> sdkPlatformHashMap;
        String sdkPFData = "";
        JSONArray sdkPlatformArray = null;

        sdkPlatformHashMap = parsePostData(postData);
        if (sdkPlatformHashMap.containsKey("sdk_platform")) {
            sdkPFData = sdkPlatformHashMap.get("sdk_platform");
        }
        try {
            // An existing sdk_platform value must be JSON array text and is extended; otherwise a
            // new array is started.
            if (!TextUtils.isEmpty(sdkPFData))
                sdkPlatformArray = new JSONArray(sdkPFData);
            else
                sdkPlatformArray = new JSONArray();

            JSONObject obj = new JSONObject();
            obj.put("platform", "android");
            obj.put("name", "gpay");
            obj.put("version", "4.0.4");
            // Example: "txnid=1" gains
            // sdk_platform=[{"platform":"android","name":"gpay","version":"4.0.4"}] alongside
            // txnid=1, in map order.
            sdkPlatformArray.put(obj);
        } catch (JSONException e) {
            // If the existing value is not a valid JSON array, the pairs are rebuilt with
            // sdk_platform left as it was.
            return buildQueryString(sdkPlatformHashMap);
        }
        sdkPlatformHashMap.put("sdk_platform", sdkPlatformArray.toString());
        return buildQueryString(sdkPlatformHashMap);
    }

    /**
     * Opens an https connection with the post method and writes the given data to it
     *
     * @param dataParams as String with urls encoded params and specially for post method.
     * @return the connection, or null on failure
     */
    public HttpsURLConnection openPostConnection(String url, String dataParams, int timeout, String cookiesStr) {
        HttpsURLConnection conn = null;
        try {

            // The cast fails for non-HTTPS URLs. That exception, like any I/O error, makes the
            // method return null.
            conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // -1 keeps the default connect timeout, and the read timeout is never set here.
            if (timeout != -1) {
                conn.setConnectTimeout(timeout);
            }
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (dataParams != null) {
                conn.setRequestProperty("Content-Length", String.valueOf(dataParams.length()));
            }

            if (cookiesStr != null) {
                conn.setRequestProperty("Cookie", cookiesStr);
            }

            // setDoOutput must precede getOutputStream. Writing the body sends the request, and
            // the caller reads the response from the returned connection.
            conn.setDoOutput(true);
            if (dataParams != null) {
                byte[] data = dataParams.getBytes();
                conn.getOutputStream().write(data);
            }
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }

        return conn;
    }

    /**
     * Method to get cookies from web view
     *
     * @param context
     * @param url
     * @return
     */
    public String getCookieString(Context context, String url) {
        StringBuilder sbString = new StringBuilder();
        try {
            CookieManager cm = CookieManager.getInstance();
            // Cookies arrive as "a=1; b=2". Each part is split on '=' and rejoined with ';',
            // keeping the leading space of later parts, and the final ';' is trimmed.
            String stringCookies = cm.getCookie(url);
            if (stringCookies != null) {
                String[] splitList = stringCookies.split(";");
                for (String cook : splitList) {
                    String[] tmp = cook.split("=");
                    // A part with no '=' throws here, and the catch returns what was built so far,
                    // untrimmed. A value containing '=' keeps only the text up to that second '='.
                    sbString.append(tmp[0])
                            .append("=")
                            .append(tmp[1])
                            .append(";");
                }
            }
            if (sbString.length() > 0)
                sbString = new StringBuilder(sbString.substring(0, sbString.length() - 1));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sbString.toString();
    }
}
