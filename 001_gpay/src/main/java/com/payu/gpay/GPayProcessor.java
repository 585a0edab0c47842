/*
 * Runs the Google Pay payment flow on top of the PayU network task. startAvailabilityCheck posts a
 * merchant query and reports the answer through the shared callback. startPaymentFlow stores the
 * post data, the activity and the analytics instance, then asks the Google Pay client whether card
 * and/or UPI payments are ready. Each readiness answer is recorded in cardStatus or upiStatus, and
 * routeByPaymentType then picks the card, in-app UPI, intent or collect flow. startMakePayment
 * posts the final request, and onPayuNetworkAsyncTaskResponse either launches GPayResponseActivity
 * or reports an error. The callback held in GPayConfig.SINGLETON is read at every step, so it must
 * be set before any step runs.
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

public class GPayProcessor implements PayuNetworkAsyncTaskInterface {

    /**
     * Merchant post data as set by startPaymentFlow, with the SDK platform added. startMakePayment
     * stores it again before appending its flow flags, so the "postdata" extra sent on never
     * carries those flags.
     */
    private String postData;
    private String merchantKey;
    private PaymentsClient paymentsClient;
    /**
     * Latest readiness answer, shared by the card and UPI callbacks; it only feeds the status
     * field of whichever check answered.
     */
    private boolean isReady;
    private Activity activity;
    private PayUAnalytics analytics;
    // -1 until the readiness check has answered, then 1 (ready) or 0 (not ready)
    private int cardStatus = -1;
    /**
     * The same -1/0/1 encoding, for the UPI check; routing and the make-payment response both read
     * it.
     */
    private int upiStatus = -1;

    /**
     * Values are concatenated as given, with no encoding. Example: key "k1", hash "h1" and
     * credentials "k1:u1" give
     * "command=payment_related_details_for_mobile_sdk&key=k1&hash=h1&var1=k1:u1".
     */
    private String buildRelatedDetailsQuery(String merchantKey, String paymentHash, String userCredentials) {
        return "command=payment_related_details_for_mobile_sdk" + "&key=" + merchantKey + "&hash=" + paymentHash + "&var1=" + userCredentials;
    }

    /**
     * Asks the Google Pay client asynchronously whether it can pay with the given type ("UPI" or
     * "CARD"), then re-runs routing from the completion callback.
     */
    private void checkReadyToPay(final String type) {
        try {
            // When the activity is gone the method returns before any check, so the status stays
            // -1 and routing never acts on it.
            if (activity == null || activity.isDestroyed() || activity.isFinishing())
                return;

            final Task<Boolean> task = paymentsClient.isReadyToPay(activity, buildReadyToPayRequest(type));
            task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(@NonNull Task<Boolean> task) {
                    // A failed check counts as not ready, so routing falls back as for "no".
                    isReady = task.isSuccessful() && task.getResult();
                    PayULogger.logDebug("Is Ready:::> type " + type + "  >> " + isReady);
                    // Any type other than "UPI" is recorded as the card status.
                    if (!type.equals("UPI")) {
                        cardStatus = isReady ? 1 : 0;
                        routeByPaymentType();
                    } else {
                        upiStatus = isReady ? 1 : 0;
                        routeByPaymentType();
                    }

                }
            });

        } catch (NoSuchAlgorithmException e) {
            // If the readiness call throws this exception, the flow goes straight to the fallback
            // path, as for a "not ready" answer.
            handleFallback();
        }
    }

    /**
     * Used when no in-app option is ready. It needs the analytics instance that startPaymentFlow
     * creates, and it relies on postData holding a "txnid" parameter for the event.
     */
    private void handleFallback() {
        if (isUpiAppInstalled()) {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                analytics.log(PayUUtils.buildEventJson(activity, "gpay_payment_option",
                        "embed_fail_intent_fallback", merchantKey, PayUUtils.parseQueryString(postData).get("txnid")));
            // Google Pay handles UPI intents: fall back to the intent flow
            if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
                startMakePayment(postData, FlowType.INTENT, GPayConfig.SINGLETON.getPayUGPayCallback());
            }
        } else {
            // Otherwise fall back to the collect flow
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                analytics.log(PayUUtils.buildEventJson(activity, "gpay_payment_option",
                        "intent_fail_collect_fallback", merchantKey, PayUUtils.parseQueryString(postData).get("txnid")));

                // Opens the response screen in collect mode with the stored post data.
                openResponseScreen(postData);
            }
        }
    }

    /**
     * Acts only once every check that the merchant's payment type needs has answered, because it
     * runs after each answer. For CARDS_ONLY, a ready card starts the CARD flow and a not-ready
     * card reports error 3. For UPI_ONLY, a ready UPI starts the IN_APP flow, and otherwise the
     * fallback runs.
     */
    private void routeByPaymentType() {
        switch (GPayConfig.SINGLETON.getPaymentTypeForMerchant()) {
            case CARDS_ONLY:
                // -1 means the card check has not answered yet, so nothing happens until it does.
                if (cardStatus != -1) {
                    // Ready for Card Payment
                    if (1 == cardStatus) {
                        if (GPayConfig.SINGLETON.getPayUGPayCallback() != null && postData != null) {
                            startMakePayment(postData, FlowType.CARD, GPayConfig.SINGLETON.getPayUGPayCallback());
                        }
                    } else {
                        // Not Ready for Card Payment
                        if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
                            GPayConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(3, "Gpay can't initiate card payments. Please check cards on Gpay cards.");
                        }
                    }
                }
                break;

            case UPI_ONLY:
                if (upiStatus != -1) {
                    if (1 == upiStatus) {
                        if (GPayConfig.SINGLETON.getPayUGPayCallback() != null && postData != null) {
                            startMakePayment(postData, FlowType.IN_APP, GPayConfig.SINGLETON.getPayUGPayCallback());
                        }
                    } else {
                        handleFallback();
                    }
                }
                break;
            case CARDS_UPI_BOTH:
                // Both checks run at once, so the first answer to arrive sees the other status
                // still at -1 and does nothing. Example: UPI answers 1, then card answers 0, and
                // the second call picks IN_APP. Card takes priority whenever it is ready.
                if (upiStatus != -1 && cardStatus != -1) {
                    // Ready For Card
                    if (1 == cardStatus) {
                        if (GPayConfig.SINGLETON.getPayUGPayCallback() != null && postData != null) {
                            startMakePayment(postData, FlowType.CARD, GPayConfig.SINGLETON.getPayUGPayCallback());
                        }
                    } else {
                        // Embed failed
                        // Check for Pure UPI
                        if (1 == upiStatus) {
                            if (GPayConfig.SINGLETON.getPayUGPayCallback() != null && postData != null) {
                                startMakePayment(postData, FlowType.IN_APP, GPayConfig.SINGLETON.getPayUGPayCallback());
                            }
                        } else {
                            handleFallback();
                        }
                    }
                }
                break;
        }
    }

    private boolean isUpiAppInstalled() {
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
            return false;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setPackage("com.google.android.apps.nbu.paisa.user");
        Uri uri = Uri.parse("upi://pay?pa=");
        intent.setData(uri);
        // A non-null resolution means that app is installed and handles the UPI link scheme.
        return activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    /**
     * Sends the make-payment request asynchronously. The response comes back in
     * onPayuNetworkAsyncTaskResponse under the "make_payment" tag. It throws IllegalStateException
     * when the given callback is null or no post URL is configured.
     */
    private void startMakePayment(String postData, FlowType flowType, PayUGPayCallback payuGPayCallback) {
        PayULogger.logDebug("Version Cb " + GPay.cb_version_name);
        PayULogger.logDebug("Version UPI Sdk " + GPay.upi_sdk_version);
        GPayConfig.SINGLETON.setPayUGPayCallback(payuGPayCallback);
        if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
            if (GPayConfig.SINGLETON.getPostUrl() != null) {
                // Saves the data before the flags below are added, so later screens get the data
                // without them.
                this.postData = postData;
                // Example: "key=k1&txnid=t1" becomes
                // "key=k1&txnid=t1&txn_s2s_flow=2&sdk_flow_type=GPAYCARDS" for FlowType.CARD.
                postData = postData.concat("&txn_s2s_flow=2");
                postData = postData.concat("&sdk_flow_type=" + flowType.getPaymentType());
                // The merchant key is taken again from the "key" parameter, replacing the value
                // passed to startPaymentFlow.
                merchantKey = PayUUtils.parseQueryString(postData).get("key");
                if (activity != null)
                    PayUUtils.logDeviceInfo(merchantKey, activity, PayUUtils.parseQueryString(postData).get("txnid"));
                PayUNetworkAsyncTaskData payUNetworkAsyncTaskData = new PayUNetworkAsyncTaskData();
                payUNetworkAsyncTaskData.setUrl(GPayConfig.SINGLETON.getPostUrl());
                payUNetworkAsyncTaskData.setPostData(postData);
                PayULogger.logDebug("URL make payment " + GPayConfig.SINGLETON.getPostUrl());
                PayULogger.logDebug("Request make payment " + postData);
                payUNetworkAsyncTaskData.setHttpMethod("POST");
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                    PayUUtils.showProgressDialog(activity, GPayConfig.SINGLETON.getPayUCustomDialogView());
                PayUNetworkAsyncTask payUNetworkAsyncTask = new PayUNetworkAsyncTask(this, "make_payment");
                payUNetworkAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payUNetworkAsyncTaskData);
            } else {
                throw new IllegalStateException("PayU URL cannot be null");
            }
        } else {
            throw new IllegalStateException("PayUGPayCallback cannot be null");
        }
    }

    /**
     * Opens GPayResponseActivity in collect mode. With null post data the screen still starts, but
     * without extras.
     */
    private void openResponseScreen(String postData) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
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
     * Posts the payment-related-details query to the configured web-service URL and reports the
     * result through onPaymentInitialisationSuccess or onPaymentInitialisationFailure. It throws
     * IllegalStateException when the callback is null.
     */
    void startAvailabilityCheck(Activity reference, PayUGPayCallback payuGPayCallback, String paymentOptionHash, String merchantKey, String user_credentials) {
        PayULogger.logDebug("GPay checkForPaymentAvailability");
        if (payuGPayCallback != null) {
            activity = reference;
            this.merchantKey = merchantKey;
            if (activity != null && !activity.isDestroyed() && !activity.isDestroyed()) {
                // readMetaDataUrls runs before the web-service URL is read from the config below.
                PayUUtils.readMetaDataUrls(activity);
            }
            GPayConfig.SINGLETON.setPayUGPayCallback(payuGPayCallback);

            PayUNetworkAsyncTaskData payuNetworkAsyncTaskData = new PayUNetworkAsyncTaskData();
            payuNetworkAsyncTaskData.setHttpMethod("POST");
            payuNetworkAsyncTaskData.setUrl(GPayConfig.SINGLETON.getWebServiceUrl());
            payuNetworkAsyncTaskData.setPostData(buildRelatedDetailsQuery(merchantKey, paymentOptionHash, user_credentials));
            PayUNetworkAsyncTask payuNetworkAsyncTask = new PayUNetworkAsyncTask(this, "check_payment_option");
            payuNetworkAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payuNetworkAsyncTaskData);
        } else {
            throw new IllegalStateException("PayUGPayCallback cannot be null");
        }
    }


    /**
     * Entry point for a payment. It records state and creates analytics. When Google Pay is
     * installed it starts the readiness checks that the merchant's payment type needs; otherwise
     * it opens the collect screen directly. It throws IllegalStateException when the callback is
     * null.
     */
    void startPaymentFlow(Activity reference, String postData, PayUGPayCallback payuGPayCallback, String merchantKey, View loadingDialogView) {
        if (payuGPayCallback != null) {
            PayUUtils payUUtils = new PayUUtils();
            this.postData = payUUtils.addSdkPlatform(postData);
            this.merchantKey = merchantKey;
            GPayConfig.SINGLETON.setPayUGPayCallback(payuGPayCallback);
            GPayConfig.SINGLETON.setPayUCustomDialogView(loadingDialogView);
            this.activity = reference;
            if (this.activity != null && !this.activity.isFinishing())
                PayUUtils.readMetaDataUrls(this.activity);
            // Must be set here because handleFallback logs through it.
            analytics = PayUAnalytics.getInstance(reference.getApplicationContext(), "local_cache_analytics");
            if (this.activity != null && !this.activity.isFinishing() && !activity.isDestroyed()) {
                boolean isGPayInstalled = PayUUtils.isGooglePayInstalled(activity);
                if (isGPayInstalled) {
                    paymentsClient = Wallet.getPaymentsClient();
                    PayULogger.logDebug("Request JSON:Card  " + buildReadyToPayRequest("CARD"));
                    PayULogger.logDebug("Request JSON:UPI  " + buildReadyToPayRequest("UPI"));
                    PayULogger.logDebug("reference Object:  " + this.activity);
                    PayULogger.logDebug("Merchant Key:::::: :  " + merchantKey);
                    switch (GPayConfig.SINGLETON.getPaymentTypeForMerchant()) {
                        case UPI_ONLY:
                            checkReadyToPay("UPI");
                            break;

                        case CARDS_ONLY:
                            checkReadyToPay("CARD");
                            break;
                        // Both checks are started, and routing waits until both answers are in
                        // before acting.
                        case CARDS_UPI_BOTH:
                            checkReadyToPay("UPI");
                            checkReadyToPay("CARD");
                            break;

                    }
                } else {
                    openResponseScreen(this.postData);
                }
            }
        } else {
            throw new IllegalStateException("PayUGPayCallback cannot be null");
        }
    }

    /**
     * Builds the readiness request JSON for "UPI" or "CARD", and returns null for any other type.
     * Example for "CARD":
     * {"apiVersion":2,"apiVersionMinor":0,"allowedPaymentMethods":[{"type":"CARD","parameters":{"allowedCardNetworks":["VISA","MASTERCARD"]}}]}.
     * For "UPI" the parameters object is left out.
     */
    public String buildReadyToPayRequest(String payment_type) {
        JSONObject isReadyToPayRequestJson = null;
        try {
            if (payment_type != null && (payment_type.equals("UPI") || payment_type.equals("CARD"))) {
                isReadyToPayRequestJson = new JSONObject();
                // Set API version
                isReadyToPayRequestJson.put("apiVersion", 2);
                isReadyToPayRequestJson.put("apiVersionMinor", 0);
                JSONObject allowedPaymentMethods = new JSONObject();
                allowedPaymentMethods.put("type", payment_type);
                if (payment_type.equals("CARD")) {
                    JSONObject params = new JSONObject();
                    JSONArray networks = new JSONArray();
                    networks.put("VISA");
                    networks.put("MASTERCARD");
                    params.put("allowedCardNetworks", networks);
                    allowedPaymentMethods.put("parameters", params);
                }
                JSONArray allowedPaymentMethodsJsonArray = new JSONArray();
                allowedPaymentMethodsJsonArray.put(allowedPaymentMethods);
                isReadyToPayRequestJson.put("allowedPaymentMethods", allowedPaymentMethodsJsonArray);
            } else {
                PayULogger.logDebug("Payment type is not defined...");
            }
        } catch (JSONException err) {
            // A JSON build failure also yields null.
            return null;
        }
        return isReadyToPayRequestJson != null ? isReadyToPayRequestJson.toString() : null;
    }


    /**
     * Dispatches on the tag given when the network task was created: "check_payment_option" or
     * "make_payment". Any other tag is ignored.
     */
    @Override
    public void onPayuNetworkAsyncTaskResponse(String response, String callingMethodName) {
        switch (callingMethodName) {
            case "check_payment_option":
                // Whether the response enables Google Pay decides between the initialisation
                // success and failure callbacks; failure carries error code 1.
                boolean isResult = PayUUtils.isTezSupported(response);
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
                // The response is dropped when the activity is gone, and no callback fires.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    PayUUtils.dismissProgressDialog(activity);
                    try {
                        PayULogger.logDebug("Response gpay makepayment " + response);
                        // A response that is not JSON throws here and is reported as error code 2,
                        // before any error message is read.
                        JSONObject jsonObject = new JSONObject(response);
                        PayULogger.logDebug("Post Data: " + postData);
                        Intent intent = new Intent(activity, GPayResponseActivity.class);
                        if (postData != null) {
                            intent.putExtra("_payment_response", response);
                            intent.putExtra("postdata", postData);
                            intent.putExtra("merchantKey", merchantKey);
                            // The statuses travel as -1/0/1. "embedded" is set when card or UPI
                            // in-app is ready; the intent fallback is sent as "intent".
                            intent.putExtra("isCardInAppFlow", cardStatus);
                            intent.putExtra("isUpiInAppFlow", upiStatus);
                            // Example: card 0 and UPI 1 send "embedded", while card 0 and UPI 0
                            // (after the intent fallback) send "intent".
                            if (cardStatus == 1 || upiStatus == 1)
                                intent.putExtra("paymentway", "embedded");
                            else
                                intent.putExtra("paymentway", "intent");
                            if (activity != null && !activity.isDestroyed() && !activity.isDestroyed()) {
                                String parseError = parseErrorMessage(response);
                                // A null from parseErrorMessage means status 1, so the response
                                // screen opens; any other result goes to the callback as error 3.
                                if (parseError == null) {
                                    PayULogger.logDebug("Error >>>>> null. ");
                                    activity.startActivity(intent);
                                } else {
                                    PayULogger.logDebug("Error >>>>>  " + parseError);
                                    if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
                                        GPayConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(3, parseError);
                                    }
                                }
                            }
                        } else {
                            // Without stored post data, the response's "message" value is reported
                            // as error 3.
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
     * Returns null only when "status" is 1. Example: {"status":1} gives null and
     * {"status":0,"msg":"Invalid hash"} gives "Invalid hash".
     */
    public String parseErrorMessage(String responseData) {
        if (responseData != null) {
            try {
                JSONObject jsonObject = new JSONObject(responseData);
                // An absent "result" reads as "". So {"error":"E","message":"M"} returns "M"
                // before "status" is read.
                if ((jsonObject.optString("result").equalsIgnoreCase("") || jsonObject.optString("result").equalsIgnoreCase("null"))
                        && jsonObject.has("error") && jsonObject.has("message")) {
                    return jsonObject.getString("message");
                }
                // A missing "status" or "msg" throws and falls through to the generic message
                // below.
                int status = jsonObject.getInt("status");
                if (status != 1) {
                    return jsonObject.getString("msg");
                } else {
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "Something went wrong while fetching merchant data from PayU.";
            }
        } else {
            // A null response gives a fixed message rather than null, so callers treat it as an
            // error.
            return "Payment Response is null.";
        }
    }

}
