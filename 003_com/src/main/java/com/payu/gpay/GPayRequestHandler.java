/*
 * Runs one payment attempt through two separate server calls. startAvailabilityCheck asks the web
 * service whether this merchant key has the option enabled. startMakePayment instead uses the
 * paisa client's isReadyToPay to check whether the card or UPI type is ready. Each check stores
 * its result in cardReady or upiReady, and routeByPaymentType then chooses the CARD, IN_APP or
 * INTENT flow, or the collect screen. The chosen flow posts the payment through
 * startPaymentRequest, and onPayuNetworkAsyncTaskResponse either opens GPayResponseActivity or
 * reports an error. The callback and URLs live in the shared PaymentConfig singleton, so every
 * step reads the callback that was most recently set there.
 */
package com.payu.gpay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.payu.gpay.callbacks.PayUGPayCallback;
import com.payu.gpay.utils.GPayUtils;
import com.payu.gpay.utils.PayULogger;
import com.payu.gpay.utils.PaymentConfig;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;

import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network results come back through onPayuNetworkAsyncTaskResponse, keyed by the tag given to each
 * PayUNetworkAsyncTask.
 */
public class GPayRequestHandler implements PayuNetworkAsyncTaskInterface {

    /**
     * postData keeps the merchant request without the txn_s2s_flow and sdk_flow_type parameters;
     * this is the form passed to GPayResponseActivity.
     */
    private String postData, merchantKey;
    private com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient paisaClient;
    private Activity activity;
    /**
     * Each isReadyToPay completion overwrites this field, so when both checks run it only holds
     * the latest answer; the result for each type is kept in cardReady and upiReady.
     */
    private boolean readyResult;
    // -1: not checked yet, 0: not ready, 1: ready
    private int cardReady = -1;
    private int upiReady = -1;

    /**
     * Builds a form body from the values as given. For example, key "k", hash "h" and credentials
     * "c" give "command=payment_related_details_for_mobile_sdk&key=k&hash=h&var1=c".
     */
    private String buildPaymentDetailsQuery(String merchantKey, String paymentHash, String user_credentials) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("command=").append("payment_related_details_for_mobile_sdk");
        stringBuilder.append("&key=").append(merchantKey);
        stringBuilder.append("&hash=").append(paymentHash);
        stringBuilder.append("&var1=").append(user_credentials);
        return stringBuilder.toString();
    }

    /**
     * Requires paisaClient to be set first. If the activity is already gone, no check runs and the
     * flag stays -1, so routing never continues for that type.
     */
    private void checkPaymentTypeReady(String type) {
        try {
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                paisaClient.isReadyToPay(activity, buildPaymentMethodsJson(type)).addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        // A failed check counts as not ready, so routing falls back as for "no".
                        readyResult = task.isSuccessful() && task.getResult();
                        PayULogger.log("Is Ready:::> type " + type + "  >> " + readyResult);
                        // Any type other than "UPI" is recorded as the card result.
                        if (type.equals("UPI")) {
                            if (readyResult) {
                                upiReady = 1;
                            } else {
                                upiReady = 0;
                            }
                        } else {
                            if (readyResult) {
                                cardReady = 1;
                            } else {
                                cardReady = 0;
                            }
                        }
                        // This runs after every completion. Under CARDS_UPI_BOTH the first
                        // completion does nothing, because the other flag is still -1, so only the
                        // second one starts a payment.
                        routeByPaymentType();
                    }
                });
            }
        } catch (NoSuchAlgorithmException e) {
            fallbackPayment();
        }
    }

    /**
     * If the GPay app can handle a UPI intent, the server-side INTENT flow is used; otherwise
     * GPayResponseActivity opens with the "collect" payment way.
     */
    private void fallbackPayment() {
        if (isGpayInstalled()) {
            PaymentConfig paymentConfig = PaymentConfig.SINGLETON;
            if (paymentConfig.getPayUGPayCallback() != null)
                startPaymentRequest(postData, FlowType.INTENT, paymentConfig.getPayUGPayCallback());
        } else {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                openResponseActivity(postData);
        }
    }

    /**
     * Card wins when both types are ready. For example, under CARDS_UPI_BOTH, cardReady=0 and
     * upiReady=1 give IN_APP, while 0 and 0 give fallbackPayment. CARDS_ONLY never falls back and
     * reports error code 3 instead.
     */
    private void routeByPaymentType() {
        PaymentConfig paymentConfig = PaymentConfig.SINGLETON;
        switch (paymentConfig.getPaymentTypeForMerchant()) {
            case CARDS_UPI_BOTH:
                if (upiReady != -1 && cardReady != -1) {
                    if (cardReady == 1) {
                        if (paymentConfig.getPayUGPayCallback() != null && postData != null)
                            startPaymentRequest(postData, FlowType.CARD, paymentConfig.getPayUGPayCallback());
                    } else if (upiReady == 1) {
                        if (paymentConfig.getPayUGPayCallback() != null && postData != null)
                            startPaymentRequest(postData, FlowType.IN_APP, paymentConfig.getPayUGPayCallback());
                    } else {
                        fallbackPayment();
                    }
                }
                break;
            case CARDS_ONLY:
                if (cardReady != -1) {
                    if (cardReady == 1) {
                        if (paymentConfig.getPayUGPayCallback() != null && postData != null)
                            startPaymentRequest(postData, FlowType.CARD, paymentConfig.getPayUGPayCallback());
                    } else {
                        if (paymentConfig.getPayUGPayCallback() != null)
                            paymentConfig.getPayUGPayCallback().onGpayErrorReceived(3, "Gpay can't initiate card payments. Please check cards on Gpay cards.");
                    }
                }

                break;
            case UPI_ONLY:
                if (upiReady != -1) {
                    if (upiReady == 1) {
                        if (paymentConfig.getPayUGPayCallback() != null && postData != null)
                            startPaymentRequest(postData, FlowType.IN_APP, paymentConfig.getPayUGPayCallback());
                    } else {
                        fallbackPayment();
                    }
                }
                break;
        }
    }

    private boolean isGpayInstalled() {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.apps.nbu.paisa.user");
            intent.setData(Uri.parse("upi://pay?pa="));
            return activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
        } else {
            return false;
        }
    }


    /**
     * Saves the callback in the singleton and needs a post URL, throwing IllegalStateException if
     * either is null. For example, "key=k&amount=1" becomes
     * "key=k&amount=1&txn_s2s_flow=2&sdk_flow_type=" followed by the flow's payment type.
     */
    private void startPaymentRequest(String postData, FlowType paymentFlow, PayUGPayCallback callback) {
        PayULogger.log("Version Cb " + GPay.cb_version_name);
        PayULogger.log("Version UPI Sdk " + GPay.upi_sdk_version);
        PaymentConfig paymentConfig = PaymentConfig.SINGLETON;
        paymentConfig.setPayUGPayCallback(callback);
        if (paymentConfig.getPayUGPayCallback() != null) {
            if (paymentConfig.getPostUrl() != null) {
                // Saved before the flow parameters are appended, so what is stored and forwarded
                // stays in the merchant's own form.
                this.postData = postData;
                postData = postData.concat("&txn_s2s_flow=2");
                postData = postData.concat("&sdk_flow_type=" + paymentFlow.getPaymentType());
                // merchantKey is re-read from the "key" parameter, replacing the value passed to
                // startMakePayment.
                this.merchantKey = GPayUtils.parsePostData(postData).get("key");
                PayUNetworkAsyncTaskData bean = new PayUNetworkAsyncTaskData();
                bean.setUrl(paymentConfig.getPostUrl());
                bean.setPostData(postData);
                PayULogger.log("URL make payment " + paymentConfig.getPostUrl());
                PayULogger.log("Request make payment " + postData);
                bean.setHttpMethod("POST");
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                    GPayUtils.showProgressDialog(activity, paymentConfig.getPayUCustomDialogView());
                // The "make_payment" tag sends the reply to the matching branch of
                // onPayuNetworkAsyncTaskResponse.
                new PayUNetworkAsyncTask(this, "make_payment").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bean);
            } else {
                throw new IllegalStateException("PayU URL cannot be null");
            }
        } else {
            throw new IllegalStateException("PayUGPayCallback cannot be null");
        }
    }

    /**
     * When data is null, the activity starts with no extras at all.
     */
    private void openResponseActivity(String data) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            Intent intent = new Intent(activity, GPayResponseActivity.class);
            if (data != null) {
                intent.putExtra("postdata", data);
                intent.putExtra("merchantKey", merchantKey);
                intent.putExtra("paymentway", "collect");
            }
            activity.startActivity(intent);
        }
    }


    /**
     * The answer arrives in the "check_payment_option" branch; a null callback throws before any
     * state is stored.
     */
    void startAvailabilityCheck(Activity activity, PayUGPayCallback callback, String paymentOptionHash, String merchantKey, String user_credentials) {
        PayULogger.log("GPay checkForPaymentAvailability");
        if (callback != null) {
            this.activity = activity;
            this.merchantKey = merchantKey;
            if (activity != null && !activity.isDestroyed() && !this.activity.isDestroyed()) {
                GPayUtils.loadMetaData(this.activity);
            }
            PaymentConfig paymentConfig = PaymentConfig.SINGLETON;
            paymentConfig.setPayUGPayCallback(callback);
            PayUNetworkAsyncTaskData payUNetworkAsyncTaskData = new PayUNetworkAsyncTaskData();
            payUNetworkAsyncTaskData.setHttpMethod("POST");
            payUNetworkAsyncTaskData.setUrl(paymentConfig.getWebServiceUrl());
            payUNetworkAsyncTaskData.setPostData(buildPaymentDetailsQuery(merchantKey, paymentOptionHash, user_credentials));
            new PayUNetworkAsyncTask(GPayRequestHandler.this, "check_payment_option").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payUNetworkAsyncTaskData);
        } else {
            throw new IllegalStateException("PayUGPayCallback cannot be null");
        }
    }

    /**
     * The post data gets the SDK platform added before it is stored. If GPayUtils reports GPay
     * missing, the collect screen opens instead of any readiness check.
     */
    void startMakePayment(Activity activity, String postData, PayUGPayCallback callback, String merchantKey, View loadingDialogView) {
        if (callback != null) {
            postData = new GPayUtils().addSdkPlatform(postData);
            this.postData = postData;
            this.merchantKey = merchantKey;
            PaymentConfig paymentConfig = PaymentConfig.SINGLETON;
            paymentConfig.setPayUGPayCallback(callback);
            paymentConfig.setPayUCustomDialogView(loadingDialogView);
            this.activity = activity;
            if (this.activity != null && !this.activity.isFinishing()) {
                GPayUtils.loadMetaData(this.activity);
            }
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (GPayUtils.isGPayInstalled(activity)) {
                    // The client must exist before checkPaymentTypeReady, which calls isReadyToPay
                    // on it.
                    paisaClient = com.google.android.apps.nbu.paisa.inapp.client.api.Wallet.getPaymentsClient();
                    PayULogger.log("Request JSON:Card  " + buildPaymentMethodsJson("CARD"));
                    PayULogger.log("Request JSON:UPI  " + buildPaymentMethodsJson("UPI"));
                    PayULogger.log("reference Object:  " + this.activity);
                    PayULogger.log("Merchant Key:::::: :  " + merchantKey);
                    switch (paymentConfig.getPaymentTypeForMerchant()) {
                        case UPI_ONLY:
                            checkPaymentTypeReady("UPI");
                            break;
                        case CARDS_ONLY:
                            checkPaymentTypeReady("CARD");
                            break;
                        case CARDS_UPI_BOTH:
                            // Both checks are started together; routeByPaymentType waits until
                            // both flags have left -1.
                            checkPaymentTypeReady("UPI");
                            checkPaymentTypeReady("CARD");
                            break;
                    }
                } else {
                    openResponseActivity(postData);
                }
            }
        } else {
            throw new IllegalStateException("PayUGPayCallback cannot be null");
        }
    }

    /**
     * For "UPI" this returns
     * {"apiVersion":2,"apiVersionMinor":0,"allowedPaymentMethods":[{"type":"UPI"}]}. For "CARD" it
     * adds parameters allowing VISA and MASTERCARD. Any other value, null or a JSON error returns
     * null.
     */
    public String buildPaymentMethodsJson(String paymentType) {
        try {
            if (paymentType != null && (paymentType.equals("UPI") || paymentType.equals("CARD"))) {
                JSONObject baseRequest = new JSONObject();
                baseRequest.put("apiVersion", 2);
                baseRequest.put("apiVersionMinor", 0);
                final JSONObject tokenizationSpecification = new JSONObject();
                tokenizationSpecification.put("type", paymentType);
                if (paymentType.equals("CARD")) {
                    JSONObject params = new JSONObject();
                    JSONArray cardNetworks = new JSONArray();
                    cardNetworks.put("VISA");
                    cardNetworks.put("MASTERCARD");
                    params.put("allowedCardNetworks", cardNetworks);
                    tokenizationSpecification.put("parameters", params);
                }
                final JSONArray allowedPaymentMethod = new JSONArray();
                allowedPaymentMethod.put(tokenizationSpecification);
                baseRequest.put("allowedPaymentMethods", allowedPaymentMethod);
                return baseRequest.toString();
            } else {
                PayULogger.log("Payment type is not defined...");
            }
        } catch (final JSONException e) {
            return null;
        }
        return null;
    }

    public void onPayuNetworkAsyncTaskResponse(String payUAsyncTaskResponse, String webServiceType) {
        switch (webServiceType) {
            case "check_payment_option":
                // hasTezUpi reads the service reply; a negative answer is reported as
                // initialisation failure code 1.
                boolean isResult = GPayUtils.hasTezUpi(payUAsyncTaskResponse);
                PayULogger.log("Is Result " + isResult);
                if (isResult) {
                    PaymentConfig paymentConfig = PaymentConfig.SINGLETON;
                    if (paymentConfig.getPayUGPayCallback() != null)
                        paymentConfig.getPayUGPayCallback().onPaymentInitialisationSuccess();
                } else {
                    PaymentConfig paymentConfig = PaymentConfig.SINGLETON;
                    if (paymentConfig.getPayUGPayCallback() != null)
                        paymentConfig.getPayUGPayCallback().onPaymentInitialisationFailure(1, "GPay payment not enabled on this merchant key");
                }
                break;
            case "make_payment":
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    GPayUtils.dismissProgressDialog(activity);
                    JSONObject jsonObject;
                    try {
                        PayULogger.log("Response gpay makepayment " + payUAsyncTaskResponse);

                        // Parsing comes first, so a reply that is not JSON goes to the catch and
                        // is reported as code 2.
                        jsonObject = new JSONObject(payUAsyncTaskResponse);
                        PayULogger.log("Post Data: " + postData);
                        Intent intent = new Intent(activity, GPayResponseActivity.class);
                        if (postData != null) {
                            intent.putExtra("_payment_response", payUAsyncTaskResponse);
                            intent.putExtra("postdata", postData);
                            intent.putExtra("merchantKey", merchantKey);
                            // The flags are sent as ints, including -1 for a type that was never
                            // checked.
                            intent.putExtra("isCardInAppFlow", cardReady);
                            intent.putExtra("isUpiInAppFlow", upiReady);

                            // "embedded" is used when either in-app check succeeded; the INTENT
                            // fallback, where neither flag is 1, sends "intent".
                            if (cardReady == 1 || upiReady == 1)
                                intent.putExtra("paymentway", "embedded");
                            else
                                intent.putExtra("paymentway", "intent");

                            if (activity != null && !activity.isDestroyed() && !activity.isDestroyed()) {
                                // A null result means the reply had status 1; only then does the
                                // response activity open.
                                final String errorMessage = extractErrorMessage(payUAsyncTaskResponse);
                                if (errorMessage == null) {
                                    PayULogger.log("Error >>>>> null. ");
                                    activity.startActivity(intent);
                                } else {
                                    PayULogger.log("Error >>>>>  " + errorMessage);
                                    PaymentConfig paymentConfig = PaymentConfig.SINGLETON;
                                    if (paymentConfig.getPayUGPayCallback() != null)
                                        paymentConfig.getPayUGPayCallback().onGpayErrorReceived(3, errorMessage);
                                }
                            }
                        } else {
                            PaymentConfig paymentConfig = PaymentConfig.SINGLETON;
                            paymentConfig.getPayUGPayCallback().onGpayErrorReceived(3, jsonObject.optString("message"));
                        }

                    } catch (JSONException e) {
                        PayULogger.log("Exception " + e.getMessage());
                        PaymentConfig paymentConfig = PaymentConfig.SINGLETON;
                        if (paymentConfig.getPayUGPayCallback() != null)
                            paymentConfig.getPayUGPayCallback().onGpayErrorReceived(2, "Please check input data.");
                    }
                }
                break;
        }
    }

    /**
     * Returns null only when status is 1. When result is empty or "null" and both error and
     * message exist, it returns message; otherwise it returns msg. For example,
     * {"status":0,"msg":"Bad hash"} gives "Bad hash". Bad JSON, or a missing status or msg, gives
     * the generic text.
     */
    public String extractErrorMessage(String response) {

        if (response != null) {

            try {
                JSONObject payuResponse = new JSONObject(response);
                if ((payuResponse.optString("result").equalsIgnoreCase("")
                        || payuResponse.optString("result").equalsIgnoreCase("null"))
                        && payuResponse.has("error")
                        && payuResponse.has("message")) {
                    return payuResponse.getString("message");
                } else if (payuResponse.getInt("status") == 1) {
                    return null;
                } else {
                    return payuResponse.getString("msg");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return "Something went wrong while fetching merchant data from PayU.";
            }
        } else return "Payment Response is null.";

    }

}
