/*
 * Runs a Google Pay payment from the readiness check through to the server request.
 * initiatePayment stores the activity, post data and merchant key in fields, puts the callback in
 * GPayConfig.SINGLETON, and asks PaymentsClient whether UPI and/or card in-app payment is ready
 * for the merchant's payment type. Each asynchronous answer is recorded in upiInAppStatus or
 * cardInAppStatus, and startPaymentByType then chooses card in-app, UPI in-app, the intent flow or
 * the collect flow. Requests go through PayUNetworkAsyncTask, and onPayuNetworkAsyncTaskResponse
 * uses the request tag to either report to the callback or launch GPayResponseActivity.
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
import com.payu.gpay.util.GPayConfig;
import com.payu.gpay.util.PayULogger;
import com.payu.gpay.util.PayUUtils;
import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;

import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Initiates the payment with native Google Pay.
 * Checks whether the device is ready to pay in-app for UPI and/or cards and starts the payment
 * accordingly. Otherwise falls back to the GooglePay intent flow or, if GooglePay is not
 * installed, to the collect flow in {@link GPayResponseActivity}.
 */
public class GPayPaymentHandler implements PayuNetworkAsyncTaskInterface {

    private PaymentsClient paymentsClient;
    private Activity activity;
    private boolean readyToPay;
    private PayUAnalytics analytics;
    private String postData;
    /**
     * Both statuses use the same three values: -1 means no readiness answer has arrived for that
     * type, 1 means ready and 0 means not ready. They are also passed as int extras to
     * GPayResponseActivity.
     */
    private int cardInAppStatus = -1;
    private int upiInAppStatus = -1;
    private String merchantKey;

    /**
     * Values are joined as they are, without URL encoding. For example, key "abc", hash "h" and
     * cred "k:u" give "command=payment_related_details_for_mobile_sdk&key=abc&hash=h&var1=k:u".
     */
    private String buildPaymentRelatedDetailsRequest(String merchantKey, String paymentOptionHash, String userCred) {
        return "command=payment_related_details_for_mobile_sdk" + "&key=" + merchantKey + "&hash=" + paymentOptionHash + "&var1=" + userCred;
    }

    /**
     * In this API check whether the device supports PaymentsClient API or not
     */
    private void checkReadyToPay(final String type) {
        // The catch means isReadyToPay declares the checked NoSuchAlgorithmException. When it is
        // thrown, the intent or collect fallback runs in place of the in-app check.
        try {
            // If the activity is no longer live, no listener is registered, so that type's status
            // stays -1 and startPaymentByType is never reached for it.
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                paymentsClient.isReadyToPay(activity, buildIsReadyToPayRequest(type))
                        .addOnCompleteListener(
                                new OnCompleteListener<Boolean>() {
                                    // Runs asynchronously. In CARDS_UPI_BOTH mode two of these
                                    // listeners are pending at once, and they can finish in either
                                    // order.
                                    public void onComplete(@NonNull Task<Boolean> task) {
                                        // A failed check counts as not ready, so the flow
                                        // falls back as for "no".
                                        readyToPay = task.isSuccessful() && task.getResult();
                                        PayULogger.logDebug("Is Ready:::> type " + type + "  >> " + readyToPay);
                                        // The type comes from initiatePayment and is either "UPI"
                                        // or "CARD". Any value other than "UPI" is recorded as the
                                        // card status.
                                        if (type.equals("UPI")) {
                                            if (readyToPay) {
                                                upiInAppStatus = 1;
                                            } else {
                                                upiInAppStatus = 0;
                                            }
                                            // The analytics event carries the readiness value as a
                                            // string ("1" or "0") plus the txnid parsed from the
                                            // stored post data.
                                            analytics.log(PayUUtils.buildEventJson(activity, "upi_inapp_supported", upiInAppStatus + "", merchantKey, PayUUtils.parseQueryString(postData).get("txnid")));
                                        } else {
                                            if (readyToPay) {
                                                cardInAppStatus = 1;
                                            } else {
                                                cardInAppStatus = 0;
                                            }

                                            analytics.log(PayUUtils.buildEventJson(activity, "card_inapp_supported", cardInAppStatus + "", merchantKey, PayUUtils.parseQueryString(postData).get("txnid")));
                                        }
                                        // Called after every answer. In single-type modes the
                                        // decision happens at once. In CARDS_UPI_BOTH mode the
                                        // first call does nothing because the other status is
                                        // still -1.
                                        startPaymentByType();
                                    }
                                });
            }
        } catch (NoSuchAlgorithmException e) {
            fallbackPayment();
        }
    }

    /**
     * Used when in-app payment is not possible. If the Google Pay app resolves a UPI intent, the
     * payment is re-posted with the INTENT flow. Otherwise the collect screen opens, but only
     * while the activity is live.
     */
    private void fallbackPayment() {
        if (isGPayAppInstalled()) {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                analytics.log(PayUUtils.buildEventJson(activity, "gpay_payment_option", "embed_fail_intent_fallback", merchantKey, PayUUtils.parseQueryString(postData).get("txnid")));

            }
            if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
                startPayment(postData, FlowType.INTENT, GPayConfig.SINGLETON.getPayUGPayCallback());
            }
        } else {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                analytics.log(PayUUtils.buildEventJson(activity, "gpay_payment_option", "intent_fail_collect_fallback", merchantKey, PayUUtils.parseQueryString(postData).get("txnid")));
                openCollectResponseActivity(postData);
            }
        }
    }

    /**
     * Example: with CARDS_UPI_BOTH, card 0 and UPI 1, the IN_APP flow starts. With card 1 the CARD
     * flow starts whatever the UPI status is. With both 0 the fallback runs.
     */
    private void startPaymentByType() {
        switch (GPayConfig.SINGLETON.getPaymentTypeForMerchant()) {
            case UPI_ONLY:
                if (upiInAppStatus != -1) {
                    if (upiInAppStatus == 1) {
                        if (GPayConfig.SINGLETON.getPayUGPayCallback() != null && postData != null) {
                            startPayment(postData, FlowType.IN_APP, GPayConfig.SINGLETON.getPayUGPayCallback());
                        }
                    } else {
                        fallbackPayment();
                    }
                }
                break;
            // A card that is not ready does not fall back to UPI or intent in this mode. Error
            // code 3 goes to the callback and nothing else starts.
            case CARDS_ONLY:

                if (cardInAppStatus != -1) {
                    if (cardInAppStatus == 1) {
                        if (GPayConfig.SINGLETON.getPayUGPayCallback() != null && postData != null) {
                            startPayment(postData, FlowType.CARD, GPayConfig.SINGLETON.getPayUGPayCallback());
                        }
                    } else {
                        if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
                            GPayConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(3, "Gpay can't initiate card payments. Please check cards on Gpay cards.");
                        }
                    }
                }
                break;
            case CARDS_UPI_BOTH:
                // Waiting until both statuses are set means only the second listener to finish
                // makes the decision. As a result, at most one startPayment call comes from this
                // branch.
                if (upiInAppStatus != -1 && cardInAppStatus != -1) {
                    if (cardInAppStatus == 1) {
                        if (GPayConfig.SINGLETON.getPayUGPayCallback() != null && postData != null) {
                            startPayment(postData, FlowType.CARD, GPayConfig.SINGLETON.getPayUGPayCallback());
                        }
                    } else if (upiInAppStatus == 1) {
                        if (GPayConfig.SINGLETON.getPayUGPayCallback() != null && postData != null) {
                            startPayment(postData, FlowType.IN_APP, GPayConfig.SINGLETON.getPayUGPayCallback());
                        }
                    } else {

                        fallbackPayment();
                    }
                }
                break;
        }
    }

    /**
     * This API method checks whether activity is provided to us or not.
     * If yes we then check whether the activity has the capability to resolve GooglePay intent or not
     * @return True in case the device can resolve the URI, otherwise false
     */
    private boolean isGPayAppInstalled() {

        // A missing or finishing activity counts as not installed, which sends fallbackPayment to
        // its collect branch.
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
            return false;

        Intent payIntent = new Intent();
        payIntent.setAction(Intent.ACTION_VIEW);
        payIntent.setPackage("com.google.android.apps.nbu.paisa.user");
        payIntent.setData(Uri.parse("upi://pay?pa="));

        if (activity.getPackageManager().resolveActivity(payIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            return true;
        }

        return false;

    }



    /**
     * Sends the post data to PayU servers for the given flow.
     * The response launches {@link GPayResponseActivity}.
     *
     * @param postData - payment post data
     */
    private void startPayment(String postData, FlowType flow, PayUGPayCallback payUGPayCallback) {
        PayULogger.logDebug("Version Cb " + GPay.cb_version_name);
        PayULogger.logDebug("Version UPI Sdk " + GPay.upi_sdk_version);

        // Both null checks below throw IllegalStateException instead of reporting through the
        // callback. When startPayment is reached from a readiness listener, the exception is
        // raised inside that listener.
        GPayConfig.SINGLETON.setPayUGPayCallback(payUGPayCallback);

        if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {

            if (GPayConfig.SINGLETON.getPostUrl() != null) {

                // For example, "key=k&txnid=t" becomes
                // "key=k&txnid=t&txn_s2s_flow=2&sdk_flow_type=" followed by flow.getPaymentType().
                String requestData = postData.concat("&txn_s2s_flow=" + 2);
                requestData += "&sdk_flow_type=" + flow.getPaymentType();
                // The field keeps the data without the two added flow parameters, and that is what
                // the response handler passes as "postdata". merchantKey is re-read from the "key"
                // parameter, replacing the value given to initiatePayment.
                this.postData = postData;
                merchantKey = PayUUtils.parseQueryString(requestData).get("key");
                //setting up analytics
                if (activity != null) {
                    PayUUtils.logDeviceInfo(merchantKey, activity, PayUUtils.parseQueryString(requestData).get("txnid"));
                }
                PayUNetworkAsyncTaskData payUNetworkAsyncTaskData = new PayUNetworkAsyncTaskData();
                payUNetworkAsyncTaskData.setUrl(GPayConfig.SINGLETON.getPostUrl());
                payUNetworkAsyncTaskData.setPostData(requestData);
                PayULogger.logDebug("URL make payment " + GPayConfig.SINGLETON.getPostUrl());
                PayULogger.logDebug("Request make payment " + requestData);
                payUNetworkAsyncTaskData.setHttpMethod("POST");

                // The progress dialog shown here is dismissed in the "make_payment" branch of the
                // response handler, and only if the activity is still live there.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    PayUUtils.showProgressDialog(activity, GPayConfig.SINGLETON.getPayUCustomDialogView());
                }

                // The tag "make_payment" selects the response branch. executeOnExecutor with
                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                // queuing serially.
                PayUNetworkAsyncTask tezAsyncTask = new PayUNetworkAsyncTask(this, "make_payment");
                tezAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payUNetworkAsyncTaskData);

            } else {
                throw new IllegalStateException("PayU URL cannot be null");
            }
        } else {
            throw new IllegalStateException("PayUGPayCallback cannot be null");
        }
    }

    /**
     * Opens GPayResponseActivity for the collect flow
     *
     * @param postDataFinal - POST data finally sent to PayU for creating
     */
    private void openCollectResponseActivity(String postDataFinal) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            Intent intent = new Intent(activity, GPayResponseActivity.class);
            // When postDataFinal is null the activity is still started, but without the post data,
            // key and "paymentway" extras.
            if (postDataFinal != null) {
                intent.putExtra("postdata", postDataFinal);
                intent.putExtra("merchantKey", merchantKey);
                intent.putExtra("paymentway", "collect");
            }
            activity.startActivity(intent);
        }
    }


    /**
     * @param paymentOptionHash - hash generated for payment_related_details_for_mobile_sdk
     * @param merchantKey       - merchant key
     */
    void requestPaymentOptionCheck(Activity activity, PayUGPayCallback payUGPayCallback, String paymentOptionHash, String merchantKey, String userCred) {
        // Only the network request and the callback are involved here; analytics and
        // paymentsClient are not touched. The answer arrives in onPayuNetworkAsyncTaskResponse
        // under the tag "check_payment_option".
        PayULogger.logDebug("GPay checkForPaymentAvailability");
        if (payUGPayCallback != null) {
            this.activity = activity;
            this.merchantKey = merchantKey;
            if (this.activity != null && !this.activity.isDestroyed() && !this.activity.isDestroyed()) {
                // readMetaDataUrls is called before getWebServiceUrl is read below.
                PayUUtils.readMetaDataUrls(this.activity);
            }

            // The callback must be stored in the shared config because the response handler reads
            // it from GPayConfig, not from a field.
            GPayConfig.SINGLETON.setPayUGPayCallback(payUGPayCallback);
            PayUNetworkAsyncTaskData payUNetworkAsyncTaskData = new PayUNetworkAsyncTaskData();
            payUNetworkAsyncTaskData.setHttpMethod("POST");
            payUNetworkAsyncTaskData.setUrl(GPayConfig.SINGLETON.getWebServiceUrl());
            payUNetworkAsyncTaskData.setPostData(buildPaymentRelatedDetailsRequest(merchantKey, paymentOptionHash, userCred));
            PayUNetworkAsyncTask tezAsyncTask = new PayUNetworkAsyncTask(this, "check_payment_option");
            tezAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payUNetworkAsyncTaskData);
        } else {
            throw new IllegalStateException("PayUGPayCallback cannot be null");
        }

    }

    void initiatePayment(Activity activity, String postData, PayUGPayCallback payUGPayCallback, String merchantKey, View dialog) {

        if (payUGPayCallback != null) {
            // The stored post data has already passed through addSdkPlatform. This is the value
            // that startPayment, fallbackPayment and the collect screen later send.
            this.postData = new PayUUtils().addSdkPlatform(postData);
            this.merchantKey = merchantKey;
            GPayConfig.SINGLETON.setPayUGPayCallback(payUGPayCallback);
            GPayConfig.SINGLETON.setPayUCustomDialogView(dialog);
            this.activity = activity;

            if (this.activity != null && !this.activity.isFinishing()) {
                PayUUtils.readMetaDataUrls(this.activity);
            }

            // analytics is assigned only here. checkReadyToPay and fallbackPayment log through it,
            // so they depend on initiatePayment having run first on this handler instance.
            analytics = PayUAnalytics.getInstance(activity.getApplicationContext(),"local_cache_analytics");

            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (PayUUtils.isGooglePayInstalled(this.activity)) {
                    paymentsClient = Wallet.getPaymentsClient();
                    PayULogger.logDebug("Request JSON:Card  " + buildIsReadyToPayRequest("CARD"));
                    PayULogger.logDebug("Request JSON:UPI  " + buildIsReadyToPayRequest("UPI"));
                    PayULogger.logDebug("reference Object:  " + activity);
                    PayULogger.logDebug("Merchant Key:::::: :  " + merchantKey);

                    // For CARDS_UPI_BOTH both checks start back to back. startPaymentByType waits
                    // for both answers before choosing a flow.
                    switch (GPayConfig.SINGLETON.getPaymentTypeForMerchant()) {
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
                } else {
                    // Without Google Pay installed the readiness checks are skipped and the collect
                    // flow opens directly.
                    openCollectResponseActivity(this.postData);
                }
            }
        } else {
            throw new IllegalStateException("PayUGPayCallback cannot be null");
        }
    }

    /**
     * For "CARD" this yields
     * {"apiVersion":2,"apiVersionMinor":0,"allowedPaymentMethods":[{"type":"CARD","parameters":{"allowedCardNetworks":["VISA","MASTERCARD"]}}]}.
     * "UPI" gives the same shape without "parameters". Any other type, or a JSONException, returns
     * null.
     */
    public String buildIsReadyToPayRequest(String type) {
        try {
            if (type != null && (type.equals("UPI") || type.equals("CARD"))) {
                JSONObject isReadyToPayRequest = new JSONObject();
                isReadyToPayRequest.put("apiVersion", 2);
                isReadyToPayRequest.put("apiVersionMinor", 0);

                JSONObject typeJSON = new JSONObject();
                typeJSON.put("type", type);
                if (type.equals("CARD")) {
                    JSONObject params = new JSONObject();
                    JSONArray networks = new JSONArray();
                    networks.put("VISA");
                    networks.put("MASTERCARD");
                    params.put("allowedCardNetworks", networks);
                    typeJSON.put("parameters", params);
                }
                JSONArray paymentDetails = new JSONArray();
                paymentDetails.put(typeJSON);
                isReadyToPayRequest.put("allowedPaymentMethods", paymentDetails);
                return isReadyToPayRequest.toString();
            } else {
                PayULogger.logDebug("Payment type is not defined...");
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void onPayuNetworkAsyncTaskResponse(String httpResponse, String tag) {
        // The tag is the string given to PayUNetworkAsyncTask, which is how one handler tells
        // apart its two kinds of request.
        switch (tag) {
            case "check_payment_option":
                // isTezSupported decides from the raw response whether Google Pay is enabled for
                // the merchant key. The result is reported as initialisation success, or as
                // initialisation failure with code 1.
                boolean isResult = PayUUtils.isTezSupported(httpResponse);
                PayULogger.logDebug("Is Result " + isResult);
                if (isResult) {
                    if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
                        GPayConfig.SINGLETON.getPayUGPayCallback().onPaymentInitialisationSuccess();
                    }
                } else {
                    if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
                        GPayConfig.SINGLETON.getPayUGPayCallback().onPaymentInitialisationFailure(1, "GPay payment not enabled on this merchant key");
                    }
                }
                break;

            case "make_payment":
                // When the activity is no longer live, this branch reports nothing to the
                // callback.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    PayUUtils.dismissProgressDialog(activity);
                    try {
                        PayULogger.logDebug("Response gpay makepayment " + httpResponse);
                        // Parsing here checks that the body is JSON. A non-JSON response lands in
                        // the catch and is reported as error code 2.
                        JSONObject jsonObject = new JSONObject(httpResponse);

                        PayULogger.logDebug("Post Data: " + postData);

                        Intent transactResIntent = new Intent(activity, GPayResponseActivity.class);
                        if (postData != null) {

                            transactResIntent.putExtra("_payment_response", httpResponse);
                            transactResIntent.putExtra("postdata", postData);
                            transactResIntent.putExtra("merchantKey", merchantKey);
                            transactResIntent.putExtra("isCardInAppFlow", cardInAppStatus);
                            transactResIntent.putExtra("isUpiInAppFlow", upiInAppStatus);
                            // "embedded" is used when either in-app check answered yes. Otherwise
                            // "intent" is used, which covers the fallback intent flow, where both
                            // statuses are 0 or -1.
                            if (cardInAppStatus == 1 || upiInAppStatus == 1) {
                                transactResIntent.putExtra("paymentway", "embedded");
                            } else {
                                transactResIntent.putExtra("paymentway", "intent");
                            }

                            if (activity == null || activity.isDestroyed() || activity.isDestroyed()) {
                                return;
                            }

                            // GPayResponseActivity starts only when parseErrorMessage returns
                            // null. Any other result is sent to the callback as error code 3.
                            String errorMessage = parseErrorMessage(httpResponse);

                            if (errorMessage == null) {
                                PayULogger.logDebug("Error >>>>> null. ");
                                activity.startActivity(transactResIntent);
                                return;
                            } else {
                                PayULogger.logDebug("Error >>>>>  " + errorMessage);
                                if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
                                    GPayConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(3, errorMessage);
                                }
                            }
                        } else {
                            GPayConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(3, jsonObject.optString("message"));
                        }

                    } catch (JSONException e) {
                        PayULogger.logDebug("Exception " + e.getMessage());
                        if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
                            GPayConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(2, "Please check input data.");
                        }
                    }
                }
                break;


        }

    }

    /**
     * Returns null only when "status" is 1. If "result" is non-empty and not "null", or the body
     * lacks "error" or "message", then "status" is read and "msg" is returned when status is not
     * 1; otherwise "message" is returned. Examples: {"status":0,"msg":"x"} gives "x",
     * {"error":"E","message":"bad"} gives "bad", and a missing "status" throws and returns the
     * generic text.
     */
    public String parseErrorMessage(String response) {
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if ((!jsonObject.optString("result").equalsIgnoreCase("") && !jsonObject.optString("result").equalsIgnoreCase("null")) || (!jsonObject.has("error") || !jsonObject.has("message"))) {
                    if (jsonObject.getInt("status") == 1) {
                        return null;
                    } else {
                        return jsonObject.getString("msg");
                    }
                } else {
                    return jsonObject.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "Something went wrong while fetching merchant data from PayU.";
            }
        } else {
            return "Payment Response is null.";
        }


    }
}
