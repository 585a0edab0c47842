package com.payu.gpay.handler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.payu.gpay.PaymentParams;
import com.payu.gpay.util.GPaySession;
import com.payu.gpay.util.GPayUtils;
import com.payu.gpay.util.Logger;
import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the network task listener, so it receives the VERIFY reply of the request that
 * verifyTransaction starts.
 */
public class PaymentHandler implements PayuNetworkAsyncTaskInterface {

    /**
     * Weak, so a pending network reply does not keep a closed activity alive; each use re-checks
     * get() for null, finishing and destroyed.
     */
    private WeakReference<Activity> activityRef;
    private String verifyPostData;
    /**
     * Query string whose key and txnid values are parsed again for every analytics event; null
     * parses to an empty map, so both ids become null.
     */
    private String transactionParams;
    /**
     * Created only when the constructor gets a non-null activity.
     */
    private PayUAnalytics analytics;

    public PaymentHandler(Activity activity, String transactionParams) {

        // A finishing or destroyed activity leaves activityRef null until launchPaisaApp or
        // verifyTransaction stores a live one.
        if (null != activity && !activity.isFinishing() && !activity.isDestroyed()) {
            this.activityRef = new WeakReference<Activity>(activity);
        }
        this.transactionParams = transactionParams;
        // The store is opened through the application context, not the activity.
        if (null != activity)
            this.analytics = PayUAnalytics.getInstance(activity.getApplicationContext(), "local_cache_analytics");
    }

    /**
     * Launch paisa app with a UPI payment intent built from the merchant details
     *
     * @param merchantJson
     */
    public void launchPaisaApp(String merchantJson, String postData, Activity activity) {

        // Stored without checks; whether the activity is still usable is tested just before
        // launch.
        activityRef = new WeakReference<Activity>(activity);

        Intent intent = new Intent();

        StringBuilder builder = new StringBuilder();
        // Pinning the package sends the intent to that one app instead of offering a chooser.
        intent.setPackage("com.google.android.apps.nbu.paisa.user");
        if (merchantJson != null) {
            try {
                JSONObject json = new JSONObject(merchantJson);
                // All four keys are required; if any is missing, nothing is launched and no
                // callback fires.
                if (json.has("merchantVpa") && json.has("merchantName") && json.has("amount") && json.has("referenceId")) {
                    Logger.logVerbose("JSON: " + json.toString());
                    builder.append("upi://pay?pa=");
                    builder.append(json.getString("merchantVpa"));
                    builder.append("&pn=").append(json.getString("merchantName"));
                    builder.append("&am=").append(json.getString("amount"));
                    builder.append("&tr=").append(json.getString("referenceId"));
                    // txnid is taken from the post data, not the JSON; without it the link is
                    // never launched.
                    HashMap<String, String> resultMap = GPayUtils.parseQuery(postData);
                    if (resultMap.containsKey("txnid")) {
                        Logger.logVerbose("Transaction Id: " + resultMap.get("txnid"));
                        if (builder != null) {
                            builder.append("&tid=" + resultMap.get("txnid"));
                            Logger.logVerbose("Path >> " + String.valueOf(builder));
                            intent.setData(Uri.parse(String.valueOf(builder)));
                            if (null != activityRef && null != activityRef.get() && !activityRef.get().isFinishing() && !activityRef.get().isDestroyed()) {
                                // Request code 103 identifies this launch when the app's result
                                // comes back to the activity's onActivityResult.
                                activityRef.get().startActivityForResult(intent, 103);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // Malformed merchant JSON is only printed; the caller gets no signal that nothing
                // was launched.
                e.printStackTrace();
            }
        }
    }

    /**
     * Verify transactions
     *
     * @param transactionStatus
     * @param failureReason
     * @param paymentParams
     */
    public void verifyTransaction(String transactionStatus, String failureReason, Activity activity, PaymentParams paymentParams, String paymentType) {

        // An unusable activity makes the whole call a no-op: no dialog, no request, and so no
        // callback later.
        if (null != activity && !activity.isFinishing() && !activity.isDestroyed()) {
            this.activityRef = new WeakReference<Activity>(activity);

            GPayUtils.showProgress(activityRef.get(), GPaySession.SINGLETON.getPayUCustomDialogView());

            String action = "";
            // transactionStatus must be non-null. Matching ignores case: cancel maps to cancelTxn,
            // fail to failTxn, and any other value to finish.
            if (transactionStatus.equalsIgnoreCase("cancel")) {
                action = "cancelTxn";
            } else if (transactionStatus.equalsIgnoreCase("fail")) {
                action = "failTxn";
            } else {
                action = "finish";
            }

            // Example: status fail, reason timeout and type INTENT give
            // action=failTxn&failureReason=timeout&gpay_paymentType=INTENT; a null reason is
            // concatenated as the text null.
            verifyPostData = "action" + "=" + action + "&" + "failureReason" + "=" + failureReason + "&" + "gpay_paymentType" + "=" + paymentType;

            PayUNetworkAsyncTaskData payuNetworkAsyncTaskData = new PayUNetworkAsyncTaskData();

            payuNetworkAsyncTaskData.setHttpMethod("POST");
            payuNetworkAsyncTaskData.setPostData(verifyPostData);
            payuNetworkAsyncTaskData.setHttpMethod("POST");
            Logger.logVerbose("Class Name: "+getClass().getCanonicalName()+"" +"Verify Url "+paymentParams.getReturnUrl());
            Logger.logVerbose("Class Name: "+getClass().getCanonicalName()+"" +"Verify Postdata "+verifyPostData);
            payuNetworkAsyncTaskData.setUrl(paymentParams.getReturnUrl());

            // The thread-pool executor lets this request run alongside other AsyncTasks instead of
            // queuing behind them; the VERIFY tag routes the reply to the matching case below.
            new PayUNetworkAsyncTask(this, "VERIFY").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payuNetworkAsyncTaskData);
        }
    }


    public void onPayuNetworkAsyncTaskResponse(String response, String tag) {

        // Only the VERIFY tag is handled; any other tag does nothing.
        switch (tag) {
            case "VERIFY":

                if (null != activityRef && null != activityRef.get() && !activityRef.get().isFinishing() && !activityRef.get().isDestroyed()) {
                    // The dialog is hidden before the outcome is inspected; hideProgress also
                    // clears the shared dialog field.
                    GPayUtils.hideProgress(activityRef.get());
                }

                // A null or empty body counts as failure and reaches the callback with null data.
                if (!TextUtils.isEmpty(response)) {
                    // A body that is not valid Base64 decodes to null, which extractStatus turns
                    // into failure.
                    String resp = GPayUtils.decodeBase64(response);

                    if (null != resp) {
                        Logger.logVerbose(resp);
                    }
                    String status = GPayUtils.extractStatus(resp);


                    // Only a status equal to failure, ignoring case, takes this branch; any other
                    // value, e.g. pending, is reported as success.
                    if (status.equalsIgnoreCase("failure")) {
                        Logger.logVerbose("Status Failure PaymentHandler gpaysdk ");

                        if (null != activityRef && null != activityRef.get() && !activityRef.get().isFinishing() && !activityRef.get().isDestroyed()) {
                            analytics.log(GPayUtils.buildEventJson(activityRef.get().getApplicationContext(), "trxn_status_gpay_sdk", "failure_transaction", GPayUtils.parseQuery(transactionParams).get("key"), GPayUtils.parseQuery(transactionParams).get("txnid")));
                        }

                        if (null != GPaySession.SINGLETON.getPayUGPayCallback()) {
                            // The decoded reply goes to the callback; the second argument is
                            // always null here.
                            GPaySession.SINGLETON.getPayUGPayCallback().onPaymentFailure(resp, null);
                        }
                    } else {


                        if (null != activityRef && null != activityRef.get() && !activityRef.get().isFinishing() && !activityRef.get().isDestroyed()) {
                            analytics.log(GPayUtils.buildEventJson(activityRef.get().getApplicationContext(), "trxn_status_gpay_sdk", "success_transaction", GPayUtils.parseQuery(transactionParams).get("key"), GPayUtils.parseQuery(transactionParams).get("txnid")));
                        }

                        if (null != GPaySession.SINGLETON.getPayUGPayCallback()) {
                            GPaySession.SINGLETON.getPayUGPayCallback().onPaymentSuccess(resp, null);
                        }

                    }
                } else {
                    if (null != activityRef && null != activityRef.get() && !activityRef.get().isFinishing() && !activityRef.get().isDestroyed()) {
                        analytics.log(GPayUtils.buildEventJson(activityRef.get().getApplicationContext(), "trxn_status_gpay_sdk", "failure_transaction", GPayUtils.parseQuery(transactionParams).get("key"), GPayUtils.parseQuery(transactionParams).get("txnid")));
                    }

                    Logger.logVerbose("Status Failure else PaymentHandler gpaysdk ");
                    if (null != GPaySession.SINGLETON.getPayUGPayCallback()) {
                        GPaySession.SINGLETON.getPayUGPayCallback().onPaymentFailure(null, null);
                    }
                }

                // Close activity
                if (null != activityRef && null != activityRef.get() && !activityRef.get().isFinishing() && !activityRef.get().isDestroyed()) {
                    // Every VERIFY path ends here, so the activity closes after the callback
                    // whenever it is still alive.
                    activityRef.get().finish();
                }

                break;
        }
    }
}
