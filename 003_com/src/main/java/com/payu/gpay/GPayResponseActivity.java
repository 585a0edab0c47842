/*
 * Runs one checkout screen in one of three payment flows, chosen by the "paymentway" extra: an
 * embedded payment sheet through the Wallet payments client, an intent flow handed to
 * GpayIntentHandler, or a collect flow that posts form data into a WebView. onCreate first reads
 * txnid from the post data, builds the intent handler and turns the JSON "_payment_response" extra
 * into PaymentParams, and every flow then reads these shared fields. Results come back through
 * onActivityResult and are verified either over a socket, when upiPushDisabled is "0", or through
 * the handler's verifyTransaction. Socket callbacks, the back button and onDestroy report outcomes
 * to the callback held in PaymentConfig.
 */
package com.payu.gpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;
import com.google.android.apps.nbu.paisa.inapp.client.api.Wallet;
import com.google.android.apps.nbu.paisa.inapp.client.api.WalletUtils;
import com.payu.gpay.intent.GpayIntentHandler;
import com.payu.gpay.intent.GpayResultBridge;
import com.payu.gpay.utils.GPayHelper;
import com.payu.gpay.utils.PaymentConfig;
import com.payu.gpay.utils.PayULogger;
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory;
import com.payu.payuanalytics.analytics.model.AnalyticsType;
import com.payu.payuanalytics.analytics.model.PayUAnalytics;
import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.socket.SocketHandler;
import com.payu.socketverification.socket.SocketPaymentResponse;

import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PayUSocketEventListener so that SocketHandler can deliver onSocketCreated,
 * getSocketResult, errorReceived and transactionCancelled to this activity after
 * startSocketVerification.
 */
public class GPayResponseActivity extends Activity implements PayUSocketEventListener {

    /**
     * Passed to loadPaymentData, so onActivityResult can tell the in-app sheet result apart from
     * the result that arrives with request code 103.
     */
    private final int loadPaymentRequestCode = 101;
    /**
     * Holds the "paymentway" extra; only "embedded", "intent" and "collect" start a flow, and any
     * other value does nothing.
     */
    private String paymentWay;
    /**
     * Raw form data string: parsed for txnid, handed to the intent handler, and posted as bytes in
     * the collect flow.
     */
    private String postData;
    private String merchantKey;
    private String txnId;
    /**
     * Set true only by postToWebView; onBackPressed uses it to pick between the confirmation
     * dialog and an immediate failure report.
     */
    private boolean webViewShown;
    private GpayIntentHandler intentHandler;
    /**
     * Stays null when the extra is absent, is not valid JSON, or lacks returnUrl, merchantVpa or
     * referenceId; the embedded and intent flows and every verification path read it.
     */
    private PaymentParams paymentResponse;
    /**
     * Rebuilt on each startSocketVerification by copying values out of paymentResponse.
     */
    private SocketPaymentResponse socketResponse;
    /**
     * Read from int extras in the embedded flow only; a value of exactly 1 adds the CARD method to
     * the request, and the default 0 leaves it out.
     */
    private int cardInAppFlow;
    /**
     * Same rule as cardInAppFlow, for the UPI method: only 1 adds it.
     */
    private int upiInAppFlow;
    /**
     * Kept in a field so onDestroy can dismiss the back-confirmation dialog if it is still open.
     */
    private AlertDialog dialog;
    private WebView webView;
    private PayUAnalytics analytics;
    private PaymentsClient paymentsClient;

    /*
     *  Collect flow: posts the payment data to the post URL in the WebView.
     */
    private void startCollectFlow() {
        PayULogger.logVerbose("oncreate class name:" + getClass().getCanonicalName());
        // The WebView must be set up before posting, so that the "PayU" JavaScript bridge and the
        // client hooks are in place when the page loads.
        setupWebView();
        // The progress dialog shown here is dismissed by onPageFinished in the WebViewClient set
        // up above.
        if (!isFinishing() && !isDestroyed())
            GPayHelper.showProgressDialog(GPayResponseActivity.this, PaymentConfig.SINGLETON.getPayUCustomDialogView());

        PayULogger.logVerbose("Postdata:-------------> " + postData);
        analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "gpay_payment_option", "gpay_collect", merchantKey, txnId, "info"));
        // postToWebView sets webViewShown, so from here on a back press asks for confirmation
        // instead of failing at once.
        postToWebView(PaymentConfig.SINGLETON.getPostUrl(), postData);

    }

    /*
     * Call Intent Flow SDK.
     */
    private void startIntentFlow(Bundle bundle) {
        // Kept false, so a back press in this flow reports failure and finishes instead of opening
        // the dialog.
        webViewShown = false;
        // Needs both the raw response extra and postData; if either is missing, nothing starts and
        // the activity stays open with no flow.
        if (bundle.get("_payment_response") != null && postData != null) {
            analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "gpay_payment_option", "gpay_intent", merchantKey, txnId, "info"));
            // The handler gets the raw JSON string read again from the extras, not the parsed
            // PaymentParams.
            if (!isFinishing() && !isDestroyed())
                intentHandler.startPayment(getIntent().getExtras().getString("_payment_response"), postData, this);
        }
    }

    /*
    * Google Tez SDK Initiation.
    * */
    private void startInAppFlow(Bundle bundle) {
        webViewShown = false;
        analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "gpay_payment_option", "gpay_inapp", merchantKey, txnId, "info"));
        // The request JSON is built from paymentResponse and the two in-app flags set in onCreate
        // just before this call.
        String data = getPaymentDataString();
        PayULogger.logVerbose("Response GPay Embedded flow" + data);
        try {
            paymentsClient = Wallet.getPaymentsClient();
            // The sheet's outcome comes back through onActivityResult under
            // loadPaymentRequestCode, and is handled only while the current payment type is
            // IN_APP.
            paymentsClient.loadPaymentData(this, data, loadPaymentRequestCode);
        } catch (NoSuchAlgorithmException e) {
            // If the client cannot be created, the intent flow is tried with the same bundle; it
            // still needs the raw response extra and postData.
            analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "gpay_payment_option", "embed_fail_intent_fallback", merchantKey, txnId, "info"));
            startIntentFlow(bundle);
        }
    }

    /*
     * Getting Payment Params to pass to Google API.
     */
    private String getPaymentDataString() {
        // String.valueOf renders the JSONObject as JSON text; when paymentResponse is null, the
        // result is "{}" after the error has been reported.
        return String.valueOf(buildGpayRequest(paymentResponse));
    }

    private PaymentParams parsePaymentResponse(JSONObject jsonObject) {
        PayULogger.logVerbose("Json  " + jsonObject);

        // optString returns an empty string for missing keys, so an absent or empty returnUrl,
        // merchantVpa or referenceId all report error 3 and yield null, which stops onCreate
        // unless the way is collect.
        if (TextUtils.isEmpty(jsonObject.optString("returnUrl")) || TextUtils.isEmpty(jsonObject.optString("merchantVpa")) || TextUtils.isEmpty(jsonObject.optString("referenceId"))) {
            if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null)
                PaymentConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(3, "Merchant Info Not present.");
            return null;
        }
        PaymentParams paymentParams = new PaymentParams();
        paymentParams.setMerchantName(jsonObject.optString("merchantName"));
        paymentParams.setMerchantVpa(jsonObject.optString("merchantVpa"));
        paymentParams.setReferenceId(jsonObject.optString("referenceId"));
        paymentParams.setReturnUrl(jsonObject.optString("returnUrl"));
        paymentParams.setAmount(jsonObject.optString("amount"));
        // The txnId comes from postData rather than from the JSON, so it matches the txnId field
        // filled in onCreate.
        HashMap<String, String> hashTable = GPayHelper.parsePostData(postData);
        paymentParams.setTxnId(hashTable.get("txnid"));
        paymentParams.setVpaRegex(jsonObject.optString("vpaRegex"));
        paymentParams.setMcc(jsonObject.optString("mcc"));
        // optBoolean gives false when the key is missing.
        paymentParams.setCardSupported(jsonObject.optBoolean("cardSupported"));
        paymentParams.setAllowedCardNetworks(jsonObject.optString("allowedCardNetworks"));
        // Socket settings travel inside PaymentParams as plain strings; populateSocketResponse
        // later copies them into the socket request.
        SocketPaymentResponse socketParams = new SocketPaymentResponse();
        socketParams.setUpiPushDisabled(jsonObject.optString("upiPushDisabled"));
        socketParams.setPushServiceUrl(jsonObject.optString("pushServiceUrl"));
        socketParams.setUpiServicePollInterval(jsonObject.optString("upiServicePollInterval"));
        socketParams.setSdkUpiPushExpiry(jsonObject.optString("sdkUpiPushExpiry"));
        socketParams.setSdkUpiVerificationInterval(jsonObject.optString("sdkUpiVerificationInterval"));
        paymentParams.setSocketParams(socketParams);

        return paymentParams;
    }

    /**
     * Builds the payment request for the sheet: API version 2.0, the allowed methods picked by the
     * in-app flags, and the transaction info; when no flag is 1, allowedPaymentMethods is an empty
     * array.
     */
    private JSONObject buildGpayRequest(PaymentParams paymentParams) {
        JSONObject object = new JSONObject();
        if (paymentParams != null) {
            try {
                JSONArray availableMethods = new JSONArray();

                PayULogger.logVerbose("Current FLow " + PaymentConfig.SINGLETON.getCurrentPaymentType());
                if (upiInAppFlow == 1)
                    availableMethods.put(buildPaymentMethod("UPI"));

                // The card method also needs GPayHelper.isCardSupported to accept the
                // parsed params, not only the flag.
                if (cardInAppFlow == 1 && GPayHelper.isCardSupported(paymentParams))
                    availableMethods.put(buildPaymentMethod("CARD"));

                JSONObject transactionInfo = new JSONObject();
                transactionInfo.put("totalPriceStatus", "FINAL");
                // The amount string is passed through unchanged, and the currency is always INR.
                transactionInfo.put("totalPrice", paymentParams.getAmount());
                transactionInfo.put("currencyCode", "INR");
                // For example, merchant name "Shop" and txnId "T1" give the note "Shop Order Id
                // T1".
                if (paymentParams.getMerchantName() != null)
                    transactionInfo.put("transactionNote", paymentParams.getMerchantName() + " Order Id " + paymentParams.getTxnId());
                object.put("apiVersion", 2);
                object.put("apiVersionMinor", 0);
                object.put("allowedPaymentMethods", availableMethods);
                object.put("transactionInfo", transactionInfo);
            } catch (JSONException e) {
                // On a JSON error, error 2 is reported and the partly built object is still
                // returned.
                if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null)
                    PaymentConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(2, "Please check input data.");
            }
        } else {
            // A null input reports error 2, finishes the activity, and still returns the empty
            // object to the caller.
            PaymentConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(2, "Payment Response Getting Null...");
            finish();
        }
        return object;
    }

    /*
     * Building Params for UPI & Card.
     */
    private JSONObject buildPaymentMethod(String type) {
        // Reads the paymentResponse field rather than a parameter, so it needs that field set; a
        // type other than UPI or CARD gets empty parameters and an empty tokenization spec.
        JSONObject method = new JSONObject();
        try {
            method.put("type", type);
            JSONObject params = new JSONObject();
            JSONObject tokenizationSpec = new JSONObject();

            if (type.equals("UPI")) {
                // UPI uses DIRECT tokenization with payee VPA, name, reference URL, mcc and the
                // reference id; transactionId is the txnId from the post data.
                tokenizationSpec.put("type", "DIRECT");
                params.put("payeeVpa", paymentResponse.getMerchantVpa());
                params.put("payeeName", paymentResponse.getMerchantName());
                params.put("referenceUrl", paymentResponse.getReturnUrl());
                params.put("mcc", paymentResponse.getMcc());
                params.put("transactionReferenceId", paymentResponse.getReferenceId());
                params.put("transactionId", txnId);

            } else if (type.equals("CARD")) {
                // Card uses gateway tokenization; merchantKey and referenceId identify the
                // merchant and the transaction to the gateway.
                tokenizationSpec.put("type", "PAYMENT_GATEWAY");
                JSONObject objectCard = new JSONObject();
                objectCard.put("gateway", "payuindia");
                objectCard.put("gatewayMerchantId", merchantKey);
                objectCard.put("gatewayTransactionId", paymentResponse.getReferenceId());
                tokenizationSpec.put("parameters", objectCard);


                JSONArray array = new JSONArray();
                // If the list holds "CC", the networks become VISA and MASTERCARD; otherwise each
                // entry is copied and only "MAST" is renamed. For example, [VISA, MAST] gives
                // [VISA, MASTERCARD], and [CC, AMEX] gives [VISA, MASTERCARD].
                ArrayList<String> list = GPayHelper.splitToList(paymentResponse.getAllowedCardNetworks());
                if (!list.contains("CC")) {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).equals("MAST"))
                            array.put("MASTERCARD");
                        else
                            array.put(list.get(i));
                    }
                } else {
                    array.put("VISA");
                    array.put("MASTERCARD");
                }
                params.put("allowedCardNetworks", array);
            }
            method.put("parameters", params);
            method.put("tokenizationSpecification", tokenizationSpec);
            return method;
        } catch (JSONException e) {
            // On a JSON error, null is returned and put into the methods array by the caller.
            return null;
        }
    }

    /**
     * Initialize IntentHandler.
     *
     * @param postData post data.
     */
    private void initIntentHandler(String postData) {
        // While the activity is finishing or destroyed, intentHandler stays null.
        if (!isFinishing() && !isDestroyed())
            intentHandler = new GpayIntentHandler(this, postData);
    }

    /*
     * Change Theme for non blurry background for Collect Flow.
     */
    private void applyCollectTheme() {
        // Must run before setContentView in onCreate for the theme to take effect; here "collect"
        // is matched case-sensitively, while onCreate's guard ignores case.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().get("paymentway") != null && getIntent().getExtras().getString("paymentway").equals("collect"))
            setTheme(R.style.gpay_opaque_screen);
    }

    /*
     * Posts the data to the url in the WebView.
     */
    private void postToWebView(String url, String postData) {
        // Does nothing when the layout gave no WebView, and then webViewShown stays false.
        if (webView != null) {
            webViewShown = true;
            webView.setVisibility(View.VISIBLE);
            // The form data is sent as bytes in the platform default charset.
            webView.postUrl(url, postData.getBytes());
        }
    }

    /*
     * Init Socket Verification.
     */
    private void startSocketVerification() {
        analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "verify_type", "socket", merchantKey, txnId, "info"));
        socketResponse = new SocketPaymentResponse();
        populateSocketResponse();
        // SocketHandler calls onSocketCreated once the socket exists, which starts the events; the
        // outcome then arrives through getSocketResult, errorReceived or transactionCancelled.
        SocketHandler.getInstance().createSocket(socketResponse, this, this);
    }

    /*
     * Transaction Verification.
     */
    private void verifyPayment(String status, String paymentType) {
        // The push socket is used only when upiPushDisabled is exactly "0"; null, "1" or any other
        // value fall back to HTTP verification through the intent handler.
        if (paymentResponse.getSocketParams().getUpiPushDisabled() != null && paymentResponse.getSocketParams().getUpiPushDisabled().equals("0")) {
            analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "upi_socket", "push_enabled", merchantKey, txnId, "info"));
            startSocketVerification();
        } else {
            analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "long_polling_from", "verify_using_http", merchantKey, txnId, "info"));
            if (!isFinishing() && !isDestroyed())
                intentHandler.verifyTransaction(status, null, GPayResponseActivity.this, paymentResponse, paymentType);
        }
    }

    /*
     * For success status, pass the status to the intent handler.
     */
    private void handleSuccessStatus(String status) {
        // Matched case-insensitively; other statuses are ignored here, since verification runs
        // separately from the caller.
        if ("success".equalsIgnoreCase(status)) {
            intentHandler.sendGpayStatus(status, paymentResponse);
        }
    }

    /*
     *  Copies the socket params of the payment response.
     */
    private void populateSocketResponse() {
        // The txnId comes from the field read in onCreate, and the remaining values from the
        // socket params saved in parsePaymentResponse.
        socketResponse.setReferenceId(paymentResponse.getReferenceId());
        socketResponse.setTxnId(txnId);
        socketResponse.setUpiPushDisabled(paymentResponse.getSocketParams().getUpiPushDisabled());
        socketResponse.setUpiServicePollInterval(paymentResponse.getSocketParams().getUpiServicePollInterval());
        socketResponse.setSdkUpiPushExpiry(paymentResponse.getSocketParams().getSdkUpiPushExpiry());
        socketResponse.setSdkUpiVerificationInterval(paymentResponse.getSocketParams().getSdkUpiVerificationInterval());
        socketResponse.setPushServiceUrl(paymentResponse.getSocketParams().getPushServiceUrl());
    }

    /*
     * Setting Up Webview.
     */
    private void setupWebView() {
        if (webView != null) {
            // JavaScript is needed for the loaded page to call the bridge registered under the
            // name "PayU".
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new GpayResultBridge(this, analytics), "PayU");
            // Hidden until postToWebView makes it visible.
            webView.setVisibility(View.GONE);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    if (!isFinishing() && !isDestroyed())
                        GPayHelper.dismissProgressDialog(GPayResponseActivity.this);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    // Only URLs starting with "intent" are inspected; all others load normally
                    // because false is returned.
                    if (url != null && url.startsWith("intent")) {
                        try {
                            // The browser_fallback_url extra is read from the parsed intent URI;
                            // only an http or https fallback is loaded inside the WebView, and
                            // anything else is left to the WebView's default handling.
                            String fallbackUrl = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url");
                            if (fallbackUrl == null || !isWebScheme(fallbackUrl)) {
                                return false;
                            } else {
                                view.loadUrl(fallbackUrl);
                                return true;
                            }
                        } catch (URISyntaxException e) {
                            // A malformed intent URI is also left to the WebView.
                            return false;
                        }
                    }
                    return false;
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                    return super.onJsConfirm(view, url, message, result);
                }
            });
        }
    }

    private static boolean isWebScheme(String url) {
        // Scheme comparison ignores case; a URL without a scheme gives null, and so false.
        String scheme = Uri.parse(url).getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    /*
     * Show User Alert on Back Button Pressed.
     */
    private void showBackDialog() {
        DialogInterface.OnClickListener alertCancelClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK reports the back click to the server, tells the callback, logs the
                // cancellation and finishes; the server post runs on its own thread and is not
                // waited for.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    reportBackClick();
                    if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null)
                        PaymentConfig.SINGLETON.getPayUGPayCallback().onBackApprove();

                    analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "tez_payment_app_response", "cancel_back_button", merchantKey, txnId, "info"));
                    if (!isFinishing() && !isDestroyed())
                        finish();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // Cancel only closes the dialog, so the activity and the WebView stay as they
                    // were.
                    dialog.dismiss();
                    if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null)
                        PaymentConfig.SINGLETON.getPayUGPayCallback().onBackDismiss();
                }
            }
        };

        if (!isFinishing() && !isDestroyed()) {
            // The builder gets OK and Cancel labels and the confirmation message, and both buttons
            // go to the listener above.
            AlertDialog.Builder builder = GPayHelper.createAlertDialog(GPayResponseActivity.this, alertCancelClickListener, getString(R.string.payu_gpay_ok), getString(R.string.payu_gpay_cancel), null, getString(R.string.payu_gpay_do_you_really_want_to_cancel_the_transaction));

            // The callback may change the builder before it is shown; without a registered
            // callback, no dialog appears and the back press does nothing.
            if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null) {
                PaymentConfig.SINGLETON.getPayUGPayCallback().onBackButton(builder);
                dialog = builder.create();
                dialog.show();
            }
        }
    }

    /*
     * Reads the extras and starts the selected payment flow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, because setTheme has no effect after the views are inflated.
        applyCollectTheme(); //Apply Opaque Theme in Collect


        setContentView(R.layout.activity_tez_response);
        webView = findViewById(R.id.wvCollect);
        // Analytics must exist before any flow starts, since every start method logs an event.
        analytics = (PayUAnalytics) new AnalyticsFactory(this.getApplicationContext()).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS);
        // Registers with SocketHandler early; onPause and onDestroy send the matching lifecycle
        // calls.
        SocketHandler.getInstance().onActivityCreated(this, this);
        if (getIntent() != null && getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            postData = bundle.getString("postdata");

            // txnId is used in every analytics event and in the socket and UPI parameters.
            HashMap<String, String> hashTable = GPayHelper.parsePostData(postData);
            txnId = hashTable.get("txnid");

            // The handler is created before any flow, since the intent flow and all verification
            // go through it.
            initIntentHandler(postData);
            merchantKey = bundle.getString("merchantKey");

            // A JSON parse error reports error 2 and leaves paymentResponse null.
            if (bundle.get("_payment_response") != null) {
                try {
                    paymentResponse = parsePaymentResponse(new JSONObject(bundle.getString("_payment_response")));
                } catch (JSONException e) {
                    if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null)
                        PaymentConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(2, "Please check input data.");
                }
            }
            // Continues when paymentway is present and the response was parsed, or when paymentway
            // is "collect" in any case. For example, "intent" with a null response returns here,
            // while "collect" goes on without any response.
            if ((bundle.get("paymentway") == null || paymentResponse == null) && (bundle.getString("paymentway") == null || !"collect".equalsIgnoreCase(bundle.getString("paymentway"))))
                return;

            paymentWay = bundle.getString("paymentway");
            PayULogger.logVerbose("Payment Way final " + paymentWay);
            // The switch is case-sensitive, so a value such as "COLLECT" passes the guard above
            // but starts no flow.
            switch (paymentWay) {
                case "embedded":
                    // getInt returns 0 for a missing key, which leaves that method out of the
                    // request.
                    cardInAppFlow = bundle.getInt("isCardInAppFlow");
                    upiInAppFlow = bundle.getInt("isUpiInAppFlow");
                    // onActivityResult handles the sheet's result only while the singleton holds
                    // IN_APP.
                    PaymentConfig.SINGLETON.setCurrentPaymentType(FlowType.IN_APP);
                    startInAppFlow(bundle);
                    break;
                case "intent":
                    PaymentConfig.SINGLETON.setCurrentPaymentType(FlowType.INTENT);
                    startIntentFlow(bundle);
                    break;
                case "collect":
                    startCollectFlow();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Activity results of the respective intent.
     *
     * @param requestCode Get the requestCode from which the response have come
     * @param resultCode  Status of the result
     * @param data        Bundle data of {From intent}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results under loadPaymentRequestCode are ignored unless the current payment type is
        // IN_APP.
        if (requestCode == loadPaymentRequestCode) {
            if (PaymentConfig.SINGLETON.getCurrentPaymentType() == FlowType.IN_APP) {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The token is JSON text inside the response, and its signedMessage is
                        // JSON text again; the status is read from paymentMethodDetails inside
                        // that signed message.
                        String paymentData = WalletUtils.getPaymentDataFromIntent(data);
                        PayULogger.logVerbose("Payment Data " + paymentData);
                        try {
                            JSONObject paymentDatajson = new JSONObject(paymentData);
                            String type = paymentDatajson.optJSONObject("paymentMethodData").getString("type");
                            String tokens = paymentDatajson.optJSONObject("paymentMethodData").optJSONObject("tokenizationData").optString("token");
                            JSONObject tokenjson = new JSONObject(tokens);
                            JSONObject signedmsg = new JSONObject(tokenjson.optString("signedMessage"));
                            PayULogger.logVerbose("Status>>>>> " + signedmsg.optJSONObject("paymentMethodDetails").optString("status"));
                            // A success status goes to the handler before verification, and
                            // verification runs for every status.
                            handleSuccessStatus(signedmsg.optJSONObject("paymentMethodDetails").optString("status"));
                            // UPI results go through verifyPayment, so they use the socket or
                            // HTTP; other types, such as CARD, go straight to HTTP verification
                            // with their type.
                            if (type.equalsIgnoreCase("UPI")) {
                                analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "tez_payment_app_response", paymentData, merchantKey, txnId, "info"));
                                verifyPayment(signedmsg.optJSONObject("paymentMethodDetails").optString("status"), type);
                            } else {
                                analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "tez_payment_app_response_not_tez", paymentData, merchantKey, txnId, "info"));
                                if (!isFinishing() && !isDestroyed())
                                    intentHandler.verifyTransaction(signedmsg.optJSONObject("paymentMethodDetails").optString("status"), null, GPayResponseActivity.this, paymentResponse, type);
                            }

                        } catch (JSONException e) {
                            // Malformed JSON reports error 3 and starts no verification; the
                            // activity stays open.
                            analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "tez_payment_app_response", "Getting incorrect response from Google.", merchantKey, txnId, "error"));
                            if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null)
                                PaymentConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(3, "Getting incorrect response from Google.");
                        }
                        break;

                    case Activity.RESULT_CANCELED:
                        PayULogger.logVerbose("Payment Data Cancelled <> ");
                        analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "tez_payment_app_response", "cancelled", merchantKey, txnId, "info"));
                        // Cancellation is still verified with the server, with the reason
                        // "cancelled".
                        if (!isFinishing() && !isDestroyed())
                            intentHandler.verifyTransaction("cancel", "cancelled", GPayResponseActivity.this, paymentResponse, null);
                        break;

                    // Error result of the payment sheet
                    case 1:
                        int errorCode;
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            for (String key : extras.keySet()) {
                                Log.v("GPAY_SDK", key + " : " + (extras.get(key) != null ? extras.get(key) : "NULL"));
                            }
                        }
                        // The default applies when the extra is missing; mapStatusCode turns any
                        // code it does not list into "internal_error".
                        errorCode = data.getIntExtra("errorCode", 8);
                        analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "tez_payment_app_response", "failure", merchantKey, txnId, "info"));
                        if (!isFinishing() && !isDestroyed())
                            intentHandler.verifyTransaction("fail", mapStatusCode(errorCode), GPayResponseActivity.this, paymentResponse, null);
                        break;

                    default:
                        break;
                }
            }
        } else if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String status = data.getStringExtra("Status");

                if ("success".equalsIgnoreCase(status)) {
                    analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "tez_payment_app_response", "success", merchantKey, txnId, "info"));
                    // Success is verified by socket or HTTP according to upiPushDisabled.
                    verifyPayment("success", "INTENT");
                    PayULogger.logVerbose("Is UpiDisabled ... " + paymentResponse.getSocketParams().getUpiPushDisabled());
                    PayULogger.logVerbose("Success return");
                } else if (status != null && !status.equalsIgnoreCase("success") && !status.equalsIgnoreCase("SUBMITTED")) {
                    PayULogger.logVerbose("Failure return");
                    analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "tezresponse_from_psp", "failure", merchantKey, txnId, "info"));
                    intentHandler.verifyTransaction("failure", "response_from_psp", GPayResponseActivity.this, paymentResponse, null);
                } else {
                    // A null or SUBMITTED status is still verified through verifyPayment as
                    // "failure", so the socket may be used.
                    analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "tez_payment_app_response", "failure", merchantKey, txnId, "info"));
                    verifyPayment("failure", "INTENT");
                }
            } else {
                PayULogger.logVerbose("Cancel return");
                analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "tez_payment_app_response", "cancel", merchantKey, txnId, "info"));
                // A result that is not RESULT_OK, or has no data, is verified as a cancellation.
                if (!isFinishing() && !isDestroyed())
                    intentHandler.verifyTransaction("cancel", "cancelled", GPayResponseActivity.this, paymentResponse, null);
            }
        }
    }

    /**
     * Get Result From Socket Connection
     */
    @Override
    public void getSocketResult(String requestData, String serverResponse, String responseLevel, boolean responseType) {
        // Only the exact string "success" counts as success; every other level reports failure,
        // and both paths finish the activity.
        if (responseLevel.equals("success")) {
            analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "trxn_status_gpay_sdk", "success_transaction", merchantKey, txnId, "info"));
            if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null)
                PaymentConfig.SINGLETON.getPayUGPayCallback().onPaymentSuccess(serverResponse, null);
        } else {
            analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "trxn_status_gpay_sdk", "failure_transaction", merchantKey, txnId, "error"));
            if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null)
                PaymentConfig.SINGLETON.getPayUGPayCallback().onPaymentFailure(serverResponse, null);
        }

        if (!isFinishing() && !isDestroyed())
            finish();
    }

    /*
     * Error received during socket verification; code 1003 is verified as success.
     * */
    @Override
    public void errorReceived(int errorCode, String errorText) {
        PayULogger.logVerbose("Error Received " + errorText);
        // Code 1003 is checked again through the handler; every other code reports failure and
        // leaves the activity open.
        if (errorCode == 1003) {
            if (!isFinishing() && !isDestroyed())
                intentHandler.verifyTransaction("success", "success", GPayResponseActivity.this, paymentResponse, null);
        } else {
            if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null) {
                PaymentConfig.SINGLETON.getPayUGPayCallback().onPaymentFailure(errorText, null);
            }
        }
    }

    @Override
    public void transactionCancelled() {
        // A cancelled socket transaction is passed to HTTP verification with no reason string.
        if (!isFinishing() && !isDestroyed())
            intentHandler.verifyTransaction("cancel", null, GPayResponseActivity.this, paymentResponse, null);
    }

    @Override
    public void onSocketCreated() {
        // Events start only after the socket exists, identified by merchantKey and txnId, with the
        // custom dialog view from the singleton.
        SocketHandler.getInstance().startSocketEvents(merchantKey, txnId, this, PaymentConfig.SINGLETON.getPayUCustomDialogView());
    }

    /*
    *  Mapping Error code to string type. if In-App Flow.
    * */
    String mapStatusCode(int statusCode) {
        String status;
        // For example, 412 gives "unsupported_api_version", 10 gives "developer_error", and an
        // unlisted code such as 8 gives "internal_error"; the mapped string is also logged.
        switch (statusCode) {
            case 405:
            case 412:
                status = "unsupported_api_version";
                break;
            case 10:
                status = "developer_error";
                break;
            case 409:
                status = "buyer_account_error";
                break;
            default:
                status = "internal_error";
        }
        analytics.log(GPayHelper.buildEventJson(getApplicationContext(), "tez_payment_app_response", status, merchantKey, txnId, "info"));
        return status;
    }

    /*
     * Show Back pressed dialog if user open webview.
     */
    @Override
    public void onBackPressed() {
        // Only the collect flow sets webViewShown, so only there does back ask for confirmation.
        if (webViewShown) {
            showBackDialog();
        } else {
            // Without a registered callback, nothing happens and the activity stays open.
            if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null) {
                PaymentConfig.SINGLETON.getPayUGPayCallback().onPaymentFailure(null, null);
                if (!isFinishing() && !isDestroyed())
                    finish();
            }
        }
    }

    /*
     * Dismiss Progress & Alert Dialog if any.
     * */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PayULogger.logVerbose("Gpay Activity Destroy");
        // Unregisters from SocketHandler, matching the registration in onCreate.
        SocketHandler.getInstance().onActivityDestroyed(this);
        if (dialog != null)
            dialog.dismiss();
        // The terminate callback fires on every destruction, including after success or failure
        // was already reported.
        if (PaymentConfig.SINGLETON.getPayUGPayCallback() != null)
            PaymentConfig.SINGLETON.getPayUGPayCallback().onPaymentTerminate();

        if (GPayHelper.progressDialog != null && GPayHelper.progressDialog.isShowing())
            GPayHelper.progressDialog.dismiss();
        GPayHelper.progressDialog = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // SocketHandler is told about each pause of this activity.
        SocketHandler.getInstance().onActivityPaused(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * reportBackClick
     * Posts the back-button cancel to the gateway on a background thread.
     */
    protected void reportBackClick() {
        // The network post runs on its own thread because HttpURLConnection must not block the
        // main thread.
        Thread backClickThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The cookie for the gateway host is attached, so the post is tied to the same
                    // session as the payment page.
                    String cookie = new GPayHelper().getCookieString(getApplicationContext(), "https://secure.gateway.example");

                    HttpURLConnection connection = new GPayHelper().openPostConnection("https://secure.gateway.example/paytxn", null, -1, cookie);

                    // The response code is only logged, and any exception is swallowed; nothing is
                    // reported back to the activity.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        PayULogger.logVerbose("BackButtonClick - Successful post to Paytxn");
                    } else {
                        PayULogger.logVerbose("BackButtonClick - UnSuccessful post to Paytxn");
                    }

                } catch (Exception e) {
                }
            }
        });
        backClickThread.setPriority(Thread.MAX_PRIORITY);
        backClickThread.start();
    }
}
