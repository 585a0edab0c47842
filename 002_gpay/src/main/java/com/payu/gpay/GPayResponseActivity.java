/*
 * Runs one payment, chosen by the "paymentway" extra, and reports the outcome through the callback
 * held in GPaySession. onCreate reads the post data and turns the JSON payment response into
 * PaymentParams. It then starts one of three flows: a JSON request to the in-app payments client,
 * an app launch through PaymentHandler, or a form post into a WebView. Results return in
 * onActivityResult, where a UPI result either opens a socket through SocketHandler or goes to
 * PaymentHandler.verifyTransaction. Fields set in onCreate, such as paymentDetails, txnId,
 * merchantKey and the in-app flags, are read by every later step.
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
import com.payu.gpay.handler.PaymentHandler;
import com.payu.gpay.handler.PaymentWebInterface;
import com.payu.gpay.util.GPaySession;
import com.payu.gpay.util.GPayUtils;
import com.payu.gpay.util.Logger;
import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.socket.SocketHandler;
import com.payu.socketverification.socket.SocketPaymentResponse;

import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the socket listener: SocketHandler calls back into onSocketCreated,
 * getSocketResult, errorReceived and transactionCancelled.
 */
public class GPayResponseActivity extends Activity implements PayUSocketEventListener {
    /**
     * Passed to loadPaymentData. onActivityResult treats a result as an in-app result only when it
     * carries this code.
     */
    private final int paymentRequestCode = 101;
    private String postData;
    /**
     * Read from the extras only in the embedded flow. Only the value 1 adds UPI or CARD to the
     * request; in the other flows both stay 0.
     */
    private int cardInAppFlow, upiInAppFlow;
    private PaymentParams paymentDetails;
    private String txnId;
    private PaymentsClient paymentsClient;
    private PaymentHandler responseHandler;
    private WebView webView;
    /**
     * Set to true only once the collect page is posted. onBackPressed uses it to choose between a
     * cancel dialog and an immediate failure.
     */
    private boolean webViewShown;
    /**
     * Static weak reference set by the collect flow. It lets the page-finished hook and the cancel
     * dialog reach this activity without holding it in memory, and it stays null until
     * startCollectFlow runs.
     */
    private static WeakReference<GPayResponseActivity> activityRef;
    private SocketPaymentResponse socketResponse;
    private PayUAnalytics analytics;
    private String paymentWay;
    private String merchantKey;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, because a theme applied afterwards would not affect the
        // inflated layout.
        applyCollectTheme();
        setContentView(R.layout.activity_tez_response);
        webView = findViewById(R.id.wvCollect);
        analytics = PayUAnalytics.getInstance(getApplicationContext(), "local_cache_analytics");

        if (null != getIntent() && null != getIntent() && null != getIntent().getExtras()) {
            Bundle extras = getIntent().getExtras();

            postData = extras.getString("postdata");
            // The txnid value from the post data. It is reused in analytics events, the UPI
            // request parameters and socket verification.
            txnId = GPayUtils.parseQuery(postData).get("txnid");
            // Created before the flow is chosen, so the cancel, failure and verification paths of
            // every flow can use it.
            initResponseHandler(postData);
            merchantKey = extras.getString("merchantKey");
            // If the response lacks any of merchantName, returnUrl, merchantVpa or referenceId,
            // paymentDetails stays null, which blocks the embedded and intent flows at the next
            // check.
            if (null != extras.get("_payment_response")) {
                try {
                    paymentDetails = parsePaymentResponse(new JSONObject((extras.getString("_payment_response"))));
                } catch (JSONException e) {
                    if (null != GPaySession.SINGLETON.getPayUGPayCallback()) {
                        GPaySession.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(2, "Please check input data.");
                    }
                    e.printStackTrace();
                }
            }

            // The embedded and intent flows need parsed payment details, while collect needs only
            // the post data. With no paymentway, or a value no case matches, no flow starts and
            // the activity stays open.
            if ((null != extras.get("paymentway") && null != paymentDetails) || (null != extras.getString("paymentway") && "collect".equalsIgnoreCase(extras.getString("paymentway")))) {
                paymentWay = extras.getString("paymentway");
                Logger.logVerbose("Payment Way final " + paymentWay);
                switch (paymentWay) {

                    case "embedded":
                        cardInAppFlow = extras.getInt("isCardInAppFlow");
                        upiInAppFlow = extras.getInt("isUpiInAppFlow");
                        GPaySession.SINGLETON.setCurrentPaymentType(FlowType.IN_APP);
                        startInAppFlow(extras);
                        break;
                    case "intent": {
                        GPaySession.SINGLETON.setCurrentPaymentType(FlowType.INTENT);
                        startIntentFlow(extras);
                        break;
                    }
                    case "collect": {
                        // On API 19 and lower only a warning is logged; the collect flow still
                        // starts.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            Logger.logWarning(getString(R.string.payu_gpay_please_enable_gms_provider));
                        }
                        startCollectFlow();
                        break;
                    }
                    default: {
                        break;

                    }
                }
            }

        }
    }

    private void startCollectFlow() {
        activityRef = new WeakReference<GPayResponseActivity>(GPayResponseActivity.this);
        Logger.logVerbose("oncreate class name:" + GPayResponseActivity.this.getClass().getCanonicalName());
        setupWebView();
        // The progress view stays up until the WebViewClient's onPageFinished hides it.
        GPayUtils.showProgress(activityRef.get(), GPaySession.SINGLETON.getPayUCustomDialogView());
        Logger.logVerbose("Postdata:-------------> " + postData);
        analytics.log(GPayUtils.buildEventJson(getApplicationContext(), "gpay_payment_option", "gpay_collect", merchantKey, txnId));
        // The target URL comes from the session, and the URL-encoded post data is sent as the
        // request body.
        postToWebView(GPaySession.SINGLETON.getPostUrl(), postData);
    }

    private void startIntentFlow(Bundle extras) {
        webViewShown = false;
        // Both the raw payment response extra and the post data must be present; otherwise no app
        // is launched and nothing further happens.
        if (extras.get("_payment_response") != null && postData != null) {

            analytics.log(GPayUtils.buildEventJson(getApplicationContext(), "gpay_payment_option", "gpay_intent", merchantKey, txnId));
            responseHandler.launchPaisaApp(getIntent().getExtras().getString("_payment_response"), postData, this);
        }
    }

    private void startInAppFlow(Bundle extras) {
        webViewShown = false;

        analytics.log(GPayUtils.buildEventJson(getApplicationContext(), "gpay_payment_option", "gpay_inapp", merchantKey, txnId));
        String paymentData = getPaymentDataString();
        Logger.logVerbose("Response GPay Embedded flow" + paymentData);
        try {
            // getPaymentsClient and loadPaymentData share one try block. A normal result comes
            // back through onActivityResult under paymentRequestCode.
            paymentsClient = Wallet.getPaymentsClient();
            paymentsClient.loadPaymentData(this, paymentData,
                    paymentRequestCode);
        } catch (NoSuchAlgorithmException e) {
            // In-app client unavailable, fall back to the intent flow
            analytics.log(GPayUtils.buildEventJson(getApplicationContext(), "gpay_payment_option", "embed_fail_intent_fallback", merchantKey, GPayUtils.parseQuery(postData).get("txnid")));
            // startIntentFlow clears webViewShown again and checks the same extras, just as a
            // direct intent launch does.
            startIntentFlow(extras);
        }

    }

    private String getPaymentDataString() {
        // String.valueOf gives the JSON text of the request. When paymentDetails is null, this is
        // an empty object, produced after the error callback and finish().
        return String.valueOf(buildGpayRequest(paymentDetails));
    }

    /**
     * Builds PaymentParams only when merchantName, returnUrl, merchantVpa and referenceId are all
     * non-empty. Other fields use the optString and optBoolean defaults, so a missing amount or
     * mcc becomes an empty string and a missing cardSupported becomes false.
     */
    private PaymentParams parsePaymentResponse(JSONObject response) {
        Logger.logVerbose("Json  " + response);

        if (!TextUtils.isEmpty(response.optString("merchantName")) &&
                !TextUtils.isEmpty(response.optString("returnUrl")) &&
                !TextUtils.isEmpty(response.optString("merchantVpa")) &&
                !TextUtils.isEmpty(response.optString("referenceId"))) {
            PaymentParams paymentDetails = new PaymentParams();
            paymentDetails.setMerchantName(response.optString("merchantName"));
            paymentDetails.setMerchantVpa(response.optString("merchantVpa"));
            paymentDetails.setReferenceId(response.optString("referenceId"));
            paymentDetails.setReturnUrl(response.optString("returnUrl"));
            paymentDetails.setAmount(response.optString("amount"));
            // The transaction id is taken from the post data, not from the JSON response.
            paymentDetails.setTxnId(GPayUtils.parseQuery(postData).get("txnid"));
            paymentDetails.setVpaRegex(response.optString("vpaRegex"));
            paymentDetails.setMcc(response.optString("mcc"));
            paymentDetails.setCardSupported(response.optBoolean("cardSupported"));
            paymentDetails.setAllowedCardNetworks(response.optString("allowedCardNetworks"));


            // The socket settings are kept inside PaymentParams until populateSocketResponse
            // copies them into the object handed to SocketHandler.
            SocketPaymentResponse socket = new SocketPaymentResponse();
            socket.setUpiPushDisabled(response.optString("upiPushDisabled"));
            socket.setPushServiceUrl(response.optString("pushServiceUrl"));
            socket.setUpiServicePollInterval(response.optString("upiServicePollInterval"));
            socket.setSdkUpiPushExpiry(response.optString("sdkUpiPushExpiry"));
            socket.setSdkUpiVerificationInterval(response.optString("sdkUpiVerificationInterval"));
            paymentDetails.setSocketParams(socket);
            return paymentDetails;

        }

        return null;
    }

    /**
     * Builds a version 2.0 request with one entry per enabled method, the amount as the response
     * gave it, and currency INR. Example: upiInAppFlow 1 and cardInAppFlow 0 give an
     * allowedPaymentMethods array holding only the UPI entry; with both flags 0 the array is
     * empty.
     */
    private JSONObject buildGpayRequest(PaymentParams paymentParams) {
        JSONObject request = new JSONObject();
        if (paymentParams != null) {
            try {
                JSONArray allowedPaymentMethods = new JSONArray();
                JSONObject transactionInfo;
                Logger.logVerbose("Current FLow " + GPaySession.SINGLETON.getCurrentPaymentType());

                if (upiInAppFlow == 1) {
                    allowedPaymentMethods.put(buildPaymentMethod("UPI"));
                }
                // CARD is offered only when the card flag is 1 and the request passes
                // GPayUtils.isCardSupported.
                if (cardInAppFlow == 1 && GPayUtils.isCardSupported(paymentParams)) {
                    allowedPaymentMethods.put(buildPaymentMethod("CARD"));
                }

                transactionInfo = new JSONObject();
                transactionInfo.put("totalPriceStatus", "FINAL");
                transactionInfo.put("totalPrice", paymentParams.getAmount());
                transactionInfo.put("currencyCode", "INR");
                transactionInfo.put("transactionNote", "Note");
                request.put("apiVersion", 2);
                request.put("apiVersionMinor", 0);
                request.put("allowedPaymentMethods", allowedPaymentMethods);
                request.put("transactionInfo", transactionInfo);

            } catch (JSONException e) {
                if (null != GPaySession.SINGLETON.getPayUGPayCallback()) {
                    GPaySession.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(2, "Please check input data.");
                }
                e.printStackTrace();
            }


        } else {
            // Reports code 2 and finishes. The empty request returned here is still passed to
            // loadPaymentData by startInAppFlow.
            GPaySession.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(2, "Payment Response Getting Null...");
            finish();
        }
        return request;
    }


    /**
     * Returns null if any put fails.
     */
    private JSONObject buildPaymentMethod(String method) {
        JSONObject paymentMethod = new JSONObject();
        try {
            paymentMethod.put("type", method);
            JSONObject parameters = new JSONObject();
            JSONObject tokenizationSpecification = new JSONObject();
            // UPI uses DIRECT tokenization, carrying the merchant VPA, name, return URL, mcc,
            // reference id and txnId. CARD uses gateway tokenization, with the merchant key as
            // gateway merchant id and the reference id as gateway transaction id.
            if (method.equals("UPI")) {
                tokenizationSpecification.put("type", "DIRECT");
                parameters.put("payeeVpa", paymentDetails.getMerchantVpa());
                parameters.put("payeeName", paymentDetails.getMerchantName());
                parameters.put("referenceUrl", paymentDetails.getReturnUrl());
                parameters.put("mcc", paymentDetails.getMcc());
                parameters.put("transactionReferenceId", paymentDetails.getReferenceId());
                parameters.put("transactionId", txnId);
            } else if (method.equals("CARD")) {
                tokenizationSpecification.put("type", "PAYMENT_GATEWAY");
                JSONObject config = new JSONObject();
                config.put("gateway", "payuindia");
                config.put("gatewayMerchantId", merchantKey);
                config.put("gatewayTransactionId", paymentDetails.getReferenceId());
                tokenizationSpecification.put("parameters", config);

                JSONArray allowedCardNetworks = new JSONArray();

                // If the list contains CC, the result is exactly [VISA, MASTERCARD], whatever else
                // is listed. Otherwise each code passes through in order, with MAST renamed.
                // Example: [MAST, VISA] gives [MASTERCARD, VISA].
                ArrayList<String> networks = GPayUtils.splitCsv(paymentDetails.getAllowedCardNetworks());
                if (networks.contains("CC")) {

                    allowedCardNetworks.put("VISA");
                    allowedCardNetworks.put("MASTERCARD");
                } else {
                    for (int i = 0; i < networks.size(); i++) {
                        if (networks.get(i).equals("MAST")) {
                            allowedCardNetworks.put("MASTERCARD");
                        } else {
                            allowedCardNetworks.put(networks.get(i));
                        }
                    }
                }

                parameters.put("allowedCardNetworks", allowedCardNetworks);


            }
            paymentMethod.put("parameters", parameters);
            paymentMethod.put("tokenizationSpecification", tokenizationSpecification);

            return paymentMethod;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    private void initResponseHandler(String postData) {
        responseHandler = new PaymentHandler(this, postData);

    }

    /**
     * Only the collect flow gets the opaque theme. The key is checked for null before getString is
     * compared.
     */
    private void applyCollectTheme() {
        if (getIntent() != null && getIntent().getExtras() != null &&
                getIntent().getExtras().get("paymentway") != null && getIntent().getExtras().getString("paymentway").equals("collect")) {
            setTheme(R.style.gpay_opaque_screen);
        }
    }

    /**
     * Marks the WebView as shown before posting, so later back presses open the cancel dialog. If
     * the layout has no wvCollect view, nothing is posted.
     */
    private void postToWebView(String postUrl, String data) {
        if (webView != null) {
            webViewShown = true;
            webView.setVisibility(View.VISIBLE);
            // getBytes encodes the body with the platform default charset.
            webView.postUrl(postUrl, data.getBytes());
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results under paymentRequestCode are handled only while the session flow type is IN_APP;
        // otherwise they are ignored.
        if (requestCode == paymentRequestCode) {
            if (GPaySession.SINGLETON.getCurrentPaymentType() == FlowType.IN_APP) {


                switch (resultCode) {
                    case RESULT_OK:
                        String paymentData = WalletUtils.getPaymentDataFromIntent(data);
                        Logger.logVerbose("Payment Data " + paymentData);
                        try {
                            JSONObject jsonResponse = new JSONObject(paymentData);
                            // The token is a JSON string, and its signedMessage is another JSON
                            // string. Each is parsed in turn to reach paymentMethodDetails.status.
                            String type = jsonResponse.optJSONObject("paymentMethodData").getString("type");
                            String token = jsonResponse.
                                    optJSONObject("paymentMethodData").
                                    optJSONObject("tokenizationData").optString("token");

                            JSONObject tokenJson = new JSONObject(token);
                            JSONObject signedMessage = new JSONObject(tokenJson.optString("signedMessage"));
                            Logger.logVerbose("Status>>>>> " + signedMessage.optJSONObject("paymentMethodDetails").optString("status"));


                            String status = "";
                            // UPI results go through handleUpiResponse, which may choose socket
                            // verification. Any other type is verified directly through
                            // PaymentHandler with its status.
                            if (type.equalsIgnoreCase("UPI")) {
                                analytics.log(GPayUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response", paymentData, merchantKey, txnId));
                                status = signedMessage.optJSONObject("paymentMethodDetails").optString("status");
                                handleUpiResponse(status, type);
                            } else {
                                responseHandler.verifyTransaction(signedMessage.optJSONObject("paymentMethodDetails").optString("status"), null, this, paymentDetails, type);
                            }

                        } catch (JSONException e) {
                            if (GPaySession.SINGLETON.getPayUGPayCallback() != null) {
                                GPaySession.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(3, "Getting incorrect response from Google.");
                            }
                            e.printStackTrace();
                        }
                        break;

                    case RESULT_CANCELED:
                        Logger.logVerbose("Payment Data Cancelled <> ");
                        analytics.log(GPayUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response", "cancel", merchantKey, txnId));
                        responseHandler.verifyTransaction("cancel", "cancelled", this, paymentDetails, null);
                        break;
                    // Result code 1 is the failure path. All extras are logged, and errorCode (8
                    // when the extra is absent) is turned into a message by mapErrorCode before
                    // verification.
                    case 1:
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            for (String key : extras.keySet()) {
                                Log.v("PAYU", key + " : " + (extras.get(key) != null ? extras.get(key) : "NULL"));
                            }
                        }
                        int errorCode = data.getIntExtra("errorCode", 8);
                        analytics.log(GPayUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response", "failure", merchantKey, txnId));
                        responseHandler.verifyTransaction("fail", mapErrorCode(errorCode), this, paymentDetails, null);
                        break;
                    default:
                        break;
                }
            }
        } else if (requestCode == 103) {
            if (resultCode == RESULT_OK && data != null) {
                if ("success".equalsIgnoreCase(data.getStringExtra("Status"))) {
                    analytics.log(GPayUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response", "success", merchantKey, txnId));
                    handleUpiResponse("success", "INTENT");
                    Logger.logVerbose("Is UpiDisabled ... " + paymentDetails.getSocketParams().getUpiPushDisabled());
                    Logger.logVerbose("Success return");
                } else {
                    Logger.logVerbose("Failure return");
                    analytics.log(GPayUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response", "failure", merchantKey, txnId));
                    handleUpiResponse("failure", "INTENT");
                }
            } else {
                Logger.logVerbose("Cancel return");
                analytics.log(GPayUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response", "cancel", merchantKey, txnId));
                responseHandler.verifyTransaction("cancel", "cancelled", this, paymentDetails, null);

            }
        }

    }

    /**
     * populateSocketResponse runs before createSocket so the socket gets the reference id, txn id
     * and timing settings. SocketHandler then calls onSocketCreated, which starts the events.
     */
    private void startSocketVerification() {
        analytics.log(GPayUtils.buildEventJson(getApplicationContext(), "verify_type", "socket", merchantKey, txnId));
        socketResponse = new SocketPaymentResponse();
        populateSocketResponse();
        SocketHandler.getInstance().createSocket(socketResponse, GPayResponseActivity.this, this);
    }

    private void handleUpiResponse(String status, String type) {
        // Socket verification runs only when upiPushDisabled is exactly "0". Null, empty or any
        // other value falls back to HTTP verification with the given status and type.
        if (paymentDetails.getSocketParams().getUpiPushDisabled() != null && paymentDetails.getSocketParams().getUpiPushDisabled().equals("0")) {
            analytics.log(GPayUtils.buildEventJson(getApplicationContext(), "upi_socket", "push_enabled", merchantKey, txnId));
            startSocketVerification();
        } else {
            analytics.log(GPayUtils.buildEventJson(getApplicationContext(), "long_polling_from", "verify_using_http", merchantKey, txnId));
            responseHandler.verifyTransaction(status, null, this, paymentDetails, type);
        }
    }

    private void populateSocketResponse() {
        socketResponse.setReferenceId(paymentDetails.getReferenceId());
        socketResponse.setTxnId(txnId);
        socketResponse.setUpiPushDisabled(paymentDetails.getSocketParams().getUpiPushDisabled());
        socketResponse.setUpiServicePollInterval(paymentDetails.getSocketParams().getUpiServicePollInterval());
        socketResponse.setSdkUpiPushExpiry(paymentDetails.getSocketParams().getSdkUpiPushExpiry());
        socketResponse.setSdkUpiVerificationInterval(paymentDetails.getSocketParams().getSdkUpiVerificationInterval());
        socketResponse.setPushServiceUrl(paymentDetails.getSocketParams().getPushServiceUrl());

    }


    @Override
    public void getSocketResult(String merchantResponse, String payuResponse, String resultType, boolean isLongPooling) {
        if (resultType.equals("success")) {
            analytics.log(GPayUtils.buildEventJson(getApplicationContext(), "trxn_status_gpay_sdk", "success_transaction", merchantKey, txnId));
            if (null != GPaySession.SINGLETON.getPayUGPayCallback())
                GPaySession.SINGLETON.getPayUGPayCallback().onPaymentSuccess(payuResponse, null);

        } else {
            analytics.log(GPayUtils.buildEventJson(getApplicationContext(), "trxn_status_gpay_sdk", "failure_transaction", merchantKey, txnId));
            if (null != GPaySession.SINGLETON.getPayUGPayCallback())
                GPaySession.SINGLETON.getPayUGPayCallback().onPaymentFailure(payuResponse, null);
        }
        if (null != GPayResponseActivity.this && !isFinishing() && !isDestroyed())
            GPayResponseActivity.this.finish();
    }


    @Override
    public void errorReceived(int issueCode, String errorMessage) {
        Logger.logVerbose("Error Received " + errorMessage);
        // Issue code 1003 is verified as a cancel. Every other code is passed to the host as a
        // failure, and the activity is not finished here.
        if (issueCode == 1003) {
            responseHandler.verifyTransaction("cancel", "cancelled", this, paymentDetails, null);
        } else {
            if (null != GPaySession.SINGLETON.getPayUGPayCallback())
                GPaySession.SINGLETON.getPayUGPayCallback().onPaymentFailure(errorMessage, null);
        }


    }

    @Override
    public void transactionCancelled() {
        responseHandler.verifyTransaction("cancel", null, this, paymentDetails, null);
    }

    @Override
    public void onSocketCreated() {
        // Events start only once the socket exists, and they use the same merchant key and txn id
        // as the analytics events.
        SocketHandler.getInstance().startSocketEvents(merchantKey, txnId, this, GPaySession.SINGLETON.getPayUCustomDialogView());
    }


    /**
     * Example: 412 gives unsupported_api_version, the same as 405. 8, the default when no
     * errorCode extra is present, falls to internal_error. Every mapping is also logged as an
     * analytics event.
     */
    String mapErrorCode(int errorCode) {
        String msg;

        switch (errorCode) {

            case 10:
                msg = "developer_error";
                break;
            case 405:
                msg = "unsupported_api_version";
                break;
            case 409:
                msg = "buyer_account_error";
                break;
            case 412:
                msg = "unsupported_api_version";
                break;
            default:
                msg = "internal_error";
                break;
        }
        analytics.log(GPayUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response", msg, merchantKey, txnId));
        return msg;
    }

    /**
     * JavaScript and the JavaScript interface are set before any page loads, so the posted page
     * can call PaymentWebInterface. The view stays hidden until postToWebView shows it.
     */
    private void setupWebView() {
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new PaymentWebInterface(this, analytics), "PayU");
            webView.setVisibility(View.GONE);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // activityRef is null unless the collect flow set it.
                    if (null != activityRef)
                        GPayUtils.hideProgress(activityRef.get());
                }
            });
        }

    }

    /**
     * The positive button reports onBackApprove, logs the event and finishes through activityRef.
     * The negative button only dismisses the dialog and reports onBackDismiss.
     */
    private void showCancelDialog() {

        AlertDialog.Builder alertDialog = GPayUtils.showDialog(GPayResponseActivity.this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {

                    if (null != GPaySession.SINGLETON.getPayUGPayCallback())
                        GPaySession.SINGLETON.getPayUGPayCallback().onBackApprove();

                    analytics.log(GPayUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response", "cancel_back_button", merchantKey, txnId));

                    if (null != GPayResponseActivity.activityRef && null != GPayResponseActivity.activityRef.get() && !GPayResponseActivity.activityRef.get().isFinishing() && !GPayResponseActivity.activityRef.get().isDestroyed())
                        GPayResponseActivity.activityRef.get().finish();

                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.dismiss();
                    if (null != GPaySession.SINGLETON.getPayUGPayCallback())
                        GPaySession.SINGLETON.getPayUGPayCallback().onBackDismiss();
                }
            }
        }, getString(R.string.payu_gpay_ok), getString(R.string.payu_gpay_cancel), null, getString(R.string.payu_gpay_do_you_really_want_to_cancel_the_transaction));
        // The dialog is shown only when a callback is registered, after the host has had
        // onBackButton to adjust the builder.
        if (null != GPaySession.SINGLETON.getPayUGPayCallback()) {
            GPaySession.SINGLETON.getPayUGPayCallback().onBackButton(alertDialog);
            alertDialog.create().show();
        }

    }

    @Override
    public void onBackPressed() {
        // Before the collect page is posted, back reports a failure with null data and finishes.
        // With no callback registered, back does nothing and the activity stays.
        if (webViewShown)
            showCancelDialog();
        else {
            if (null != GPaySession.SINGLETON.getPayUGPayCallback()) {
                GPaySession.SINGLETON.getPayUGPayCallback().onPaymentFailure(null, null);
                if (null != GPayResponseActivity.this && !isFinishing() && !isDestroyed())
                    GPayResponseActivity.this.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the shared progress dialog and, when a callback exists, reports
        // onPaymentTerminate, whatever result was reported earlier.
        super.onDestroy();
        Logger.logVerbose("Gpay Activity Destroy");
        if (null != GPayUtils.progressDialog)
            GPayUtils.progressDialog.dismiss();
        GPayUtils.progressDialog = null;
        if (null != GPaySession.SINGLETON.getPayUGPayCallback())
            GPaySession.SINGLETON.getPayUGPayCallback().onPaymentTerminate();

        if (null != GPayUtils.progressDialog && GPayUtils.progressDialog.isShowing())
            GPayUtils.progressDialog.dismiss();
        GPayUtils.progressDialog = null;

    }
}
