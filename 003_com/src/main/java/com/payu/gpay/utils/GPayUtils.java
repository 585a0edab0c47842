/*
 * Helper routines for a payment SDK flow: parsing and rebuilding form-encoded post data, reading a
 * JSON status and a UPI code lookup, checking whether one app package is installed, building alert
 * dialogs, and opening an HTTPS POST with cookies taken from the WebView cookie store. One static
 * progress dialog is shared by showProgressDialog and dismissProgressDialog, so calls should pair:
 * dismiss clears the field so the next show builds a fresh dialog. loadMetaData reads manifest
 * meta-data and writes the derived endpoints into PaymentConfig.SINGLETON for other code to read.
 * addSdkPlatform round-trips post data through parsePostData and toQueryString.
 */
package com.payu.gpay.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;

import com.payu.gpay.PaymentParams;
import com.payu.gpay.R;
import com.payu.socketverification.widgets.PayUProgressDialog;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPayUtils {

    /**
     * Shared by all callers and activities; created lazily by showProgressDialog and reset to null
     * by dismissProgressDialog.
     */
    public static PayUProgressDialog progressDialog;

    /**
     * Splits "k1=v1&k2=v2" into a map, each pair at its first '='. A pair with no value ("k=") maps
     * to "", and a repeated key keeps its last value. Null input gives an empty map, never null.
     */
    public static HashMap<String,String> parsePostData(String postData) {

        HashMap<String, String> map = new HashMap<>();

        if(postData!=null) {
            StringTokenizer tokenizer = new StringTokenizer(postData, "&");

            PayULogger.log("Tokens count " + tokenizer.countTokens());

            while (tokenizer.hasMoreTokens()) {
                String pair = tokenizer.nextToken();
                String[] pairArray;

                // The limit of 2 keeps later '=' signs in the value, so "a=b=c" gives key "a" and
                // value "b=c"; a bare "k" gives a one-element array and also maps to "".
                // StringTokenizer skips empty pieces, so "a=1&&b=2" yields two pairs.
                int pairLength = ((pairArray = pair.split("=", 2)) == null) ? 0 : pairArray.length;

                if (pairLength > 0 && pairArray[0] != null) {
                    String key = pairArray[0];
                    String val;

                    if (pairLength > 1) {
                        val = pairArray[1];
                    } else {
                        val = "";
                    }
                    map.put(key, val);
                }
            }
        }

        return map;
    }

    public static String decodeBase64(String s) {
        try {
            // The decoded bytes become a String in the platform default charset; malformed Base64
            // makes Base64.decode throw IllegalArgumentException, which becomes a null return.
            return new String(Base64.decode(s, Base64.DEFAULT));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Reads result.status from the response JSON, e.g. {"result":{"status":"success"}} gives
     * "success"; a null or empty response, a missing key, a "result" that is not an object, or
     * unparsable JSON all give "failure".
     */
    public static String getTransactionStatus(String response) {

        if(response!=null && !response.isEmpty()) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                JSONObject jsonResult;

                if(jsonResponse.has("result")) {
                    jsonResult = jsonResponse.getJSONObject("result");
                } else {
                    return "failure";
                }

                // "Status".toLowerCase() is "status", so the lookup matches only the lowercase
                // key.
                if(jsonResult.has("Status".toLowerCase())) {
                    return jsonResult.getString("Status".toLowerCase());
                } else {
                    return "failure";
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return "failure";
            }
        } else {
            return "failure";
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument it receives.
     * With a null listener only the style is applied, so title and message are dropped too; a null
     * text just skips that part.
     */
    public static AlertDialog.Builder buildDialog(Activity activity, DialogInterface.OnClickListener onClickListener,
                                           String positiveText, String negativeText,String title, String msg) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.payu_network_dialog);

        if(onClickListener!=null) {

            if (title!=null) {
                alertDialog.setTitle(title);
            }

            if (msg!=null) {
                alertDialog.setMessage(msg);
            }

            if(positiveText!=null) {
                alertDialog.setPositiveButton(positiveText, onClickListener);
            }

            if(negativeText!=null) {
                alertDialog.setNegativeButton(negativeText, onClickListener);
            }
        }

        return alertDialog;
    }

    public static boolean hasTezUpi(String jsonResponse) {
        try {
            JSONObject jsonObject;
            PayULogger.log("Json response " + jsonResponse);
            // True only when the parsed object has ibiboCodes.upi containing a "TEZ" key; if
            // ibiboCodes or upi exists but is not an object, getJSONObject throws and the catch
            // returns false.
            if((jsonObject = new JSONObject(jsonResponse)).has("ibiboCodes")) {
                JSONObject ibiboCodes = jsonObject.getJSONObject("ibiboCodes");
                if(ibiboCodes.has("upi") && ibiboCodes.getJSONObject("upi").has("TEZ".toUpperCase())) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Looks up a fixed package name with no flags; getPackageInfo throws NameNotFoundException
     * when that package is absent, which becomes false.
     */
    public static boolean isGPayInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo("com.google.android.apps.nbu.paisa.user", 0);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Show Progress dialog
     */
    public static void showProgressDialog(Activity activity, View payUCustomDialogView) {
        WeakReference<Activity> weakReference = new WeakReference<>(activity);
        // Returns without showing when the activity is gone, finishing or destroyed, since a
        // dialog window cannot be added to such an activity.
        if (weakReference.get() == null || weakReference.get().isFinishing() || weakReference.get().isDestroyed()) {
            return;
        }
        // An existing dialog is reused, so the view passed on a later call is ignored until
        // dismissProgressDialog clears the field.
        if (progressDialog == null) {
            progressDialog = new PayUProgressDialog(weakReference.get(), payUCustomDialogView);
        }
        // Without a custom view the dialog takes its default settings from the activity.
        if(payUCustomDialogView == null) {
            progressDialog.setPayUDialogSettings(weakReference.get());
        }
        progressDialog.setCancelable(false);
        try {
            progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            if(e.getMessage()!=null) {
                PayULogger.log("Catched Exception " + e.getMessage());
            }
        }
    }

    /**
     * Dismiss progress dialog
     */
    public static void dismissProgressDialog(Activity activity) {
        WeakReference<Activity> weakReference = new WeakReference<>(activity);
        if (weakReference.get() != null && !weakReference.get().isFinishing() && !weakReference.get().isDestroyed()
                && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dismiss was skipped because the activity was finishing, so the
        // next show starts with a new dialog bound to the new activity.
        progressDialog = null;
    }

    public static void loadMetaData(Activity activity) {
        try {
            // GET_META_DATA is needed for ApplicationInfo.metaData to be filled in.
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // apps without any meta-data fall back to the default urls
            Bundle bundle = ai.metaData != null ? ai.metaData : new Bundle();

            // Each manifest value, or its default, is a base address that gets a fixed path
            // appended, e.g. base "B" becomes "B/merchant/postservice.php?form=2" here and
            // "B/_payment" for the post URL.
            String webServiceUrl = bundle.getString("payu_web_service_url", "https://info.paygateway.example");
                webServiceUrl = webServiceUrl + "/merchant/postservice.php?form=2";
            String postUrl = bundle.getString("payu_post_url", "https://secure.paygateway.example");
                postUrl = postUrl + "/_payment";

            PaymentConfig paymentConfig = PaymentConfig.SINGLETON;
            paymentConfig.setWebServiceUrl(webServiceUrl);
            paymentConfig.setPostUrl(postUrl);
        } catch (PackageManager.NameNotFoundException e) {
            // On this failure PaymentConfig keeps its prior values, which before any successful
            // load are "" for the web service URL and null for the post URL.
            PayULogger.log("Exception metadata " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static ArrayList<String> splitToList(String value) {

        // Returns null rather than an empty list for null or "" input. Pieces are not trimmed and
        // String.split drops trailing empty pieces, so "a, b,,c,," gives ["a", " b", "", "c"].
        if(value!=null && value.length() > 0) {
            // Split string with "," and convert it into new String array.
            String[] array = value.split(",");

            // Convert string array into ArrayList using Arrays.asList(T...)
            // method and ArrayList constructor.
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(array));

            for (int i = 0; i < list.size(); i++) {
                PayULogger.log("Value " + list.get(i));
            }
            // The list is a new ArrayList, so callers may add or remove entries.
            return list;
        } else {
            return null;
        }
    }

    /**
     * A null params object counts as not supported.
     */
    public static boolean isCardSupported(PaymentParams paymentResponse) {
        if(paymentResponse!=null) {
            return paymentResponse.getCardSupported();
        } else {
            return false;
        }
    }

    /**
     * Joins entries as key=value pairs separated by '&' in HashMap iteration order, without
     * URL-encoding; cutting at the last '&' drops the trailing separator, e.g. {a=1, b=2} gives
     * "a=1&b=2" or "b=2&a=1".
     */
    private String toQueryString(HashMap<String, String> data) {

        StringBuilder queryString = new StringBuilder();

        for (String key : data.keySet()) {
            queryString.append(key);
            queryString.append("=");
            queryString.append(data.get(key));
            queryString.append("&");
        }

        return queryString.toString().substring(0, queryString.lastIndexOf("&"));
    }

    /**
     * Treats any existing sdk_platform value as a JSON array and appends one object describing
     * this SDK, e.g. "a=1" becomes
     * "a=1&sdk_platform=[{"platform":"android","name":"gpay","version":"1.4.2"}]" with pair order
     * not fixed. If the existing value is not a valid JSON array, the data comes back rebuilt but
     * without the new entry. Both paths go through the map, so repeated keys collapse to their
     * last value.
     */
    public String addSdkPlatform(String postData) {
        String sdkPlatformValue = "";
        HashMap<String, String> postDataMap = parsePostData(postData);
        if (postDataMap.containsKey("sdk_platform")) {
            sdkPlatformValue = postDataMap.get("sdk_platform");
        }
        JSONArray jsonArray;
        try {
            jsonArray = TextUtils.isEmpty(sdkPlatformValue) ? new JSONArray() : new JSONArray(sdkPlatformValue);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("platform", "android");
            jsonObject.put("name", "gpay");
            jsonObject.put("version", "1.4.2");
            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            return toQueryString(postDataMap);
        }
        postDataMap.put("sdk_platform", jsonArray.toString());
        return toQueryString(postDataMap);
    }

    @SuppressWarnings("squid:S00108")
    public HttpsURLConnection openPostConnection(String strURL, String strPOSTParams, int strConnectionTTL, String strCookies) {

        try {
            URL url = new URL(strURL);
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();

            httpsURLConnection.setRequestMethod("POST");

            // -1 keeps the default connect timeout; any other value is passed to setConnectTimeout
            // as milliseconds.
            if (strConnectionTTL != -1) {
                httpsURLConnection.setConnectTimeout(strConnectionTTL);
            }
            // Set Request Properties
            httpsURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            if(strPOSTParams!=null) {
                httpsURLConnection.setRequestProperty("Content-Length", String.valueOf(strPOSTParams.length()));
            }

            if(strCookies!=null) {
                httpsURLConnection.setRequestProperty("Cookie", strCookies);
            }

            // Headers and doOutput must be set before getOutputStream, because that call connects
            // and needs doOutput, and header changes after connecting throw IllegalStateException.
            httpsURLConnection.setDoOutput(true);

            // Write Post
            if (strPOSTParams != null) {
                byte[] outputInBytes = strPOSTParams.getBytes();
                httpsURLConnection.getOutputStream().write(outputInBytes);
            }

            return httpsURLConnection;

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return null;
    }

    /**
     * Rebuilds the domain's cookies from CookieManager's "n1=v1; n2=v2" form as name=value pairs
     * joined by ';'; a domain with no cookies gives "".
     */
    public String getCookies(Context context, String domain) {

        StringBuilder stringBuilder = new StringBuilder();
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie;
            if((cookie = cookieManager.getCookie(domain)) !=null) {

                for(String cookieValue: cookie.split(";")) {
                    String[] cookieTokens = cookieValue.split("=");
                    stringBuilder.append(cookieTokens[0]).append("=").append(cookieTokens[1]).append(";");
                }
            }

            if(stringBuilder.length() > 0) {
                // Drops the ';' appended after the last pair, e.g. "a=1; b=2;" becomes "a=1; b=2",
                // the space kept from the split on ';'.
                stringBuilder = new StringBuilder(stringBuilder.substring(0, stringBuilder.length() - 1));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return stringBuilder.toString();
    }


}
