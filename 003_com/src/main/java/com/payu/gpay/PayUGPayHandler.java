/*
 * Runs a GPay checkout from an Android activity, reporting every outcome through the callback held
 * in PaymentConfig. checkPaymentAvailability posts a payment-options request and tells the
 * callback whether the merchant key supports the option. initiatePayment checks whether the GPay
 * app is installed, then asks PaymentsClient whether UPI or card in-app payment is ready,
 * according to the merchant's PaymentFlow. Each readiness answer moves upiInAppStatus or
 * cardInAppStatus from -1 to 1 or 0 and re-enters startPaymentFlow, which chooses a card, in-app
 * UPI, intent or collect payment. Both network requests run on a thread-pool async task and come
 * back to onPayuNetworkAsyncTaskResponse, routed by api name.
 */
package com.payu.gpay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;
import com.google.android.apps.nbu.paisa.inapp.client.api.Wallet;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.payu.gpay.callbacks.PayUGPayCallback;
import com.payu.gpay.utils.GPayHelper;
import com.payu.gpay.utils.PaymentConfig;
import com.payu.gpay.utils.PayULogger;
import com.payu.gpay.util.MerchantPaymentType;
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory;
import com.payu.payuanalytics.analytics.model.AnalyticsType;
import com.payu.payuanalytics.analytics.model.PayUAnalytics;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the network-task interface so both async requests report back to this same instance,
 * whose fields carry state from initiatePayment through the readiness checks to the response
 * handler.
 */
public class PayUGPayHandler implements PayuNetworkAsyncTaskInterface {

    /**
     * Set by checkPaymentAvailability and initiatePayment; nearly every UI step first checks that
     * it is not finishing or destroyed.
     */
    private Activity activity;
    /**
     * postData holds the merchant post data after addSdkPlatform, and later the string passed to
     * sendMakePaymentRequest before its flow parameters are appended; merchantKey comes from the
     * caller and is then replaced by the post data's "key" value.
     */
    private String postData, merchantKey;
    /**
     * Holds only the latest readiness answer, so when both checks run it reflects whichever
     * finished last; the per-type status fields drive the decisions instead.
     */
    private boolean gpayReady;
    /**
     * Created in initiatePayment only when the GPay app is installed; checkReadyToPay needs it to
     * be set.
     */
    private PaymentsClient paymentsClient;
    /**
     * Stays null until initiatePayment, sendMakePaymentRequest or the make_payment response
     * creates it, which is why most logging is null-guarded.
     */
    private PayUAnalytics analytics;
    /**
     * -1 means the readiness check has not answered yet, 1 means ready and 0 means not ready; both
     * values are also passed on as intent extras.
     */
    private int cardInAppStatus = -1, upiInAppStatus = -1;

    /**
     * Builds the payment details data for the payment options API request
     *
     * @param key         Merchant Key
     * @param hash        Payment options API hash
     * @param userCred Merchant Key:user identifier
     */
    private String buildPaymentDetailsData(String key, String hash, String userCred) {
        // Joins the values as given into a form-encoded body; for example key "k", hash "h" and
        // credential "k:u1" give
        // "command=payment_related_details_for_mobile_sdk&key=k&hash=h&var1=k:u1".
        return "command=payment_related_details_for_mobile_sdk&key=" + key + "&hash=" + hash + "&var1=" + userCred;
    }

    /**
     * Asks PaymentsClient asynchronously whether "UPI" or "CARD" payment is ready; if the activity
     * is gone nothing is asked, so no status changes and startPaymentFlow is never reached from
     * here.
     */
    private void checkReadyToPay(String type) {
        try {

            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                // buildReadyToPayJson returns the request JSON only for "UPI" or "CARD"; the
                // result arrives later on the listener, not on this call.
                Task<Boolean> task = paymentsClient.isReadyToPay(activity, buildReadyToPayJson(type));
                task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        // A failed check counts as not ready, so the flow falls back as for "no".
                        gpayReady = task.isSuccessful() && task.getResult();
                        PayULogger.logVerbose("Is Ready:::> type " + type + "  >> " + gpayReady);

                        // Any type other than "UPI" is recorded as the card status.
                        if (type.equals("UPI")) {
                            if (gpayReady)
                                upiInAppStatus = 1;
                            else
                                upiInAppStatus = 0;

                            if (analytics != null) {
                                analytics.log(GPayHelper.buildEventJson(activity, "upi_inapp_supported", gpayReady + "", merchantKey, GPayHelper.parsePostData(postData).get("txnid"), "info"));
                            }

                        } else {
                            if (gpayReady)
                                cardInAppStatus = 1;
                            else
                                cardInAppStatus = 0;

                            if (analytics != null) {
                                analytics.log(GPayHelper.buildEventJson(activity, "card_inapp_supported", gpayReady + "", merchantKey, GPayHelper.parsePostData(postData).get("txnid"), "info"));
                            }

                        }


                        // Called after every completion; under CARDS_UPI_BOTH the first answer
                        // finds the other status still -1 and does nothing. For example, UPI
                        // answers 0 while card is still -1, so nothing happens; card then answers
                        // 1 and the CARD request is sent.
                        startPaymentFlow();
                    }
                });
            }

        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            // A NoSuchAlgorithmException from the readiness call skips the in-app path and goes
            // straight to the intent or collect fallback.
            fallbackPayment();
        }

    }

    /**
     * Prefers the intent flow when an app resolves the UPI intent and a callback is stored,
     * sending an INTENT make-payment request; otherwise it opens the collect flow in
     * GPayResponseActivity.
     */
    private void fallbackPayment() {
        if (isUpiAppAvailable()) {
            // This brace-less condition guards only the analytics log; the payment steps below run
            // even if the activity is finishing.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                if (analytics != null) {
                    analytics.log(GPayHelper.buildEventJson(activity, "gpay_payment_option", "isUserOnBoardedOnGpayForUpi", merchantKey, GPayHelper.parsePostData(postData).get("txnid"), "info"));
                }

            PaymentConfig singleton = PaymentConfig.SINGLETON;

            if (singleton.getPayUGPayCallback() != null) {

                if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                    if (analytics != null) {
                        analytics.log(GPayHelper.buildEventJson(activity, "make_payment", "embed_fail_intent_fallback", merchantKey, GPayHelper.parsePostData(postData).get("txnid"), "info"));
                    }

                // Without a stored callback this intent branch ends silently with no request and
                // no error.
                sendMakePaymentRequest(postData, FlowType.INTENT, singleton.getPayUGPayCallback());
            }

        } else {

            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {

                if (analytics != null) {
                    analytics.log(GPayHelper.buildEventJson(activity, "gpay_payment_option", "intent_fail_collect_fallback", merchantKey, GPayHelper.parsePostData(postData).get("txnid"), "info"));
                }
                startCollectFallback(postData);
            }
        }
    }

    /**
     * Chooses how to pay once the readiness statuses needed by the merchant's PaymentFlow are
     * known; a status still at -1 makes the call a no-op, so it is safe to call after each answer.
     */
    private void startPaymentFlow() {
        PaymentConfig singleton = PaymentConfig.SINGLETON;

        MerchantPaymentType paymentTypeForMerchant = singleton.getPaymentTypeForMerchant();
        switch (paymentTypeForMerchant) {
            case UPI_ONLY:

                // -1 means the UPI check has not answered yet, so nothing happens until its
                // listener calls back.
                if (upiInAppStatus != -1) {
                    if (upiInAppStatus == 1) {
                        if (singleton.getPayUGPayCallback() != null && postData != null) {

                            // Needs both a stored callback and postData; if either is missing,
                            // nothing is sent and no error is reported.
                            sendMakePaymentRequest(postData, FlowType.IN_APP, singleton.getPayUGPayCallback());
                        }
                    } else
                        fallbackPayment();

                }

                break;

            case CARDS_ONLY:

                if (cardInAppStatus != -1) {

                    if (cardInAppStatus == 1) {
                        if (singleton.getPayUGPayCallback() != null && postData != null) {
                            sendMakePaymentRequest(postData, FlowType.CARD, singleton.getPayUGPayCallback());
                        }
                    } else {
                        // A card that is not ready under CARDS_ONLY ends with an error callback
                        // and no fallback, unlike the UPI-only branch.
                        if (singleton.getPayUGPayCallback() != null)
                            singleton.getPayUGPayCallback().onGpayErrorReceived(3, "Gpay can't initiate card payments. Please check cards on Gpay cards.");
                    }
                }
                break;
            case CARDS_UPI_BOTH:

                // Waits until both the UPI and the card readiness checks have completed
                if (upiInAppStatus != -1 && cardInAppStatus != -1) {

                    // When both are ready, card wins over in-app UPI; only when both are 0 does it
                    // fall back.
                    if (cardInAppStatus == 1) {

                        if (singleton.getPayUGPayCallback() != null && postData != null) {
                            sendMakePaymentRequest(postData, FlowType.CARD, singleton.getPayUGPayCallback());
                        }

                    } else if (upiInAppStatus == 1) {
                        if (singleton.getPayUGPayCallback() != null && postData != null) {
                            sendMakePaymentRequest(postData, FlowType.IN_APP, singleton.getPayUGPayCallback());
                        }

                    } else {
                        fallbackPayment();
                    }
                }

                break;
        }
    }

    private boolean isUpiAppAvailable() {
        boolean isUpiInAppPresent = false;

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.apps.nbu.paisa.user");
            intent.setData(Uri.parse("upi://pay?pa="));
            PackageManager packageManager = activity.getPackageManager();
            isUpiInAppPresent = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
        }
        return isUpiInAppPresent;
    }

    /**
     * Stores the callback in the singleton before checking it, then throws IllegalStateException
     * if that callback or the singleton's post URL is null; otherwise it posts the request
     * asynchronously.
     */
    private void sendMakePaymentRequest(String postData, FlowType gpayPaymentType, PayUGPayCallback callback) {
        PayULogger.logVerbose("Version Cb "+GPay.cb_version_name);
        PayULogger.logVerbose("Version UPI Sdk "+GPay.upi_sdk_version);

        PaymentConfig singleton = PaymentConfig.SINGLETON;
        singleton.setPayUGPayCallback(callback);

        if (singleton.getPayUGPayCallback() != null) {
            if (singleton.getPostUrl() != null) {
                // Saves the string before the flow parameters are added, so the response intent
                // later gets the post data without them.
                this.postData = postData;
                // For example "key=k&txnid=t" becomes
                // "key=k&txnid=t&txn_s2s_flow=2&sdk_flow_type=" followed by the FlowType's
                // getPaymentType value.
                postData = postData.concat("&txn_s2s_flow=2");
                postData = postData.concat("&sdk_flow_type=" + gpayPaymentType.getPaymentType());

                HashMap<String, String> postDataMap = GPayHelper.parsePostData(postData);
                // Replaces merchantKey with the post data's "key" parameter, so later logs and
                // intent extras use that value; it becomes null if the parameter is absent.
                merchantKey = postDataMap.get("key");
                if (activity != null) {
                    // A new analytics instance is made for each request when an activity exists;
                    // the two logs below rely on it and are not null-checked.
                    analytics = (PayUAnalytics) new AnalyticsFactory(activity.getApplicationContext()).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS);
                    String jsontypelog = GPayHelper.buildEventJson(activity, "make_payment_sdk_flow_type", gpayPaymentType.getPaymentType(), merchantKey, GPayHelper.parsePostData(postData).get("txnid"), "info");
                    analytics.log(jsontypelog);
                    String postlog = GPayHelper.buildEventJson(activity, "gpay_handler_make_payment", postData, merchantKey, GPayHelper.parsePostData(postData).get("txnid"), "info");
                    analytics.log(postlog);
                }


                PayUNetworkAsyncTaskData networkAsyncTaskData = new PayUNetworkAsyncTaskData();
                networkAsyncTaskData.setUrl(singleton.getPostUrl());
                networkAsyncTaskData.setPostData(postData);
                PayULogger.logVerbose("URL make payment " + singleton.getPostUrl());

                PayULogger.logVerbose("Request make payment " + postData);

                networkAsyncTaskData.setHttpMethod("POST");

                // The progress dialog is shown only for a live activity and is dismissed in the
                // make_payment response under the same condition.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                    GPayHelper.showProgressDialog(activity, singleton.getPayUCustomDialogView());

                // The "make_payment" name routes the reply to the matching case in
                // onPayuNetworkAsyncTaskResponse.
                new PayUNetworkAsyncTask(this, "make_payment").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, networkAsyncTaskData);

            } else {
                throw new IllegalStateException("PayU URL cannot be null");
            }

        } else {
            throw new IllegalStateException("PayUGPayCallback cannot be null");
        }
    }

    /**
     * Opens GPayResponseActivity in collect mode; with null postData the activity still starts,
     * but with no extras at all.
     */
    private void startCollectFallback(String postData) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {

            if (analytics != null) {
                // The logged value ends with "true" when postData is present and "false" when it
                // is null.
                analytics.log(GPayHelper.buildEventJson(activity, "gpay_payment_option", "Gpay_collect_fallback_PostData_Is_null_" + (postData != null), merchantKey, GPayHelper.parsePostData(postData).get("txnid"), "info"));
            }
            Intent intent = new Intent(activity, GPayResponseActivity.class);
            if (postData != null) {
                intent.putExtra("postdata", postData);
                intent.putExtra("merchantKey", merchantKey);
                intent.putExtra("paymentway", "collect");
            }
            activity.startActivity(intent);
        }
    }

    /**
     * This method checks whether GPay payments are enabled for the given merchant key.
     * The callbacks will be received in the onPaymentInitialisationSuccess or in the onPaymentInitialisationFailure
     * callback of the PayUGPayCallback
     *
     * @param activity                    - Activity reference
     * @param payUGPayCallback            - PayUGPayCallback reference
     * @param paymentOptionHashJson       - Hash for Payment options api call
     * @param key                         - Merchant key
     * @param userCredential              - userCredential
     */

    void checkPaymentAvailability(Activity activity, PayUGPayCallback payUGPayCallback, String paymentOptionHashJson, String key, String userCredential) {
        // Works only with a non-null callback: it stores the activity and key, loads service URLs,
        // and posts the payment-details body to the singleton's web service URL; the answer
        // arrives under "check_payment_option".
        PayULogger.logVerbose("GPay checkForPaymentAvailability");
        if (payUGPayCallback != null) {
            this.activity = activity;
            this.merchantKey = key;
            if (activity != null && !activity.isDestroyed() && !this.activity.isDestroyed())
                GPayHelper.loadServiceUrls(this.activity);
            PaymentConfig singleton = PaymentConfig.SINGLETON;
            singleton.setPayUGPayCallback(payUGPayCallback);
            PayUNetworkAsyncTaskData apiData = new PayUNetworkAsyncTaskData();
            apiData.setHttpMethod("POST");
            // The URL is read from the singleton at this point, after any loading done just above.
            apiData.setUrl(singleton.getWebServiceUrl());
            apiData.setPostData(buildPaymentDetailsData(key, paymentOptionHashJson, userCredential));
            new PayUNetworkAsyncTask(this, "check_payment_option").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiData);

        } else {
            throw new IllegalStateException("PayUGPayCallback cannot be null");
        }
    }

    /**
     * This method will initiate the Payment for the given post Data.
     * Callbacks will be received in the PayUGPayCallback.
     *
     * @param activity          - Activity reference
     * @param postData          - Post data string
     * @param payUGPayCallback  - PayUGPayCallback reference
     * @param merchantKey       - Merchant key
     * @param gpayLoaderView :  loading view
     */
    void initiatePayment(Activity activity, String postData, PayUGPayCallback payUGPayCallback, String merchantKey, View gpayLoaderView) {
        if (activity != null) {
            analytics = (PayUAnalytics) new AnalyticsFactory(activity.getApplicationContext()).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS);
            // Logs that the payment started before the callback is checked, so this log is written
            // even when the call then throws.
            analytics.log(GPayHelper.buildEventJson(activity, "make_payment", "gpay_make_payment_started", merchantKey, GPayHelper.parsePostData(postData).get("txnid"), "info"));
        }
        if (payUGPayCallback != null) {

            GPayHelper gPayHelper = new GPayHelper();
            // addSdkPlatform rewrites the post data once here; the field holds that rewritten form
            // for all later steps.
            this.postData = gPayHelper.addSdkPlatform(postData);
            this.merchantKey = merchantKey;
            PaymentConfig singleton = PaymentConfig.SINGLETON;
            singleton.setPayUGPayCallback(payUGPayCallback);
            // The loader view is kept in the singleton so sendMakePaymentRequest can pass it to
            // the progress dialog.
            singleton.setPayUCustomDialogView(gpayLoaderView);
            this.activity = activity;
            if (activity != null && !activity.isFinishing())
                GPayHelper.loadServiceUrls(this.activity);

            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {

                if (analytics != null) {
                    analytics.log(GPayHelper.buildEventJson(this.activity, "isTezAppInstalled", GPayHelper.isGooglePayInstalled(this.activity) + "", merchantKey, GPayHelper.parsePostData(postData).get("txnid"), "info"));
                }

                // Without the GPay app, no readiness check runs and the flow goes straight to
                // collect.
                if (GPayHelper.isGooglePayInstalled(this.activity)) {

                    try {
                        // The catch below covers the in-app client classes being absent at
                        // runtime; in that case fallbackPayment takes over.
                        paymentsClient = Wallet.getPaymentsClient();

                        PayULogger.logVerbose("Request JSON:Card  " + buildReadyToPayJson("CARD"));
                        PayULogger.logVerbose("Request JSON:UPI  " + buildReadyToPayJson("UPI"));
                        PayULogger.logVerbose("reference Object:  " + this.activity);
                        PayULogger.logVerbose("Merchant Key:::::: :  " + merchantKey);

                        MerchantPaymentType paymentTypeForMerchant = singleton.getPaymentTypeForMerchant();

                        // Decides which readiness checks to start; under CARDS_UPI_BOTH two checks
                        // run at once and may answer in either order, which startPaymentFlow
                        // handles by waiting for both.
                        switch (paymentTypeForMerchant) {
                            case UPI_ONLY:
                                checkReadyToPay("UPI");
                                break;

                            case CARDS_ONLY:
                                checkReadyToPay("CARD");
                                break;

                            case CARDS_UPI_BOTH:
                                checkReadyToPay("UPI");
                                checkReadyToPay("CARD");
                                break;

                        }
                    } catch (NoClassDefFoundError noClassDefFoundError) {
                        fallbackPayment();
                    }
                } else {

                    if (analytics != null) {
                        analytics.log(GPayHelper.buildEventJson(this.activity, "isTezAppInstalled", "Not installed: initiateCollectGpay", merchantKey, GPayHelper.parsePostData(postData).get("txnid"), "info"));
                    }
                    // Passes the field, the post data after addSdkPlatform, not the raw argument.
                    startCollectFallback(this.postData);
                }

            }

        } else {
            // Thrown only after the start-of-payment analytics log may already have been written
            // above.
            throw new IllegalStateException("PayUGPayCallback cannot be null");
        }
    }

    /**
     * Builds the readiness request: for "UPI" it gives
     * {"apiVersion":2,"apiVersionMinor":0,"allowedPaymentMethods":[{"type":"UPI"}]}, and "CARD"
     * also adds parameters with allowedCardNetworks VISA and MASTERCARD. It returns null for a
     * null or unknown type or on JSONException.
     */
    public String buildReadyToPayJson(String type) {
        if (type != null) {
            if (type.equals("UPI") || type.equals("CARD")) {
                try {
                    JSONObject requestJSON = new JSONObject();
                    requestJSON.put("apiVersion", 2);
                    requestJSON.put("apiVersionMinor", 0);
                    JSONObject tokenizationSpecificationJSON = new JSONObject();
                    tokenizationSpecificationJSON.put("type", type);

                    if (type.equals("CARD")) {
                        JSONObject parametersJSON = new JSONObject();
                        JSONArray allowedCardNetworkArray = new JSONArray();
                        allowedCardNetworkArray.put("VISA");
                        allowedCardNetworkArray.put("MASTERCARD");
                        parametersJSON.put("allowedCardNetworks", allowedCardNetworkArray);

                        tokenizationSpecificationJSON.put("parameters", parametersJSON);
                    }
                    JSONArray allowedPaymentMethodsArray = new JSONArray();
                    allowedPaymentMethodsArray.put(tokenizationSpecificationJSON);

                    requestJSON.put("allowedPaymentMethods", allowedPaymentMethodsArray);

                    return requestJSON.toString();
                } catch (JSONException ignored) {
                    return null;
                }
            }
        }
        PayULogger.logVerbose("Payment type is not defined...");
        return null;
    }

    /**
     * This method has the implemented callbacks of the PayuNetworkAsyncTaskInterface
     *
     * @param payUAsyncTaskResponse the response received from the network task
     * @param apiName               the API name which initiated this call
     */
    @Override
    public void onPayuNetworkAsyncTaskResponse(String payUAsyncTaskResponse, String apiName) {
        // Routes by the name given when the task was started; any other name is ignored.
        switch (apiName) {
            case "check_payment_option":
                // GPayHelper decides from the raw response whether the option is enabled, and the
                // callback gets success or failure code 1 to match.
                boolean isTezUpiSupported = GPayHelper.isTezUpiSupported(payUAsyncTaskResponse);

                PayULogger.logVerbose("Is Result " + isTezUpiSupported);

                if (isTezUpiSupported) {
                    PaymentConfig singleton = PaymentConfig.SINGLETON;
                    if (singleton.getPayUGPayCallback() != null)
                        singleton.getPayUGPayCallback().onPaymentInitialisationSuccess();
                } else {
                    PaymentConfig singleton = PaymentConfig.SINGLETON;
                    if (singleton.getPayUGPayCallback() != null)
                        singleton.getPayUGPayCallback().onPaymentInitialisationFailure(1, "GPay payment not enabled on this merchant key");
                }
                break;

            case "make_payment":
                // All make_payment handling, including dismissing the dialog and every callback,
                // is skipped when the activity is finishing or destroyed.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    GPayHelper.dismissProgressDialog(activity);

                    // Recreated here so the logs below have an instance even if none existed
                    // before.
                    analytics = (PayUAnalytics) new AnalyticsFactory(activity.getApplicationContext()).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS);
                    try {
                        PayULogger.logVerbose("Response gpay makepayment " + payUAsyncTaskResponse);

                        // Parsing first sends a non-JSON or null response straight to the catch,
                        // which reports code 2.
                        JSONObject jsonObject = new JSONObject(payUAsyncTaskResponse);


                        PayULogger.logVerbose("Post Data: " + postData);

                        Intent intent = new Intent(activity, GPayResponseActivity.class);
                        // With no stored postData, no activity is started and the response's
                        // "message" field goes to the error callback.
                        if (postData != null) {
                            intent.putExtra("_payment_response", payUAsyncTaskResponse);
                            intent.putExtra("postdata", postData);
                            intent.putExtra("merchantKey", merchantKey);
                            intent.putExtra("isCardInAppFlow", cardInAppStatus);
                            intent.putExtra("isUpiInAppFlow", upiInAppStatus);
                            // Either in-app status at 1 marks the flow embedded; anything else,
                            // including intent fallbacks where both are still -1 or 0, marks it
                            // intent.
                            if (cardInAppStatus == 1 || upiInAppStatus == 1) {
                                String jsonlog = GPayHelper.buildEventJson(activity, "gpay_handler_onPayuNetworkAsyncTaskResponse", "embedded", merchantKey, GPayHelper.parsePostData(postData).get("txnid"), "info");
                                analytics.log(jsonlog);
                                intent.putExtra("paymentway", "embedded");
                            } else {
                                String jsonlog = GPayHelper.buildEventJson(activity, "gpay_handler_onPayuNetworkAsyncTaskResponse", "intent", merchantKey, GPayHelper.parsePostData(postData).get("txnid"), "info");
                                analytics.log(jsonlog);
                                intent.putExtra("paymentway", "intent");
                            }

                            if (activity != null && !activity.isDestroyed() && !activity.isDestroyed()) {
                                String errorMessage = extractErrorMessage(payUAsyncTaskResponse);
                                // A null result means extractErrorMessage saw status 1, so
                                // GPayResponseActivity is started for a result with request code
                                // 101; any message goes to the callback with code 3 instead.
                                if (errorMessage == null) {
                                    PayULogger.logVerbose("Error >>>>> null. ");
                                    activity.startActivityForResult(intent, 101);
                                } else {
                                    PayULogger.logVerbose("Error >>>>>  " + errorMessage);
                                    String jsonlog = GPayHelper.buildEventJson(activity, "gpay_handler_onPayuNetworkAsyncTaskResponse", "ErrorMsg_" + extractErrorMessage(payUAsyncTaskResponse), merchantKey, GPayHelper.parsePostData(postData).get("txnid"), "error");
                                    analytics.log(jsonlog);
                                    PaymentConfig singleton = PaymentConfig.SINGLETON;

                                    if (singleton.getPayUGPayCallback() != null)
                                        singleton.getPayUGPayCallback().onGpayErrorReceived(3, errorMessage);

                                }
                            }
                        } else {
                            String jsonlog = GPayHelper.buildEventJson(activity, "gpay_handler_onPayuNetworkAsyncTaskResponse", "ErrorMsg_" + extractErrorMessage(payUAsyncTaskResponse), merchantKey, GPayHelper.parsePostData(postData).get("txnid"), "error");
                            analytics.log(jsonlog);
                            PaymentConfig singleton = PaymentConfig.SINGLETON;

                            if (singleton.getPayUGPayCallback() != null)
                                singleton.getPayUGPayCallback().onGpayErrorReceived(3, jsonObject.optString("message"));
                        }
                    } catch (JSONException | NullPointerException err) {
                        PayULogger.logVerbose("Exception " + err.getMessage());

                        String jsonlog = GPayHelper.buildEventJson(activity, "gpay_handler_onPayuNetworkAsyncTaskResponse", "JSONException", merchantKey, GPayHelper.parsePostData(postData).get("txnid"), "error");
                        analytics.log(jsonlog);
                        PaymentConfig singleton = PaymentConfig.SINGLETON;
                        if (singleton.getPayUGPayCallback() != null)
                            singleton.getPayUGPayCallback().onGpayErrorReceived(2, "Please check input data.");
                    }
                }
                break;

        }
    }

    /**
     * Returns null only for a successful response. With an empty or "null" result plus error and
     * message keys it returns message, so {"error":"E","message":"m"} gives "m". Otherwise status
     * 1 gives null, and for example {"status":0,"msg":"bad"} gives "bad".
     */
    public String extractErrorMessage(String content) {
        if (content != null) {
            try {
                JSONObject newObj = new JSONObject(content);
                if ((newObj.optString("result").equalsIgnoreCase("") || newObj.optString("result").equalsIgnoreCase("null")) && newObj.has("error") && newObj.has("message")) {
                    return newObj.getString("message");
                } else if (newObj.getInt("status") == 1) {
                    return null;
                } else {
                    return newObj.getString("msg");
                }
            } catch (JSONException exception) {
                // A missing status or msg key also lands here, so the caller always gets a
                // non-null message and treats the response as an error.
                return "Something went wrong while fetching merchant data from " + "PayU.";
            }
        } else {
            return "Payment Response is null.";
        }
    }
}
