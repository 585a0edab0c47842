/*
 * Runs one payment attempt in one of three ways, chosen by the "paymentway" extra: an embedded
 * flow that sends a JSON payment request through the Wallet PaymentsClient, an intent flow handed
 * to UpiPaymentHandler, or a collect flow that POSTs the form data into a WebView. onCreate parses
 * the "postdata" query string and the "_payment_response" JSON into a PaymentDetails kept in
 * paymentInfo, and the request builders and verification steps read that object. Results come back
 * through onActivityResult and go to verifyTransaction, which either opens a socket through
 * SocketHandler or hands verification to UpiPaymentHandler; socket outcomes arrive through the
 * PayUSocketEventListener callbacks. Outcomes are reported through the callback held in
 * GPayConfig.SINGLETON, and the lifecycle methods forward created, paused and destroyed events to
 * the shared SocketHandler.
 */
package com.payu.gpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;
import com.google.android.apps.nbu.paisa.inapp.client.api.Wallet;
import com.google.android.apps.nbu.paisa.inapp.client.api.WalletUtils;
import com.payu.gpay.handler.GpayWebBridge;
import com.payu.gpay.handler.UpiPaymentHandler;
import com.payu.gpay.util.GPayConfig;
import com.payu.gpay.util.PayULogger;
import com.payu.gpay.util.PayUUtils;
import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.socket.SocketHandler;
import com.payu.socketverification.socket.SocketPaymentResponse;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own socket event listener, so it passes itself to SocketHandler both at
 * creation and when a socket is created.
 */
public class GPayResponseActivity extends Activity implements PayUSocketEventListener {

    /**
     * Set from the bundle only in the embedded branch. buildPaymentRequest adds UPI only when this
     * is exactly 1, so the default 0 or any other value leaves UPI out.
     */
    private int upiInAppFlow = 0;
    /**
     * Same rule as upiInAppFlow, but for the CARD method. A card also needs
     * PayUUtils.isCardSupported to agree.
     */
    private int cardInAppFlow = 0;
    private WebView webView;
    /**
     * Becomes true only in postToWebView. onBackPressed uses it to choose between a confirm dialog
     * and an immediate failure report.
     */
    private boolean webPaymentActive;
    /**
     * Stays null when "_payment_response" is absent, fails to parse, or lacks returnUrl,
     * merchantVpa or referenceId. In that case only the collect branch in onCreate can start.
     */
    private PaymentDetails paymentInfo;
    private PaymentsClient paymentsClient;
    private UpiPaymentHandler resultHandler;
    /**
     * Rebuilt on each startSocketVerification call and handed to SocketHandler.createSocket.
     */
    private SocketPaymentResponse socketResponse;
    private PayUAnalytics analytics;
    /**
     * postData is a query string that is posted as-is in the collect flow. txnId is the txnid
     * value parsed from it and is reused in analytics events, the UPI request and socket setup.
     */
    private String postData, paymentWay, txnId, merchantKey;
    /**
     * Kept so that onDestroy can dismiss a confirm dialog that is still showing.
     */
    private AlertDialog backDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to run before setContentView, because a theme set after the layout is inflated does
        // not restyle views that already exist.
        applyCollectTheme();
        setContentView(R.layout.activity_tez_response);
        webView = findViewById(R.id.wvCollect);

        analytics = PayUAnalytics.getInstance(getApplicationContext(), "local_cache_analytics");
        // Registers with SocketHandler before any socket exists, so later socket events can reach
        // this listener.
        SocketHandler.getInstance().onActivityCreated(this, this);

        if (getIntent() != null) {
            if (getIntent() != null && getIntent().getExtras() != null) {
                Bundle bundle = getIntent().getExtras();

                postData = bundle.getString("postdata");
                // txnId is taken from postData, not from the payment response. It must be set
                // before initResultHandler and before any flow starts, because every analytics
                // event below reads it.
                txnId = PayUUtils.parseQueryString(postData).get("txnid");
                // Creates resultHandler before any branch runs, since the intent flow and every
                // verification path call it. If the activity is already finishing, it stays null.
                initResultHandler(postData);
                merchantKey = bundle.getString("merchantKey");
                if (bundle.get("_payment_response") != null) {
                    try {
                        // buildPaymentInfo returns null when a required merchant field is empty.
                        // The null then blocks the embedded and intent branches in the condition
                        // below.
                        paymentInfo = buildPaymentInfo(new JSONObject(bundle.getString("_payment_response")));
                    } catch (JSONException e) {
                        if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
                            GPayConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(2, "Please check input data.");
                        }
                        e.printStackTrace();
                    }
                }
                // A flow starts in two cases. The first is a present "paymentway" with a built
                // paymentInfo. The second is "paymentway" equal to "collect", compared ignoring
                // case, which starts even without paymentInfo. Otherwise onCreate does nothing
                // further.
                if ((bundle.get("paymentway") != null && paymentInfo != null) || ((bundle.getString("paymentway")) != null && "collect".equalsIgnoreCase(bundle.getString("paymentway")))) {
                    paymentWay = bundle.getString("paymentway");
                    PayULogger.logDebug("Payment Way final " + paymentWay);

                    switch (paymentWay) {
                        case "embedded":
                            // Both flags are read before startInAppPayment because
                            // buildPaymentRequest reads them while building the request.
                            cardInAppFlow = bundle.getInt("isCardInAppFlow");
                            upiInAppFlow = bundle.getInt("isUpiInAppFlow");
                            // The stored flow type is checked later: onActivityResult handles
                            // request code 101 only while it is IN_APP.
                            GPayConfig.SINGLETON.setCurrentPaymentType(FlowType.IN_APP);
                            startInAppPayment(bundle);
                            break;
                        case "intent":
                            GPayConfig.SINGLETON.setCurrentPaymentType(FlowType.INTENT);
                            startIntentPayment(bundle);
                            break;
                        case "collect":
                            // On API 19 and below this only logs a warning. The collect flow still
                            // starts.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                                PayULogger.logWarning(getString(R.string.payu_gpay_please_enable_gms_provider));
                            startCollectPayment();
                    }
                }
            }
        }
    }

    /**
     * The WebView is configured hidden and a progress dialog is shown before the POST.
     * postToWebView makes the view visible, and onPageFinished dismisses the dialog.
     */
    private void startCollectPayment() {
        PayULogger.logDebug("oncreate class name:" + GPayResponseActivity.class.getCanonicalName());
        setupWebView();

        if (!GPayResponseActivity.this.isFinishing() && !GPayResponseActivity.this.isDestroyed())
            PayUUtils.showProgressDialog(GPayResponseActivity.this, GPayConfig.SINGLETON.getPayUCustomDialogView());

        PayULogger.logDebug("Postdata:-------------> " + postData);
        analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "gpay_payment_option", "gpay_collect", merchantKey, txnId));
        // Posts the unchanged postData to the URL kept in GPayConfig.
        postToWebView(GPayConfig.SINGLETON.getPostUrl(), postData);
    }

    private void startIntentPayment(Bundle bundle) {
        // Marks the flow as not web-based, so a back press reports failure at once instead of
        // asking for confirmation.
        webPaymentActive = false;
        // Needs both the raw "_payment_response" extra and postData. If either is missing, the
        // method returns without starting a payment.
        if (bundle.get("_payment_response") != null && postData != null) {
            analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "gpay_payment_option", "gpay_intent", merchantKey, txnId));
            if (!GPayResponseActivity.this.isFinishing() && !GPayResponseActivity.this.isDestroyed())
                resultHandler.startUpiPayment(getIntent().getExtras().getString("_payment_response"), postData, this);
        }
    }

    private void startInAppPayment(Bundle bundle) {
        // As in the intent flow, a back press during in-app payment skips the confirm dialog.
        webPaymentActive = false;
        analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "gpay_payment_option", "gpay_inapp", merchantKey, txnId));

        String inApp = getPaymentRequest();
        PayULogger.logDebug("Response GPay Embedded flow" + inApp);

        try {
            paymentsClient = Wallet.getPaymentsClient();
            // Request code 101 is the one onActivityResult matches for the in-app result.
            paymentsClient.loadPaymentData(this, inApp, 101);
        } catch (NoSuchAlgorithmException e) {
            analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "gpay_payment_option", "embed_fail_intent_fallback", merchantKey, PayUUtils.parseQueryString(postData).get("txnid")));
            startIntentPayment(bundle);
        }
    }

    // For in-app
    private String getPaymentRequest() {
        // String.valueOf on the JSONObject gives its JSON text. When paymentInfo is null, the
        // builder returns an empty object, so this yields "{}".
        return String.valueOf(buildPaymentRequest(paymentInfo));
    }

    /**
     * Requires non-empty returnUrl, merchantVpa and referenceId, or else reports error code 3 and
     * returns null. The other fields use optString and optBoolean, so an absent key gives an empty
     * string or false rather than an exception.
     */
    private PaymentDetails buildPaymentInfo(JSONObject jsonObject) {
        PayULogger.logDebug("Json  " + jsonObject);
        if (TextUtils.isEmpty(jsonObject.optString("returnUrl")) || TextUtils.isEmpty(jsonObject.optString("merchantVpa")) || TextUtils.isEmpty(jsonObject.optString("referenceId"))) {
            if (GPayConfig.SINGLETON.getPayUGPayCallback() != null)
                GPayConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(3, "Merchant Info Not present.");
            return null;
        }

        PaymentDetails paymentDetails = new PaymentDetails();
        paymentDetails.setMerchantName(jsonObject.optString("merchantName"));
        paymentDetails.setMerchantVpa(jsonObject.optString("merchantVpa"));
        paymentDetails.setReferenceId(jsonObject.optString("referenceId"));
        paymentDetails.setReturnUrl(jsonObject.optString("returnUrl"));
        paymentDetails.setAmount(jsonObject.optString("amount"));
        // The txnid comes from postData and is later read back into the transaction note.
        paymentDetails.setTxnId(PayUUtils.parseQueryString(postData).get("txnid"));
        paymentDetails.setVpaRegex(jsonObject.optString("vpaRegex"));
        paymentDetails.setMcc(jsonObject.optString("mcc"));
        paymentDetails.setCardSupported(jsonObject.optBoolean("cardSupported"));
        paymentDetails.setAllowedCardNetworks(jsonObject.optString("allowedCardNetworks"));

        // Socket settings are kept as strings in a nested SocketPaymentResponse. verifyTransaction
        // and fillSocketResponse read them from there later.
        SocketPaymentResponse response = new SocketPaymentResponse();
        response.setUpiPushDisabled(jsonObject.optString("upiPushDisabled"));
        response.setPushServiceUrl(jsonObject.optString("pushServiceUrl"));
        response.setUpiServicePollInterval(jsonObject.optString("upiServicePollInterval"));
        response.setSdkUpiPushExpiry(jsonObject.optString("sdkUpiPushExpiry"));
        response.setSdkUpiVerificationInterval(jsonObject.optString("sdkUpiVerificationInterval"));

        paymentDetails.setSocketParams(response);

        return paymentDetails;
    }

    // For in-app
    private JSONObject buildPaymentRequest(PaymentDetails paymentDetails) {
        // Starts empty on purpose: on a null input or a JSON error, the caller still receives an
        // object.
        JSONObject paymentDataRequest = new JSONObject();
        if (paymentDetails != null) {
            try {
                JSONArray allowedPaymentMethods = new JSONArray();
                PayULogger.logDebug("Current FLow " + GPayConfig.SINGLETON.getCurrentPaymentType());

                // UPI is offered only when the flag is exactly 1. The card check follows the same
                // pattern.
                if (upiInAppFlow == 1) {
                    allowedPaymentMethods.put(buildPaymentMethod("UPI"));
                }
                // A card is offered only when the flag is 1 and PayUUtils.isCardSupported agrees.
                // If both flags are 0, allowedPaymentMethods is sent empty.
                if (cardInAppFlow == 1 && PayUUtils.isCardSupported(paymentDetails)) {
                    allowedPaymentMethods.put(buildPaymentMethod("CARD"));
                }

                JSONObject transactionInfo = new JSONObject();
                // The price is the amount string exactly as received, with a FINAL status and
                // currency fixed to INR.
                transactionInfo.put("totalPriceStatus", "FINAL");
                transactionInfo.put("totalPrice", paymentDetails.getAmount());
                transactionInfo.put("currencyCode", "INR");
                // Builds a note from the merchant name and txnId. For example, "Shop" and "T1"
                // give "Shop Order Id T1".
                if (paymentDetails.getMerchantName() != null)
                    transactionInfo.put("transactionNote", paymentDetails.getMerchantName() + " Order Id " + paymentDetails.getTxnId());

                // Sets the request's API version as major 2, minor 0.
                paymentDataRequest.put("apiVersion", 2);
                paymentDataRequest.put("apiVersionMinor", 0);
                paymentDataRequest.put("allowedPaymentMethods", allowedPaymentMethods);
                paymentDataRequest.put("transactionInfo", transactionInfo);
            } catch (JSONException e) {
                if (GPayConfig.SINGLETON.getPayUGPayCallback() != null)
                    GPayConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(2, "Please check input data.");
                e.printStackTrace();
            }
        } else {
            // A null paymentDetails is reported, the activity is finished, and the empty request
            // is still returned to the caller.
            if (GPayConfig.SINGLETON.getPayUGPayCallback() != null)
                GPayConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(2, "Payment Response Getting Null...");
            finish();
        }
        return paymentDataRequest;
    }

    // For in-app
    private JSONObject buildPaymentMethod(String type) {
        // Reads the paymentInfo field rather than a parameter. It is reached only from
        // buildPaymentRequest after paymentDetails, which is paymentInfo, has been checked for
        // null.
        JSONObject paymentMethod = new JSONObject();
        try {
            paymentMethod.put("type", type);
            JSONObject parameters = new JSONObject();
            JSONObject tokenizationSpecification = new JSONObject();
            // UPI uses DIRECT tokenization and carries the payee details. The payee VPA, name,
            // return URL, mcc and reference id come from paymentInfo, while transactionId is the
            // txnid from postData.
            if (type.equals("UPI")) {
                tokenizationSpecification.put("type", "DIRECT");
                parameters.put("payeeVpa", paymentInfo.getMerchantVpa());
                parameters.put("payeeName", paymentInfo.getMerchantName());
                parameters.put("referenceUrl", paymentInfo.getReturnUrl());
                parameters.put("mcc", paymentInfo.getMcc());
                parameters.put("transactionReferenceId", paymentInfo.getReferenceId());
                parameters.put("transactionId", txnId);
            } else if (type.equals("CARD")) {
                // CARD uses PAYMENT_GATEWAY tokenization. merchantKey becomes the gateway merchant
                // id and the response's referenceId becomes the gateway transaction id.
                tokenizationSpecification.put("type", "PAYMENT_GATEWAY");
                JSONObject tokenizationParameters = new JSONObject();
                tokenizationParameters.put("gateway", "payuindia");
                tokenizationParameters.put("gatewayMerchantId", merchantKey);
                tokenizationParameters.put("gatewayTransactionId", paymentInfo.getReferenceId());
                tokenizationSpecification.put("parameters", tokenizationParameters);
                JSONArray paymentAllowedNetworks = new JSONArray();
                ArrayList<String> paymentNetworks = PayUUtils.parseCommaList(paymentInfo.getAllowedCardNetworks());
                // Without "CC" each entry is copied, renaming "MAST" to "MASTERCARD". For example,
                // entries [VISA, MAST] give ["VISA","MASTERCARD"]. If "CC" is present anywhere,
                // the other entries are ignored and the result is fixed to VISA and MASTERCARD.
                if(!paymentNetworks.contains("CC")){
                    for (int i = 0; i < paymentNetworks.size(); i++) {
                        if(paymentNetworks.get(i).equals("MAST"))
                            paymentAllowedNetworks.put("MASTERCARD");
                        else
                            paymentAllowedNetworks.put(paymentNetworks.get(i));
                    }
                }else{
                    paymentAllowedNetworks.put("VISA");
                    paymentAllowedNetworks.put("MASTERCARD");
                }

                parameters.put("allowedCardNetworks", paymentAllowedNetworks);
            }
            // For a type other than UPI or CARD, parameters and tokenizationSpecification stay
            // empty objects.
            paymentMethod.put("parameters", parameters);
            paymentMethod.put("tokenizationSpecification", tokenizationSpecification);

            return paymentMethod;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void initResultHandler(String postData) {
        // Guarded so that a handler is never created for an activity that is already finishing or
        // destroyed.
        if (!GPayResponseActivity.this.isFinishing() && !GPayResponseActivity.this.isDestroyed())
            resultHandler = new UpiPaymentHandler(this, postData);
    }

    private void applyCollectTheme() {
        // The opaque theme is applied only when "paymentway" equals "collect" exactly,
        // case-sensitive. onCreate's collect check ignores case.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().get("paymentway") != null && getIntent().getExtras().getString("paymentway").equals("collect")) {
            setTheme(R.style.gpay_opaque_screen);
        }
    }

    private void postToWebView(String postUrl, String postData) {
        if (webView != null) {
            // Set before the load starts, so a back press during the page load already shows the
            // confirm dialog.
            webPaymentActive = true;
            webView.setVisibility(View.VISIBLE);
            // getBytes with no argument encodes postData in the platform default charset.
            webView.postUrl(postUrl, postData.getBytes());
        }
    }

    /**
     * Verification continues asynchronously: createSocket leads to onSocketCreated, and the result
     * arrives in getSocketResult, errorReceived or transactionCancelled.
     */
    private void startSocketVerification() {
        analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "verify_type", "socket", merchantKey, txnId));

        socketResponse = new SocketPaymentResponse();
        // Must run after socketResponse is assigned, because fillSocketResponse writes into that
        // field.
        fillSocketResponse();
        SocketHandler.getInstance().createSocket(socketResponse, this, this);
    }

    /**
     * Socket verification is used only when upiPushDisabled is exactly "0". Any other value,
     * including the empty string from a missing key, goes to HTTP verification through
     * resultHandler with the given status and method. The socket path does not pass status on.
     */
    private void verifyTransaction(String status, String paymentMethod) {
        if (paymentInfo.getSocketParams().getUpiPushDisabled() != null && paymentInfo.getSocketParams().getUpiPushDisabled().equals("0")) {
            analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "upi_socket", "push_enabled", merchantKey, txnId));
            startSocketVerification();
        } else {
            analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "long_polling_from", "verify_using_http", merchantKey, txnId));
            if (!GPayResponseActivity.this.isFinishing() && !GPayResponseActivity.this.isDestroyed())
                resultHandler.verifyTransaction(status, null, this, paymentInfo, paymentMethod);
        }
    }

    /**
     * Merges identifiers with the socket settings. The reference id comes from paymentInfo, the
     * txnId from postData, and the timing and URL values from the nested socket params built in
     * buildPaymentInfo.
     */
    private void fillSocketResponse() {
        socketResponse.setReferenceId(paymentInfo.getReferenceId());
        socketResponse.setTxnId(txnId);
        socketResponse.setUpiPushDisabled(paymentInfo.getSocketParams().getUpiPushDisabled());
        socketResponse.setUpiServicePollInterval(paymentInfo.getSocketParams().getUpiServicePollInterval());
        socketResponse.setSdkUpiPushExpiry(paymentInfo.getSocketParams().getSdkUpiPushExpiry());
        socketResponse.setSdkUpiVerificationInterval(paymentInfo.getSocketParams().getSdkUpiVerificationInterval());
        socketResponse.setPushServiceUrl(paymentInfo.getSocketParams().getPushServiceUrl());
    }

    private void setupWebView() {
        if (webView != null) {
            // JavaScript is enabled and GpayWebBridge is exposed under the name "PayU", so scripts
            // in the posted page can call it. The view stays hidden until postToWebView.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new GpayWebBridge(this, analytics), "PayU");
            webView.setVisibility(View.GONE);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs on each finished page load and dismisses the progress dialog shown by
                    // startCollectPayment, unless the activity is going away.
                    super.onPageFinished(view, url);
                    if (!GPayResponseActivity.this.isFinishing() && !GPayResponseActivity.this.isDestroyed())
                        PayUUtils.dismissProgressDialog(GPayResponseActivity.this);
                }
            });
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 103 carries the intent result. Any Status other than "success" (ignoring
        // case) counts as failure, and both cases go through verifyTransaction with the method
        // "INTENT".
        if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                if ("success".equalsIgnoreCase(data.getStringExtra("Status"))) {
                    analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response", "success", merchantKey, txnId));
                    verifyTransaction("success", "INTENT");

                    PayULogger.logDebug("Is UpiDisabled ... " + paymentInfo.getSocketParams().getUpiPushDisabled());
                    PayULogger.logDebug("Success return");

                } else {
                    PayULogger.logDebug("Failure return");
                    analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response", "failure", merchantKey, txnId));

                    verifyTransaction("failure", "INTENT");
                }
            } else {
                // Reached when the result is not OK or has no data. A cancel is sent straight to
                // resultHandler, skipping the socket check in verifyTransaction.
                PayULogger.logDebug("Cancel return");
                analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response", "cancel", merchantKey, txnId));
                if (!GPayResponseActivity.this.isFinishing() && !GPayResponseActivity.this.isDestroyed())
                    resultHandler.verifyTransaction("cancel", "cancelled", this, paymentInfo, null);
            }
        } else if (requestCode == 101) {
            // Results with code 101 are ignored unless the current flow type is IN_APP.
            if (GPayConfig.SINGLETON.getCurrentPaymentType() == FlowType.IN_APP) {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        // The status is nested three levels deep. The token is itself a JSON
                        // string, its "signedMessage" is another JSON string, and the status sits
                        // under paymentMethodDetails. Any parse failure reports error code 3.
                        String paymentData = WalletUtils.getPaymentDataFromIntent(data);
                        PayULogger.logDebug("Payment Data " + paymentData);

                        try {
                            JSONObject object = new JSONObject(paymentData);
                            String type = object.optJSONObject("paymentMethodData").getString("type");
                            String tokenString = object.optJSONObject("paymentMethodData").optJSONObject("tokenizationData").optString("token");
                            JSONObject tokenObj = new JSONObject(tokenString);

                            JSONObject signedMsg = new JSONObject(tokenObj.optString("signedMessage"));
                            PayULogger.logDebug("Status>>>>> " + signedMsg.optJSONObject("paymentMethodDetails").optString("status"));
                            // Only UPI results go through verifyTransaction and may use the
                            // socket. Other types, such as CARD, go straight to HTTP verification
                            // with their type as the method.
                            if (type.equalsIgnoreCase("UPI")) {
                                analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response", paymentData, merchantKey, txnId));
                                verifyTransaction(signedMsg.optJSONObject("paymentMethodDetails").optString("status"), type);
                            } else {
                                if (!GPayResponseActivity.this.isFinishing() && !GPayResponseActivity.this.isDestroyed())
                                    resultHandler.verifyTransaction(signedMsg.optJSONObject("paymentMethodDetails").optString("status"), null, this, paymentInfo, type);
                            }
                        } catch (JSONException e) {
                            if (GPayConfig.SINGLETON.getPayUGPayCallback() != null)
                                GPayConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(3, "Getting incorrect response from Google.");
                            e.printStackTrace();
                        }
                        // Returns so that the OK result does not reach the later cases.
                        return;
                    }
                    case Activity.RESULT_CANCELED: {
                        PayULogger.logDebug("Payment Data Cancelled <> ");
                        analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response", "cancel", merchantKey, txnId));
                        if (!GPayResponseActivity.this.isFinishing() && !GPayResponseActivity.this.isDestroyed())
                            resultHandler.verifyTransaction("cancel", "cancelled", this, paymentInfo, null);
                        return;
                    }
                    // error result from the payment sheet
                    case 1: {
                        // Every extra of the error intent is logged. A missing "errorCode"
                        // defaults to 8, which mapErrorToStatus turns into "internal_error".
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            for (String key : bundle.keySet()) {
                                Log.v("PAYU", key + " : " + (bundle.get(key) != null ? bundle.get(key) : "NULL"));
                            }
                        }
                        int errorStatusCode = data.getIntExtra("errorCode", 8);
                        analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response", "failure", merchantKey, txnId));
                        if (!GPayResponseActivity.this.isFinishing() && !GPayResponseActivity.this.isDestroyed())
                            resultHandler.verifyTransaction("fail", mapErrorToStatus(errorStatusCode), this, paymentInfo, null);
                    }
                }
            }
        }
    }

    @Override
    public void getSocketResult(String referenceId, String merchantTxnId, String status, boolean txnRefunded) {
        // Only a status equal to "success" counts as success; every other value is reported as
        // failure. The activity finishes in both cases.
        if (status.equals("success")) {
            analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "trxn_status_gpay_sdk", "success_transaction", merchantKey, txnId));
            if (GPayConfig.SINGLETON.getPayUGPayCallback() != null)
                GPayConfig.SINGLETON.getPayUGPayCallback().onPaymentSuccess(merchantTxnId, null);
        } else {
            analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "trxn_status_gpay_sdk", "failure_transaction", merchantKey, txnId));
            if (GPayConfig.SINGLETON.getPayUGPayCallback() != null)
                GPayConfig.SINGLETON.getPayUGPayCallback().onPaymentFailure(merchantTxnId, null);
        }
        if (!GPayResponseActivity.this.isFinishing() && !GPayResponseActivity.this.isDestroyed())
            finish();
    }

    @Override
    public void errorReceived(int errorCode, String errorMsg) {
        PayULogger.logDebug("Error Received " + errorMsg);

        // For code 1003, HTTP verification runs with a success status. Any other code reports
        // failure, passing the error message as the first callback argument.
        if (errorCode == 1003) {
            //HTTP Verification
            if (!GPayResponseActivity.this.isFinishing() && !GPayResponseActivity.this.isDestroyed())
                resultHandler.verifyTransaction("success", "success", this, paymentInfo, null);
        } else {
            if (GPayConfig.SINGLETON.getPayUGPayCallback() != null)
                GPayConfig.SINGLETON.getPayUGPayCallback().onPaymentFailure(errorMsg, null);
        }
    }

    @Override
    public void transactionCancelled() {
        // A cancel seen by the socket layer is handed to HTTP verification with no message and no
        // method.
        if (!GPayResponseActivity.this.isFinishing() && !GPayResponseActivity.this.isDestroyed())
            resultHandler.verifyTransaction("cancel", null, this, paymentInfo, null);
    }

    @Override
    public void onSocketCreated() {
        // Starts socket events only after creation completes, identifying the transaction by
        // merchantKey and txnId.
        SocketHandler.getInstance().startSocketEvents(merchantKey, txnId, this, GPayConfig.SINGLETON.getPayUCustomDialogView());
    }

    // For in-app
    String mapErrorToStatus(int errorStatusCode) {
        String status;
        switch (errorStatusCode) {
            case 409:
                status = "buyer_account_error";
                break;
            case 10:
                status = "developer_error";
                break;
            case 8:
                status = "internal_error";
                break;
            case 405:
            case 412:
                status = "unsupported_api_version";
                break;
            default:
                status = "internal_error";
                break;
        }
        analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response", status, merchantKey, txnId));
        return status;
    }

    private void showBackConfirmDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button notifies onBackApprove, logs a back-button cancel and
                // finishes. The negative button only dismisses the dialog and notifies
                // onBackDismiss.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (GPayConfig.SINGLETON.getPayUGPayCallback() != null)
                        GPayConfig.SINGLETON.getPayUGPayCallback().onBackApprove();

                    analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response", "cancel_back_button", merchantKey, txnId));
                    if (!GPayResponseActivity.this.isFinishing() && !GPayResponseActivity.this.isDestroyed())
                        GPayResponseActivity.this.finish();

                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.dismiss();
                    if (GPayConfig.SINGLETON.getPayUGPayCallback() != null)
                        GPayConfig.SINGLETON.getPayUGPayCallback().onBackDismiss();
                }
            }
        };
        if (!GPayResponseActivity.this.isFinishing() && !GPayResponseActivity.this.isDestroyed()) {
            AlertDialog.Builder alertDialog = PayUUtils.buildAlertDialog(this, listener, getString(R.string.payu_gpay_ok), getString(R.string.payu_gpay_cancel), null, getString(R.string.payu_gpay_do_you_really_want_to_cancel_the_transaction));
            // The dialog is created and shown only when a callback is registered. onBackButton
            // receives the builder first, so it can change the dialog before create is called.
            if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
                GPayConfig.SINGLETON.getPayUGPayCallback().onBackButton(alertDialog);
                backDialog = alertDialog.create();
                backDialog.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // During a web payment a back press asks for confirmation. Otherwise failure is reported
        // and the activity finishes, but only when a callback is registered.
        if (webPaymentActive) {
            showBackConfirmDialog();
        } else {
            if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
                GPayConfig.SINGLETON.getPayUGPayCallback().onPaymentFailure(null, null);
                if (!GPayResponseActivity.this.isFinishing() && !GPayResponseActivity.this.isDestroyed())
                    finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PayULogger.logDebug("Gpay Activity Destroy");
        // Unregisters from SocketHandler so that socket events no longer target this destroyed
        // activity.
        SocketHandler.getInstance().onActivityDestroyed(this);
        // Dismissing here keeps a showing confirm dialog from outliving its window.
        if (backDialog != null)
            backDialog.dismiss();

        if (GPayConfig.SINGLETON.getPayUGPayCallback() != null)
            GPayConfig.SINGLETON.getPayUGPayCallback().onPaymentTerminate();

        // The progress dialog is a static field shared through PayUUtils. Clearing it to null
        // drops the reference to this activity's dialog once it is dismissed.
        if (PayUUtils.progressDialog != null && PayUUtils.progressDialog.isShowing()) {
            PayUUtils.progressDialog.dismiss();
        }
        PayUUtils.progressDialog = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells SocketHandler the activity is paused.
        SocketHandler.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
