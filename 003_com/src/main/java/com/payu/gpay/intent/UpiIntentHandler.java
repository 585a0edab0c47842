/*
 * Builds a UPI pay URI for the Google Pay app from merchant JSON and starts that app for a result.
 * After the payment, it posts a verification request to the payment response's return URL and
 * routes the decoded reply to the success or failure callback held in PaymentConfig.SINGLETON.
 * startIntentPayment and verifyTransaction each replace the weak activity reference, which
 * launchUpiIntent and the network reply handler then read. Network calls run on the AsyncTask
 * thread pool and return through onPayuNetworkAsyncTaskResponse, told apart by the keys "VERIFY"
 * and "updateGpayStatus".
 */
package com.payu.gpay.intent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.payu.gpay.PaymentParams;
import com.payu.gpay.utils.GPayUtils;
import com.payu.gpay.utils.PayULogger;
import com.payu.gpay.utils.PaymentConfig;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpiIntentHandler implements PayuNetworkAsyncTaskInterface {
    private String postData;
    /**
     * Weak, so the handler does not keep the activity alive; it stays null if the constructor got
     * a finishing activity, so each use checks both the reference and get().
     */
    private WeakReference<Activity> activityRef;
    /**
     * Body of the most recent verification request, rebuilt on each verifyTransaction call.
     */
    private String verifyPostData;

    /**
     * The activity is held only if it is usable now; otherwise activityRef stays null until
     * startIntentPayment or verifyTransaction sets it.
     */
    public UpiIntentHandler(Activity activity, String postData) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activityRef = new WeakReference<>(activity);
        }
        this.postData = postData;
    }

    /**
     * A null paymentIntent does nothing. A non-empty intentURIData is used as the whole query.
     * Otherwise all four merchant keys plus a txnid in postData are needed; if any is missing,
     * nothing launches and no callback fires. The postData parameter, not the field, is parsed
     * here.
     */
    public void startIntentPayment(String paymentIntent, String postData, Activity activity) {
        activityRef = new WeakReference<>(activity);
        Intent gpayIntent = new Intent();
        StringBuilder path = new StringBuilder();
        // Limits resolution to this one package, so launchUpiIntent reports an error when that app
        // is not installed.
        gpayIntent.setPackage("com.google.android.apps.nbu.paisa.user");

        if (paymentIntent != null) {
            try {
                JSONObject jsonObject = new JSONObject(paymentIntent);
                if (hasIntentUri(jsonObject)) {
                    path.append("upi://pay?" + jsonObject.getString("intentURIData"));
                    launchUpiIntent(gpayIntent, path);
                } else {
                    if (jsonObject.has("merchantVpa") && jsonObject.has("merchantName") && jsonObject.has("amount") && jsonObject.has("referenceId")) {

                        PayULogger.log("JSON: " + jsonObject.toString());
                        path.append("upi://pay?pa=");
                        path.append(jsonObject.getString("merchantVpa"));
                        path.append("&pn=").append(jsonObject.optString("merchantName"));
                        path.append("&am=").append(jsonObject.optString("amount"));
                        path.append("&tr=").append(jsonObject.optString("referenceId"));

                        HashMap<String, String> postDataHashMap;
                        postDataHashMap = GPayUtils.parsePostData(postData);

                        if (postDataHashMap.containsKey("txnid")) {
                            PayULogger.log("Transaction Id: " + postDataHashMap.get("txnid"));
                            String txnId = postDataHashMap.get("txnid");
                            path.append("&" + "tid" + "=" + txnId);
                            path.append("&tn=").append(jsonObject.optString("merchantName") + " Order Id " + " " + txnId);
                            PayULogger.log("Path >> " + path);

                            launchUpiIntent(gpayIntent, path);
                        }
                    }
                }
            } catch (JSONException e) {
                // Reached when paymentIntent is not valid JSON or a getString key is absent, and
                // reported as error code 2.
                if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null) {
                    PaymentConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(2, "Please check input data.");
                }
                e.printStackTrace();

            }
        }
    }

    /**
     * The caller's onActivityResult must match request code 103. The error callback fires when no
     * activity is held or no app resolves the intent.
     */
    private void launchUpiIntent(Intent gpayIntent, StringBuilder path) {
        gpayIntent.setData(Uri.parse(String.valueOf(path)));
        if (activityRef != null && activityRef.get() != null && gpayIntent.resolveActivity(activityRef.get().getPackageManager()) != null) {
            activityRef.get().startActivityForResult(gpayIntent, 103);
        } else {
            if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null) {
                PaymentConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(103, "Unable to find Gpay UPI App.");
            }
        }
    }

    /**
     * Returns silently for a null, finishing or destroyed activity, so no dialog or request
     * follows. transactionStatus and paymentResponse must be non-null, since both are
     * dereferenced.
     */
    public void verifyTransaction(String transactionStatus, String failureReason, Activity activity, PaymentParams paymentResponse, String paymentType) {
        String transactionAction;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activityRef = new WeakReference<>(activity);
        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && !activityRef.get().isDestroyed()) {
            // This dialog is dismissed when the VERIFY reply arrives in
            // onPayuNetworkAsyncTaskResponse.
            GPayUtils.showProgressDialog(activityRef.get(), PaymentConfig.SINGLETON.getPayUCustomDialogView());
        }
        // The match ignores case, so "CANCEL" gives cancelTxn and "FAIL" gives failTxn; any other
        // status, such as "success", gives finish.
        if (transactionStatus.equalsIgnoreCase("cancel")) {
            transactionAction = "cancelTxn";
        } else if (transactionStatus.equalsIgnoreCase("fail")) {
            transactionAction = "failTxn";
        } else {
            transactionAction = "finish";
        }

        // Values are unencoded, and a null failureReason is sent as the text "null". Example:
        // fail, timeout, intent give "action=failTxn&failureReason=timeout&gpay_paymentType=intent".
        verifyPostData = "action" + "=" + transactionAction + "&" + "failureReason" + "=" + failureReason + "&" + "gpay_paymentType" + "=" + paymentType;
        PayUNetworkAsyncTaskData asyncTaskData = new PayUNetworkAsyncTaskData();
        asyncTaskData.setHttpMethod("POST");
        asyncTaskData.setPostData(verifyPostData);
        asyncTaskData.setHttpMethod("POST");
        PayULogger.log("Class Name: " + UpiIntentHandler.class.getCanonicalName() + "Verify Url " + paymentResponse.getReturnUrl());
        PayULogger.log("Class Name: " + UpiIntentHandler.class.getCanonicalName() + "Verify Postdata " + verifyPostData);
        asyncTaskData.setUrl(paymentResponse.getReturnUrl());
        // The "VERIFY" key is passed back with the reply and selects the verification branch of
        // the response handler.
        PayUNetworkAsyncTask asyncTask = new PayUNetworkAsyncTask(this, "VERIFY");
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, asyncTaskData);

    }


    @Override
    public void onPayuNetworkAsyncTaskResponse(String result, String key) {
        // A switch on a null String throws NullPointerException; keys other than the two cases are
        // ignored.
        switch (key) {
            case "VERIFY":

                if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && !activityRef.get().isDestroyed()) {
                    GPayUtils.dismissProgressDialog(activityRef.get());
                }

                // A null or empty reply is reported as onPaymentFailure(null, null), and the
                // activity is still finished below.
                if (!TextUtils.isEmpty(result)) {
                    String decodedResult = GPayUtils.decodeBase64(result);
                    if (decodedResult != null) {
                        PayULogger.log(decodedResult);
                    }

                    // A status of "failure" in any case goes to the failure callback; every other
                    // status goes to the success callback. The decoded reply is passed in either
                    // case, and getTransactionStatus must not return null.
                    String transactionStatus = GPayUtils.getTransactionStatus(decodedResult);
                    if (transactionStatus.equalsIgnoreCase("failure")) {
                        PayULogger.log("Status Failure PaymentHandler gpaysdk ");
                        if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null) {
                            PaymentConfig.SINGLETON.getPayUGPayCallback().onPaymentFailure(decodedResult, null);
                        }
                    } else {
                        if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null) {
                            PaymentConfig.SINGLETON.getPayUGPayCallback().onPaymentSuccess(decodedResult, null);
                        }
                    }
                } else {
                    PayULogger.log("Status Failure else PaymentHandler gpaysdk ");
                    if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null) {
                        PaymentConfig.SINGLETON.getPayUGPayCallback().onPaymentFailure(null, null);
                    }
                }
                // Runs after either callback, so the activity closes whatever the outcome,
                // provided it is still alive.
                if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing() && !activityRef.get().isDestroyed()) {
                    activityRef.get().finish();
                }

                break;

            case "updateGpayStatus":
                // Status-update replies are only logged and trigger no callback.
                PayULogger.log(result);
                break;
        }
    }

    /**
     * method to check if intentURI data provided by merchant or not.
     *
     * @param jsonObject Data provided by  merchant
     * @return true if intentURI data available otherwise false
     */
    public boolean hasIntentUri(JSONObject jsonObject) {
        // optString gives an empty string for a missing key, so a missing key, an empty value and
        // a null object all give false.
        if (jsonObject != null && jsonObject.optString("intentURIData").length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Posts "txnStatus=updateGpayStatus&GPayMessage=<status>" unencoded to the return URL. It
     * shows no dialog and needs no activity, and its reply is only logged. paymentResponse must be
     * non-null.
     */
    public void sendStatusUpdate(String status, PaymentParams paymentResponse) {

        String postData = "txnStatus" + "=" + "updateGpayStatus" + "&" + "GPayMessage" + "=" + status;

        PayUNetworkAsyncTaskData asyncTaskData = new PayUNetworkAsyncTaskData();
        asyncTaskData.setHttpMethod("POST");
        asyncTaskData.setPostData(postData);
        asyncTaskData.setUrl(paymentResponse.getReturnUrl());
        PayUNetworkAsyncTask asyncTask = new PayUNetworkAsyncTask(this, "updateGpayStatus");
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, asyncTaskData);
    }

}
