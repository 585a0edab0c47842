package com.payu.gpay.intent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.payu.gpay.PaymentParams;
import com.payu.gpay.utils.GPayHelper;
import com.payu.gpay.utils.PaymentConfig;
import com.payu.gpay.utils.PayULogger;
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory;
import com.payu.payuanalytics.analytics.model.AnalyticsType;
import com.payu.payuanalytics.analytics.model.PayUAnalytics;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GpayIntentHandler implements PayuNetworkAsyncTaskInterface {


    /**
     * startPayment and verifyTransaction overwrite it with their own activity argument.
     */
    private WeakReference<Activity> activityRef;
    private String requestBody;
    /**
     * Form-style post data from the constructor; the response handler parses its key and txnid
     * values for every analytics event.
     */
    private String postData;
    private PayUAnalytics analytics;

    public GpayIntentHandler(Activity activity, String postData) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            this.activityRef = new WeakReference<Activity>(activity);
        }
        this.postData = postData;
        // The analytics client is given the application context rather than the activity itself.
        if (activity != null)
            analytics = (PayUAnalytics) new AnalyticsFactory(activity.getApplicationContext()).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS);
    }

    /**
     * The postData argument here, not the field, supplies the txnid, and the activity argument
     * becomes the stored reference that launches the app for result.
     */
    public void startPayment(String paymentParams, String postData, Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
        final Intent intent = new Intent();
        final StringBuilder path = new StringBuilder();

        // Pins the intent to one package, so the system opens that app directly instead of
        // offering a chooser; if it is not installed, resolveActivity in launchUpiIntent finds
        // nothing.
        intent.setPackage("com.google.android.apps.nbu.paisa.user");

        if (paymentParams != null) {
            try {
                JSONObject jsonObject = new JSONObject(paymentParams);
                if (hasIntentUriData(jsonObject)) {
                    path.append("upi://pay?" + jsonObject.getString("intentURIData"));
                    launchUpiIntent(intent, path);
                } else if (jsonObject.has("merchantVpa") &&
                        jsonObject.has("merchantName") &&
                        jsonObject.has("amount") &&
                        jsonObject.has("referenceId")) {

                    PayULogger.logVerbose("JSON: " + jsonObject.toString());
                    path.append("upi://pay?pa=");
                    path.append(jsonObject.getString("merchantVpa"));
                    path.append("&pn=").append(jsonObject.optString("merchantName"));
                    path.append("&am=").append(jsonObject.optString("amount"));
                    path.append("&tr=").append(jsonObject.optString("referenceId"));
                    HashMap<String, String> postHashMap = GPayHelper.parsePostData(postData);
                    // Without a txnid in the post data, the link is built but never launched and
                    // no callback fires.
                    if (postHashMap.containsKey("txnid")) {
                        PayULogger.logVerbose("Transaction Id: " + postHashMap.get("txnid"));
                        String tid = postHashMap.get("txnid");
                        path.append("&tid=" + tid);
                        path.append("&tn=").append(jsonObject.optString("merchantName") + " Order Id " + " " + tid);
                        PayULogger.logVerbose("Path >> " + path);
                        launchUpiIntent(intent,path);
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON launches nothing and is reported as error 2.
                if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null)
                    PaymentConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(2, "Please check input data.");
                e.printStackTrace();
            }
        }


    }

    /**
     * Acts only for a live activity; a null, finishing or destroyed one makes the call a no-op,
     * with no request and no callback.
     */
    public void verifyTransaction(String payuResult, String error, Activity activity, PaymentParams params, String paymentType) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {

            this.activityRef = new WeakReference<Activity>(activity);
            if (activityRef.get() != null &&
                    !activityRef.get().isFinishing()
                    && !activityRef.get().isDestroyed()) {
                GPayHelper.showProgressDialog(activityRef.get(), PaymentConfig.SINGLETON.getPayUCustomDialogView());
            }
            String action = "finish";
            // Matching ignores case: Cancel gives cancelTxn, FAIL gives failTxn, and any other
            // value, such as success, gives finish.
            if (payuResult.equalsIgnoreCase("cancel")) {
                action = "cancelTxn";
            } else if (payuResult.equalsIgnoreCase("fail")) {
                action = "failTxn";
            } else {
                action = "finish";
            }

            // Example: payuResult fail with error timeout starts the body with
            // action=failTxn&failureReason=timeout. The error is inserted as given, so a null
            // error becomes the text null.
            requestBody = new StringBuilder().append("action").append("=").append(action)
                    .append("&").append("failureReason").append("=").append(error)
                    .append("&").append("gpay_paymentType").append("=").append(paymentType).toString();


            PayUNetworkAsyncTaskData payUNetworkAsyncTaskData = new PayUNetworkAsyncTaskData();
            payUNetworkAsyncTaskData.setHttpMethod("POST");
            payUNetworkAsyncTaskData.setPostData(requestBody);
            payUNetworkAsyncTaskData.setHttpMethod("POST");
            PayULogger.logVerbose("Class Name: " + this.getClass().getCanonicalName() + "Verify Url " + params.getReturnUrl());
            PayULogger.logVerbose("Class Name: " + this.getClass().getCanonicalName() + "Verify Postdata " + requestBody);
            payUNetworkAsyncTaskData.setUrl(params.getReturnUrl());
            // The VERIFY tag comes back and selects the branch that reports the
            // outcome; the task runs on the shared thread pool.
            new PayUNetworkAsyncTask(this, "VERIFY").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payUNetworkAsyncTaskData);
        }
    }

    @Override
    public void onPayuNetworkAsyncTaskResponse(String payUWebServiceResponse, String tag) {
        // tag is the one passed to PayUNetworkAsyncTask; an unknown tag matches no case and
        // does nothing.
        switch (tag) {
            case "VERIFY":
                if (activityRef != null && activityRef.get() != null &&
                        !activityRef.get().isFinishing()
                        && !activityRef.get().isDestroyed()) {
                    GPayHelper.dismissProgressDialog(activityRef.get());
                }
                // A null or empty reply counts as failure and reaches the callback with a null
                // result.
                if (!TextUtils.isEmpty(payUWebServiceResponse)) {
                    // The decoded text is used both to read the status and as the payload handed
                    // to the callback.
                    String result = GPayHelper.decodeBase64(payUWebServiceResponse);
                    if (result != null)
                        PayULogger.logVerbose(result);

                    String responseStatus = GPayHelper.getResponseStatus(result);
                    // Only a status of failure, in any case, is treated as failure; every other
                    // status is reported as success.
                    if (responseStatus.equalsIgnoreCase("failure")) {
                        PayULogger.logVerbose("Status Failure PaymentHandler gpaysdk ");
                        if (activityRef != null && activityRef.get() != null &&
                                !activityRef.get().isFinishing()
                                && !activityRef.get().isDestroyed()) {
                            // key and txnid come from the constructor's postData, which is parsed
                            // again for each value.
                            analytics.log(GPayHelper.buildEventJson(activityRef.get().getApplicationContext(), "trxn_status_gpay_sdk", "failure_transaction", GPayHelper.parsePostData(postData).get("key"), GPayHelper.parsePostData(postData).get("txnid"), "info"));
                        }
                        if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null)
                            PaymentConfig.SINGLETON.getPayUGPayCallback().onPaymentFailure(result, null);

                    } else {
                        if (activityRef != null && activityRef.get() != null &&
                                !activityRef.get().isFinishing()
                                && !activityRef.get().isDestroyed()) {
                            analytics.log(GPayHelper.buildEventJson(activityRef.get().getApplicationContext(), "trxn_status_gpay_sdk", "success_transaction", GPayHelper.parsePostData(postData).get("key"), GPayHelper.parsePostData(postData).get("txnid"), "info"));
                        }
                        if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null)
                            PaymentConfig.SINGLETON.getPayUGPayCallback().onPaymentSuccess(result, null);
                    }
                } else {
                    if (activityRef != null && activityRef.get() != null &&
                            !activityRef.get().isFinishing()
                            && !activityRef.get().isDestroyed()) {
                        analytics.log(GPayHelper.buildEventJson(activityRef.get().getApplicationContext(), "trxn_status_gpay_sdk", "failure_transaction", GPayHelper.parsePostData(postData).get("key"), GPayHelper.parsePostData(postData).get("txnid"), "info"));
                    }
                    PayULogger.logVerbose("Status Failure else PaymentHandler gpaysdk ");
                    if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null)
                        PaymentConfig.SINGLETON.getPayUGPayCallback().onPaymentFailure(null, null);

                }
                // Finishing comes after the callback in all three outcomes, so the caller is
                // notified before the activity closes.
                if (activityRef != null && activityRef.get() != null &&
                        !activityRef.get().isFinishing()
                        && !activityRef.get().isDestroyed())
                    activityRef.get().finish();
                break;
            case "updateGpayStatus":
                // Replies to sendGpayStatus are only logged; nothing waits on them.
                PayULogger.logVerbose(payUWebServiceResponse);
                break;
        }
    }

    /**
     * Starts the app for result with request code 103 only when the stored activity exists and the
     * intent resolves. A null or cleared reference, or an intent that nothing resolves, instead
     * reports error 103 to the callback.
     */
    private void launchUpiIntent(Intent intent, StringBuilder path) {
        intent.setData(Uri.parse(String.valueOf(path)));
        if (activityRef != null && activityRef.get() != null && intent.resolveActivity(activityRef.get().getPackageManager()) != null) {
            activityRef.get().startActivityForResult(intent, 103);
        } else if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null)
            PaymentConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(103, "Unable to find Gpay UPI App.");
    }

    public boolean hasIntentUriData(JSONObject jsonObject) {
        // optString returns an empty string for a missing key, so only a present, non-empty value
        // counts; a null object gives false.
        return jsonObject != null && jsonObject.optString("intentURIData").length() > 0;
    }


    public void sendGpayStatus(String msg, PaymentParams params) {
        // Example: msg ok gives txnStatus=updateGpayStatus&GPayMessage=ok, posted to the return
        // URL with no activity check.
        String body = new StringBuilder().append("txnStatus").append("=").append("updateGpayStatus").append("&").
                append("GPayMessage").append("=").append(msg).toString();
        PayUNetworkAsyncTaskData payUNetworkAsyncTaskData = new PayUNetworkAsyncTaskData();
        payUNetworkAsyncTaskData.setHttpMethod("POST");
        payUNetworkAsyncTaskData.setPostData(body);
        payUNetworkAsyncTaskData.setUrl(params.getReturnUrl());
        new PayUNetworkAsyncTask(this, "updateGpayStatus").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payUNetworkAsyncTaskData);
    }


}
