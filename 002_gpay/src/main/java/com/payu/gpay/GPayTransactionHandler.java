/*
 * Drives a GPay payment from an Activity in two stages. checkPaymentAvailability posts a
 * payment-options query to the session's web service URL and reports through the callback kept in
 * GPaySession whether the merchant key supports GPay UPI. startPayment asks the GPay client
 * whether UPI and/or card in-app payment is possible, depending on the merchant's payment type.
 * Each asynchronous answer sets upiStatus or cardStatus, and resolvePaymentFlow picks card, in-app
 * UPI, the UPI intent or the collect screen once the needed answers are in. A chosen flow is
 * posted to the session's post URL, and onPayuNetworkAsyncTaskResponse routes both network replies
 * by tag to the callback or to GPayResponseActivity.
 */
package com.payu.gpay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;
import com.google.android.apps.nbu.paisa.inapp.client.api.Wallet;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.payu.gpay.callbacks.PayUGPayCallback;
import com.payu.gpay.util.GPaySession;
import com.payu.gpay.util.GPayUtils;
import com.payu.gpay.util.Logger;
import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;

import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same instance is handed to each PayUNetworkAsyncTask, so postData, merchantKey and the
 * statuses are still set when the response comes back.
 */
public class GPayTransactionHandler implements PayuNetworkAsyncTaskInterface {

    private String merchantKey;
    /**
     * Held weakly so a pending request or GPay task does not keep the Activity alive; most uses
     * re-check get() for null and for a finishing or destroyed Activity.
     */
    private WeakReference<Activity> activityRef;
    private PaymentsClient paymentsClient;
    /**
     * Form-encoded payment parameters from startPayment, kept for the asynchronous isReadyToPay
     * callbacks, the fallback and the make_payment reply, which read txnid from it and forward it
     * to GPayResponseActivity.
     */
    private String postData;
    /**
     * Created in startPayment and read only by handleFallback, which is reached only through the
     * checks startPayment starts.
     */
    private PayUAnalytics analytics;
    /**
     * Shared by the UPI and card completion listeners, so it is read only inside the listener that
     * just set it.
     */
    private boolean isReady;
    // -1 until isReadyToPay has answered, then 1 when ready and 0 when not
    private int cardStatus = -1;
    private int upiStatus = -1;

    /**
     * Throws before any state changes when callback is null. The callback goes into GPaySession so
     * the reply, tagged check_payment_option, can be reported later from
     * onPayuNetworkAsyncTaskResponse.
     */
    void checkPaymentAvailability(Activity activity, PayUGPayCallback callback, String paymentOptionHash, String merchantKey, String user_credentials) {
        Logger.logVerbose("GPay checkForPaymentAvailability");
        if (callback == null) {
            throw new IllegalStateException("PayUGPayCallback cannot be null");
        }
        this.activityRef = new WeakReference<>(activity);
        this.merchantKey = merchantKey;
        if (null != activityRef && null != activityRef.get() && !activityRef.get().isDestroyed() && !activityRef.get().isDestroyed()) {
            GPayUtils.loadUrlsFromMetadata(activityRef.get());
        }
        GPaySession.SINGLETON.setPayUGPayCallback(callback);
        PayUNetworkAsyncTaskData taskData = new PayUNetworkAsyncTaskData();
        taskData.setHttpMethod("POST");
        taskData.setUrl(GPaySession.SINGLETON.getWebServiceUrl());
        String body = this.buildPaymentOptionRequest(merchantKey, paymentOptionHash, user_credentials);
        taskData.setPostData(body);

        new PayUNetworkAsyncTask(GPayTransactionHandler.this,
                "check_payment_option").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                taskData);
    }

    /**
     * Values are inserted as given; key K, hash H and credentials U give
     * command=payment_related_details_for_mobile_sdk&key=K&hash=H&var1=U.
     */
    private String buildPaymentOptionRequest(String merchantKey, String hashString, String user_credentials) {

        return "command=payment_related_details_for_mobile_sdk"
                + "&key=" + merchantKey
                + "&hash=" + hashString
                + "&var1=" + user_credentials;
    }


    /**
     * Requires a non-null callback. Stores postData, key, callback and the optional progress view
     * for the asynchronous steps that follow, and does nothing further if the Activity is already
     * finishing or destroyed. With GPay installed it starts one or two isReadyToPay checks;
     * otherwise it goes straight to the collect screen.
     */
    void startPayment(Activity activity, String postData, PayUGPayCallback callback, String merchantKey,
                      View customProgressView) {

        if (callback == null) {
            throw new IllegalStateException("PayUGPayCallback cannot be null");
        }
        this.postData = postData;
        this.merchantKey = merchantKey;
        GPaySession.SINGLETON.setPayUGPayCallback(callback);
        GPaySession.SINGLETON.setPayUCustomDialogView(customProgressView);
        this.activityRef = new WeakReference<>(activity);
        if (null != activityRef && null != activityRef.get()) {
            GPayUtils.loadUrlsFromMetadata(activityRef.get());
        }

        analytics = PayUAnalytics.getInstance(activity.getApplicationContext(), "local_cache_analytics");
        if (null != activityRef && null != activityRef.get() && !activityRef.get().isFinishing() && !activityRef.get().isDestroyed()) {

            if (GPayUtils.isPaisaInstalled(activityRef.get())) {
                this.paymentsClient = Wallet.getPaymentsClient();
                Logger.logVerbose("Request JSON:Card  " + buildReadyToPayRequest("CARD"));
                Logger.logVerbose("Request JSON:UPI  " + buildReadyToPayRequest("UPI"));
                Logger.logVerbose("reference Object:  " + activityRef.get());
                Logger.logVerbose("Merchant Key:::::: :  " + merchantKey);

                // CARDS_UPI_BOTH starts both checks at once, and their answers can arrive in
                // either order, which is why resolvePaymentFlow waits until neither status is -1.
                // Any other payment type starts no check, so the flow stops here.
                switch (GPaySession.SINGLETON.getPaymentTypeForMerchant()) {
                    case UPI_ONLY: {
                        checkReadyToPay("UPI");
                        break;
                    }
                    case CARDS_ONLY: {
                        checkReadyToPay("CARD");
                        break;
                    }
                    case CARDS_UPI_BOTH: {
                        checkReadyToPay("UPI");
                        checkReadyToPay("CARD");
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // Without the GPay app, GPayResponseActivity opens in collect mode with the raw
                // postData.
                openResponseScreen(postData);
            }
        }
    }

    /**
     * The completion listener records 1 or 0 in upiStatus or cardStatus (any type other than UPI
     * counts as card) and then calls resolvePaymentFlow, so each answer re-runs the decision. If
     * the Activity is gone no task starts and the status stays -1, which leaves resolvePaymentFlow
     * waiting. A NoSuchAlgorithmException from isReadyToPay skips the check and goes to
     * handleFallback.
     */
    private void checkReadyToPay(final String type) {
        try {
            if (null != activityRef && null != activityRef.get() && !activityRef.get().isDestroyed() && !activityRef.get().isDestroyed()) {
                Task<Boolean> task = this.paymentsClient.isReadyToPay(activityRef.get(), buildReadyToPayRequest(type));
                task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        // A failed check counts as not ready, so the flow falls back as for "no".
                        isReady = task.isSuccessful() && task.getResult();
                        Logger.logVerbose("Is Ready:::> type " + type + "  >> " + isReady);
                        if (type.equals("UPI")) {
                            if (isReady)
                                upiStatus = 1;
                            else
                                upiStatus = 0;
                        } else {
                            if (isReady)
                                cardStatus = 1;
                            else
                                cardStatus = 0;
                        }
                        resolvePaymentFlow();
                    }
                });
            }
        } catch (NoSuchAlgorithmException e) {
            handleFallback();
        }
    }

    private void handleFallback() {
        if (isUpiAppInstalled()) {
            if (null != activityRef && null != activityRef.get() && !activityRef.get().isDestroyed() && !activityRef.get().isDestroyed()) {
                String event = GPayUtils.buildEventJson(activityRef.get(), "gpay_payment_option", "embed_fail_intent_fallback",
                        merchantKey,
                        GPayUtils.parseQuery(postData).get("txnid"));
                analytics.log(event);
            }
            if (null != GPaySession.SINGLETON.getPayUGPayCallback()) {
                launchPayment(postData, FlowType.INTENT, GPaySession.SINGLETON.getPayUGPayCallback());
            }
        } else {
            if (null != activityRef && null != activityRef.get() && !activityRef.get().isDestroyed() && !activityRef.get().isDestroyed()) {
                String event = GPayUtils.buildEventJson(activityRef.get(), "gpay_payment_option", "intent_fail_collect_fallback",
                        merchantKey,
                        GPayUtils.parseQuery(postData).get("txnid"));
                analytics.log(event);
                openResponseScreen(postData);
            }
        }


    }

    /**
     * Does nothing while a needed status is still -1, so calling it after every answer acts only
     * once all answers are in. UPI_ONLY: ready gives IN_APP, not ready the fallback. CARDS_ONLY:
     * ready gives CARD, not ready error 3 with no fallback. CARDS_UPI_BOTH prefers card; with card
     * 0 and UPI 1 it launches IN_APP, and with both 0 it falls back. Example: UPI answers 1 first
     * while card is -1, so nothing happens; card then answers 0 and IN_APP is launched.
     */
    private void resolvePaymentFlow() {
        switch (GPaySession.SINGLETON.getPaymentTypeForMerchant()) {
            case UPI_ONLY: {
                if (upiStatus != -1) {
                    if (upiStatus == 1) {
                        if ((null != GPaySession.SINGLETON.getPayUGPayCallback() && null != postData)) {
                                launchPayment(postData, FlowType.IN_APP, GPaySession.SINGLETON.getPayUGPayCallback());
                        }
                    } else {
                        handleFallback();
                    }
                }
                break;
            }
            case CARDS_ONLY: {
                if (cardStatus != -1) {
                    if (cardStatus == 1) {
                        if ((null != GPaySession.SINGLETON.getPayUGPayCallback()) && (null != postData)) {
                            launchPayment(postData, FlowType.CARD, GPaySession.SINGLETON.getPayUGPayCallback());
                        }
                    } else {
                        if (null != GPaySession.SINGLETON.getPayUGPayCallback()) {
                            GPaySession.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(3,
                                    "Gpay can't initiate card payments. Please check cards on Gpay cards.");
                        }
                    }
                }
                break;
            }
            case CARDS_UPI_BOTH: {
                if (upiStatus != -1 && cardStatus != -1) {
                    if (cardStatus == 1) {
                        if ((null != GPaySession.SINGLETON.getPayUGPayCallback()) && (null != postData)) {
                            launchPayment(postData, FlowType.CARD, GPaySession.SINGLETON.getPayUGPayCallback());
                        }
                    } else {
                        if (upiStatus == 1) {
                            if ((null != GPaySession.SINGLETON.getPayUGPayCallback()) && (null != postData)) {
                                launchPayment(postData, FlowType.IN_APP, GPaySession.SINGLETON.getPayUGPayCallback());
                            }
                        } else {
                            handleFallback();
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private boolean isUpiAppInstalled() {
        if (null != activityRef && null != activityRef.get() && !activityRef.get().isDestroyed() && !activityRef.get().isDestroyed()) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setPackage("com.google.android.apps.nbu.paisa.user");
            i.setData(Uri.parse("upi://pay?pa="));
            return activityRef.get().getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) != null;
        }
        return false;
    }

    /**
     * The flow reaches the server by appending txn_s2s_flow=2 and sdk_flow_type from the FlowType,
     * so a=1&key=K becomes a=1&key=K&txn_s2s_flow=2&sdk_flow_type=<type>, while the field keeps
     * the unappended string. merchantKey is then re-read from that string's key parameter,
     * replacing the earlier value. The progress view shown here is hidden when the make_payment
     * reply arrives.
     */
    private void launchPayment(String postData, FlowType gPayFlowType, PayUGPayCallback callback) {
        Logger.logVerbose("Version Cb " + GPay.cb_version_name);
        Logger.logVerbose("Version UPI Sdk " + GPay.upi_sdk_version);
        GPaySession.SINGLETON.setPayUGPayCallback(callback);
        if (GPaySession.SINGLETON.getPayUGPayCallback() == null) {
            throw new IllegalStateException("PayUGPayCallback cannot be null");
        }
        this.postData = postData;
        String data = postData.concat("&txn_s2s_flow=2")
                .concat("&sdk_flow_type=" + gPayFlowType.getPaymentType());
        this.merchantKey = GPayUtils.parseQuery(data).get("key");
        if (null != activityRef) {
            GPayUtils.logDeviceInfo(merchantKey, activityRef, GPayUtils.parseQuery(data).get("txnid"));
        }
        PayUNetworkAsyncTaskData taskData = new PayUNetworkAsyncTaskData();
        taskData.setUrl(GPaySession.SINGLETON.getPostUrl());
        taskData.setPostData(data);
        Logger.logVerbose("URL make payment " + GPaySession.SINGLETON.getPostUrl());
        Logger.logVerbose("Request make payment " + data);
        taskData.setHttpMethod("POST");
        if (null != activityRef && null != activityRef.get() && !activityRef.get().isDestroyed() && !activityRef.get().isDestroyed()) {
            GPayUtils.showProgress(activityRef.get(), GPaySession.SINGLETON.getPayUCustomDialogView());
        }
        new PayUNetworkAsyncTask(GPayTransactionHandler.this,
                "make_payment").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                taskData);
    }

    /**
     * Extras are added only when postData is non-null, so a null postData starts the screen
     * without payment data; nothing happens if the Activity is finishing or destroyed.
     */
    private void openResponseScreen(String postData) {
        if (null != activityRef && null != activityRef.get() && !activityRef.get().isFinishing() && !activityRef.get().isDestroyed()) {
            Intent intent = new Intent(activityRef.get(), GPayResponseActivity.class);
            if (postData != null) {
                intent.putExtra("postdata", postData);
                intent.putExtra("merchantKey", merchantKey);
                intent.putExtra("paymentway", "collect");
            }
            activityRef.get().startActivity(intent);
        }
    }

    /**
     * Returns null for any type other than UPI or CARD, or on a JSON failure. UPI gives
     * {"apiVersion":2,"apiVersionMinor":0,"allowedPaymentMethods":[{"type":"UPI"}]}; CARD adds
     * parameters limiting allowedCardNetworks to VISA and MASTERCARD.
     */
    public String buildReadyToPayRequest(String paymentType) {
        try {
            if (paymentType != null && (paymentType.equals("UPI") || paymentType.equals("CARD"))) {
                JSONObject isReadyToPayRequestJson = new JSONObject();
                isReadyToPayRequestJson.put("apiVersion", 2);
                isReadyToPayRequestJson.put("apiVersionMinor", 0);
                JSONObject allowedPaymentMethods = new JSONObject();
                allowedPaymentMethods.put("type", paymentType);
                if (paymentType.equals("CARD")) {

                    JSONObject parameters = new JSONObject();
                    JSONArray allowedCardNetworks = new JSONArray();
                    allowedCardNetworks.put("VISA");
                    allowedCardNetworks.put("MASTERCARD");
                    parameters.put("allowedCardNetworks", allowedCardNetworks);

                    allowedPaymentMethods.put("parameters", parameters);
                }

                JSONArray allowedPaymentMethodsList = new JSONArray();
                allowedPaymentMethodsList.put(allowedPaymentMethods);

                isReadyToPayRequestJson.put("allowedPaymentMethods", allowedPaymentMethodsList);

                return isReadyToPayRequestJson.toString();
            } else {
                Logger.logVerbose("Payment type is not defined...");
            }
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Dispatches on the tag given to PayUNetworkAsyncTask; other tags fall through unhandled.
     */
    @Override
    public void onPayuNetworkAsyncTaskResponse(String result, String webServiceType) {
        switch (webServiceType) {

            case "check_payment_option":
                // The availability reply alone decides between initialisation success and failure
                // code 1.
                boolean isResult = GPayUtils.hasTezUpi(result);
                Logger.logVerbose("Is Result " + isResult);
                if (isResult) {
                    if (null != GPaySession.SINGLETON.getPayUGPayCallback()) {
                        GPaySession.SINGLETON.getPayUGPayCallback().onPaymentInitialisationSuccess();
                    }
                } else {
                    if (null != GPaySession.SINGLETON.getPayUGPayCallback()) {
                        GPaySession.SINGLETON.getPayUGPayCallback().onPaymentInitialisationFailure(1,
                                "GPay payment not enabled on this merchant key");
                    }
                }
                break;

            case "make_payment": {
                // The whole reply is dropped when the Activity is finishing or destroyed.
                if (null != activityRef && null != activityRef.get() && !activityRef.get().isFinishing() && !activityRef.get().isDestroyed()) {
                    GPayUtils.hideProgress(activityRef.get());
                    try {
                        Logger.logVerbose("Response gpay makepayment " + result);
                        // A reply that is not a JSON object throws here and is reported as error
                        // 2.
                        JSONObject jsonObject = new JSONObject(result);
                        Logger.logVerbose("Post Data: " + postData);
                        Intent intent = new Intent(activityRef.get(), GPayResponseActivity.class);
                        // Only postData can be null here; when it is, error 3 is reported with the
                        // reply's message field.
                        if (intent != null && jsonObject != null && postData != null) {
                            intent.putExtra("_payment_response", result);
                            intent.putExtra("postdata", postData);
                            intent.putExtra("merchantKey", merchantKey);
                            // Statuses travel as ints: 1 ready, 0 not ready, -1 never checked, for
                            // example the card status under UPI_ONLY.
                            intent.putExtra("isCardInAppFlow", cardStatus);
                            intent.putExtra("isUpiInAppFlow", upiStatus);
                            // The value is "embedded" when card or UPI in-app is ready; the
                            // intent fallback is labelled "intent".
                            if (cardStatus == 1 || upiStatus == 1) {
                                intent.putExtra("paymentway", "embedded");
                            } else {
                                intent.putExtra("paymentway", "intent");
                            }

                            if (null != activityRef && null != activityRef.get() && !activityRef.get().isDestroyed() && !activityRef.get().isDestroyed()) {
                                // Only a null result from extractErrorMessage opens
                                // GPayResponseActivity; any message goes to the callback as error
                                // 3.
                                String error = extractErrorMessage(result);
                                if (null == error) {
                                    Logger.logVerbose("Error >>>>> null. ");
                                    activityRef.get().startActivity(intent);
                                } else {
                                    Logger.logVerbose("Error >>>>>  " + error);
                                    if (GPaySession.SINGLETON.getPayUGPayCallback() != null) {
                                        GPaySession.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(3, error);
                                    }
                                }
                            }
                        } else {
                            GPaySession.SINGLETON.getPayUGPayCallback()
                                    .onGpayErrorReceived(3, jsonObject.optString("message"));
                        }
                    } catch (JSONException e) {
                        Logger.logVerbose("Exception " + e.getMessage());
                        if (null != GPaySession.SINGLETON.getPayUGPayCallback()) {
                            GPaySession.SINGLETON.getPayUGPayCallback()
                                    .onGpayErrorReceived(2, "Please check input data.");
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns null on success or else a message to show. A null input gives a fixed text. A reply
     * whose result is empty or "null" (optString gives "" when the key is absent) and that has
     * both error and message returns message. Status 1 returns null; otherwise msg is returned.
     * Examples: {"error":"E","message":"m"} gives m, {"status":1} gives null, and
     * {"status":0,"msg":"x"} gives x. A missing status or msg, or invalid JSON, gives the generic
     * fallback text.
     */
    public String extractErrorMessage(String result) {
        try {
            if (result == null) {
                return "Payment Response is null.";
            }
            JSONObject jsonResponse = new JSONObject(result);
            if (((jsonResponse.optString("result")).equalsIgnoreCase("") || (jsonResponse.optString("result")).equalsIgnoreCase("null"))
                    && (jsonResponse.has("error")) && (jsonResponse.has("message"))) {
                return jsonResponse.getString("message");
            }
            if (jsonResponse.getInt("status") == 1) {
                return null;
            }
            return jsonResponse.getString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
            return "Something went wrong while fetching merchant data from PayU.";
        }
    }


}
