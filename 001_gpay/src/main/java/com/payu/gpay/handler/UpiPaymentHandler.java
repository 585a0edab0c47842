package com.payu.gpay.handler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.payu.gpay.PaymentDetails;
import com.payu.gpay.util.GPayConfig;
import com.payu.gpay.util.PayULogger;
import com.payu.gpay.util.PayUUtils;
import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class handles UPI payment for Gpay SDK
 * */

public class UpiPaymentHandler implements PayuNetworkAsyncTaskInterface {

    /**
     * Weak, so this handler does not keep the activity from being garbage collected; callers of
     * get() check it for null first.
     */
    private WeakReference<Activity> activityRef;
    private String verifyPostData;
    /**
     * Query string from which the analytics events read key and txnid.
     */
    private String requestParams;
    /**
     * Stays null when the constructor gets a null activity.
     */
    private PayUAnalytics analytics;

    public UpiPaymentHandler(Activity activity, String requestParams) {
        // A finishing or destroyed activity is not kept, which leaves activityRef null until
        // startUpiPayment or verifyTransaction sets it.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activityRef = new WeakReference<>(activity);
        }
        this.requestParams = requestParams;
        if (activity != null)
            analytics = PayUAnalytics.getInstance(activity.getApplicationContext(), "local_cache_analytics");

    }

    /*
     * This method launches the intent if it can be handled
     * */
    private void launchIntent(Intent intent, StringBuilder path) {
        intent.setData(Uri.parse(String.valueOf(path)));
        // resolveActivity returns null when no installed app handles the intent for the package
        // set on it, and then nothing is launched.
        if (activityRef != null && activityRef.get() != null && intent.resolveActivity(activityRef.get().getPackageManager()) != null) {
            // Request code 103 identifies this launch when the result comes back to the activity's
            // onActivityResult.
            activityRef.get().startActivityForResult(intent, 103);
        } else {
            if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
                // With no live activity, or no app to take the intent, error 103 is reported
                // instead of launching.
                GPayConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(103, "Unable to find Gpay UPI App.");
            }
        }
    }

    /*
     * This method starts UPI payment in the Gpay app with the given upi data
     * */
    public void startUpiPayment(String upiData, String postData, Activity activity) {
        activityRef = new WeakReference<>(activity);
        Intent intent = new Intent();
        StringBuilder path = new StringBuilder();
        // Restricts the intent to this one app package, so resolveActivity can only match that
        // app.
        intent.setPackage("com.google.android.apps.nbu.paisa.user");
        try {
            // A null upiData does nothing and reports nothing.
            if (upiData != null) {
                JSONObject jsonObject = new JSONObject(upiData);
                if (isIntentUriPresent(jsonObject)) {
                    // intentURIData is used as a ready-made query string and takes precedence over
                    // the individual merchant fields.
                    path.append("upi://pay?" + jsonObject.getString("intentURIData"));
                    launchIntent(intent, path);
                } else if (jsonObject.has("merchantVpa") && jsonObject.has("merchantName") && jsonObject.has("amount") && jsonObject.has("referenceId")) {
                    PayULogger.logDebug("JSON: " + jsonObject.toString());
                    path.append("upi://pay?pa=");
                    path.append(jsonObject.getString("merchantVpa"));
                    path.append("&pn=").append(jsonObject.optString("merchantName"));
                    path.append("&am=").append(jsonObject.optString("amount"));
                    path.append("&tr=").append(jsonObject.optString("referenceId"));

                    HashMap<String, String> postParams = PayUUtils.parseQueryString(postData);
                    // Without a txnid in postData, the partly built URI is dropped and nothing is
                    // launched.
                    if (postParams.containsKey("txnid")) {
                        PayULogger.logDebug("Transaction Id: " + postParams.get("txnid") + "");
                        String txnid = postParams.get("txnid");
                        path.append("&tid=" + txnid);
                        path.append("&tn=").append(jsonObject.optString("merchantName") + " Order Id " + " " + txnid);
                        PayULogger.logDebug("Path >> " + path);
                        launchIntent(intent, path);
                    }
                }
            }

        } catch (JSONException e) {
            // Malformed upiData, or a failed getString, is reported as error 2.
            if (GPayConfig.SINGLETON.getPayUGPayCallback() != null)
                GPayConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(2, "Please check input data.");
            e.printStackTrace();
        }
    }

    /*
     * This method checks whether the intentUri key is present in json data or not
     * */
    public boolean isIntentUriPresent(JSONObject jsonObject) {
        // optString yields an empty string for a missing key, so only a non-empty value counts.
        if (jsonObject != null && jsonObject.optString("intentURIData").length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * This method verifies payment
     *
     * */
    public void verifyTransaction(String reasonCode, String failureReason, Activity activity, PaymentDetails paymentDetails, String paymentType) {
        // A null, finishing or destroyed activity skips the whole verification, so no dialog is
        // shown and no callback is reported.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activityRef = new WeakReference<>(activity);
            if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && !activityRef.get().isDestroyed())
                PayUUtils.showProgressDialog(activityRef.get(), GPayConfig.SINGLETON.getPayUCustomDialogView());

            String action = "finish";
            // Maps the reason code, ignoring case: cancel gives cancelTxn, fail gives failTxn, and
            // anything else gives finish.
            if (reasonCode.equalsIgnoreCase("cancel")) {
                action = "cancelTxn";
            } else if (reasonCode.equalsIgnoreCase("fail")) {
                action = "failTxn";
            }
            // For reasonCode fail, failureReason x and paymentType upi, this gives
            // action=failTxn&failureReason=x&gpay_paymentType=upi.
            verifyPostData = "action=" + action + "&" + "failureReason" + "=" + failureReason + "&" + "gpay_paymentType" + "=" + paymentType;
            PayUNetworkAsyncTaskData payUNetworkAsyncTaskData = new PayUNetworkAsyncTaskData();
            payUNetworkAsyncTaskData.setHttpMethod("POST");
            payUNetworkAsyncTaskData.setPostData(verifyPostData);
            payUNetworkAsyncTaskData.setHttpMethod("POST");
            PayULogger.logDebug("Class Name: " + UpiPaymentHandler.class.getCanonicalName() + "Verify Url " + paymentDetails.getReturnUrl());
            PayULogger.logDebug("Class Name: " + UpiPaymentHandler.class.getCanonicalName() + "Verify Postdata " + verifyPostData);
            payUNetworkAsyncTaskData.setUrl(paymentDetails.getReturnUrl());
            // The VERIFY key routes the response to the matching case in
            // onPayuNetworkAsyncTaskResponse, which dismisses the dialog shown above.
            new PayUNetworkAsyncTask(this, "VERIFY")
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payUNetworkAsyncTaskData);
        }
    }

    /*
     * This method posts the in-app UPI success status to the return url; the answer is only logged
     * */
    public void handleSuccess(String status, PaymentDetails paymentDetails) {
        // Runs even without an activity; no dialog, callback or finish follows it.
        PayUNetworkAsyncTaskData payUNetworkAsyncTaskData = new PayUNetworkAsyncTaskData();
        payUNetworkAsyncTaskData.setHttpMethod("POST");
        payUNetworkAsyncTaskData.setPostData("txnStatus=updateGpayStatus&GPayMessage=" + status);
        payUNetworkAsyncTaskData.setUrl(paymentDetails.getReturnUrl());
        new PayUNetworkAsyncTask(this, "updateGpayStatus").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payUNetworkAsyncTaskData);
    }

    @Override
    public void onPayuNetworkAsyncTaskResponse(String data, String taskKey) {
        // Only "VERIFY" is handled; other keys, such as "updateGpayStatus", are only logged.
        PayULogger.logDebug("Response " + taskKey + " " + data);
        switch (taskKey) {
            case "VERIFY":
                if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && !activityRef.get().isDestroyed()) {
                    // The dialog is dismissed before the answer is parsed, so it goes away on
                    // every VERIFY response while the activity is alive.
                    PayUUtils.dismissProgressDialog(activityRef.get());
                }
                if (!TextUtils.isEmpty(data)) {
                    // The response body is Base64 text, and the decoded string is what the
                    // callback receives as its first argument.
                    String upiJsonData = PayUUtils.decodeBase64(data);

                    if (upiJsonData != null) {
                        PayULogger.logDebug(upiJsonData);
                    }
                    String resultStatus = PayUUtils.parseResultStatus(upiJsonData);
                    // Only a status equal to failure, ignoring case, counts as a failure; any
                    // other status is reported as success.
                    if (resultStatus.equalsIgnoreCase("failure")) {
                        PayULogger.logDebug("Status Failure PaymentHandler gpaysdk ");

                        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && !activityRef.get().isDestroyed())
                          analytics.log(PayUUtils.buildEventJson(activityRef.get().getApplicationContext(), "trxn_status_gpay_sdk", "failure_transaction", PayUUtils.parseQueryString(requestParams).get("key"), PayUUtils.parseQueryString(requestParams).get("txnid")));

                        if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
                            GPayConfig.SINGLETON.getPayUGPayCallback().onPaymentFailure(upiJsonData, null);
                        }
                    } else {
                        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && !activityRef.get().isDestroyed())
                          analytics.log(PayUUtils.buildEventJson(activityRef.get().getApplicationContext(), "trxn_status_gpay_sdk", "success_transaction", PayUUtils.parseQueryString(requestParams).get("key"), PayUUtils.parseQueryString(requestParams).get("txnid")));

                        if (GPayConfig.SINGLETON.getPayUGPayCallback() != null)
                            GPayConfig.SINGLETON.getPayUGPayCallback().onPaymentSuccess(upiJsonData, null);
                    }
                } else {
                    // An empty or null response counts as a failure and passes null for both
                    // callback arguments.
                    if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && !activityRef.get().isDestroyed())
                      analytics.log(PayUUtils.buildEventJson(activityRef.get().getApplicationContext(), "trxn_status_gpay_sdk", "failure_transaction", PayUUtils.parseQueryString(requestParams).get("key"), PayUUtils.parseQueryString(requestParams).get("txnid")));
                    PayULogger.logDebug("Status Failure else PaymentHandler gpaysdk ");
                    if (GPayConfig.SINGLETON.getPayUGPayCallback() != null)
                        GPayConfig.SINGLETON.getPayUGPayCallback().onPaymentFailure(null, null);
                }
                // The activity is finished after every VERIFY response, success or failure, if it
                // is still alive.
                if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && !activityRef.get().isDestroyed())
                    activityRef.get().finish();
                break;
        }

    }
}
