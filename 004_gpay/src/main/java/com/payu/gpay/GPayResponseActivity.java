/*
 * Runs one payment attempt from the launching extras (post data, merchant key, an optional JSON
 * payment response and a payment way) through one of three flows: an embedded wallet sheet, an
 * external UPI app intent, or a collect page posted into a WebView. onCreate fills the shared
 * fields txnId, paymentInfo and intentHandler before dispatching, and every later step reads them.
 * Embedded and intent results return through onActivityResult. From there they go to socket
 * verification through SocketHandler, whose listener callbacks this class implements, or to HTTP
 * verification through UpiPaymentHandler. Outcomes go to the callback held in
 * GPayConfig.SINGLETON, and most steps log an analytics event keyed by merchant key and txnId.
 */
package com.payu.gpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;
import com.google.android.apps.nbu.paisa.inapp.client.api.Wallet;
import com.google.android.apps.nbu.paisa.inapp.client.api.WalletUtils;
import com.payu.gpay.handler.UpiPaymentHandler;
import com.payu.gpay.handler.GpayWebBridge;
import com.payu.gpay.util.GPayConfig;
import com.payu.gpay.util.PayULogger;
import com.payu.gpay.util.PayUUtils;
import com.payu.gpay.utils.GPayUtils;
import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.socket.SocketHandler;
import com.payu.socketverification.socket.SocketPaymentResponse;

import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPayResponseActivity extends Activity implements PayUSocketEventListener {

	/**
	 * Wallet client for the embedded flow; assigned only in startInAppFlow.
	 */
	private PaymentsClient paymentsClient;

	/**
	 * Launches intent payments and runs HTTP verification for all flows; stays null if the
	 * activity is already finishing when onCreate runs.
	 */
	private UpiPaymentHandler intentHandler;

	/**
	 * Merchant and socket settings parsed from the "_payment_response" extra; null when that extra
	 * is absent, is malformed JSON, or lacks returnUrl, merchantVpa or referenceId.
	 */
	private PaymentDetails paymentInfo;

	private PayUAnalytics analytics;

	private String merchantKey;

	private String postData;

	private String txnId;

	/**
	 * Set true only once the collect page is posted; onBackPressed uses it to choose between a
	 * confirm dialog and an immediate failure callback.
	 */
	private boolean webViewActive;

	private WebView webView;

	/**
	 * Rebuilt on each call to startSocketVerification and handed to SocketHandler.
	 */
	private SocketPaymentResponse socketResponse;

	private String paymentWay;

	/**
	 * A value of 1 adds a CARD method to the wallet request and any other value leaves it out;
	 * read only for the embedded way, so it stays 0 otherwise.
	 */
	private int cardInAppFlow;

	/**
	 * A value of 1 adds a UPI method to the wallet request; like cardInAppFlow it is read only for
	 * the embedded way.
	 */
	private int upiInAppFlow;

	/**
	 * Kept so onDestroy can dismiss the back confirmation dialog if it is still showing.
	 */
	private AlertDialog dialog;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);

		// A theme set with setTheme applies only to views inflated afterwards, so this must come
		// before setContentView.
		applyTheme();
		setContentView(R.layout.activity_tez_response);

		webView = findViewById(R.id.wvCollect);
		analytics = PayUAnalytics.getInstance(getApplicationContext(), "local_cache_analytics");

		// Registers with the socket handler singleton; onPause and onDestroy report the matching
		// lifecycle events.
		SocketHandler.getInstance().onActivityCreated(this, this);

		if (getIntent() != null && getIntent() != null && getIntent().getExtras() != null) {

			Bundle bundle = getIntent().getExtras();

			// postData must be stored before parsePaymentInfo runs, because that method reads the
			// txnid from this field.
			postData = bundle.getString("postdata");
			txnId = PayUUtils.parseQueryString(postData).get("txnid");

			initIntentHandler(postData);

			merchantKey = bundle.getString("merchantKey");

			// Malformed JSON reports error code 2 here, while missing required fields report code
			// 3 inside parsePaymentInfo; both leave paymentInfo null.
			if (bundle.get("_payment_response") != null) {
				try {
					JSONObject jsonObject = new JSONObject(bundle.getString("_payment_response"));
					paymentInfo = parsePaymentInfo(jsonObject);
				} catch (JSONException ex) {
					if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
						GPayConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(2, "Please check input data.");
					}
					ex.printStackTrace();
				}
			}

			// Dispatches when a way is given and paymentInfo parsed, or when the way is "collect",
			// which needs only post data. An unrecognised way string matches no case, so no flow
			// starts.
			if ((bundle.get("paymentway") != null && paymentInfo != null) ||
					(bundle.getString("paymentway") != null && "collect".equalsIgnoreCase(bundle.getString("paymentway")))) {

				paymentWay = bundle.getString("paymentway");

				PayULogger.logDebug("Payment Way final " + paymentWay);

				switch (paymentWay) {

					case "embedded":

						// These flags are read only for the embedded way and are later used by
						// buildPaymentRequest.
						cardInAppFlow = bundle.getInt("isCardInAppFlow");
						upiInAppFlow = bundle.getInt("isUpiInAppFlow");

						GPayConfig.SINGLETON.setCurrentPaymentType(FlowType.IN_APP);

						startInAppFlow(bundle);

						break;

					case "intent":
						GPayConfig.SINGLETON.setCurrentPaymentType(FlowType.INTENT);
						startIntentFlow(bundle);
						break;

					case "collect":

						// On API 19 and below only a warning is logged; the collect flow still
						// starts.
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
							PayULogger.logWarning(getString(R.string.payu_gpay_please_enable_gms_provider));
						}
						startCollectFlow();
						break;


				}
			}
		}
	}

	/**
	 * setupWebView runs first so the JavaScript bridge and clients are attached before the page is
	 * posted; the progress dialog shown here is dismissed by onPageFinished.
	 */
	private void startCollectFlow() {

		PayULogger.logDebug("oncreate class name:" + GPayResponseActivity.class.getCanonicalName());

		setupWebView();

		if (!isFinishing() && !isDestroyed()) {

			PayUUtils.showProgressDialog(this, GPayConfig.SINGLETON.getPayUCustomDialogView());
		}
		PayULogger.logDebug("Postdata:-------------> " + postData);

		analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "gpay_payment_option",
				"gpay_collect", merchantKey, txnId));

		// postToWebView reveals the view that setupWebView hid and sets webViewActive.
		postToWebView(GPayConfig.SINGLETON.getPostUrl(), postData);
	}

	/**
	 * Launches the external UPI app only when both the raw payment response extra and the post
	 * data exist; otherwise nothing starts. webViewActive is cleared so a back press reports
	 * failure at once.
	 */
	private void startIntentFlow(@NonNull Bundle bundle) {

		webViewActive = false;

		if (bundle.get("_payment_response") != null && postData != null) {

			analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "gpay_payment_option",
					"gpay_intent", merchantKey, txnId));

			if (!isFinishing() && !isDestroyed()) {

				// The handler receives the raw JSON string from the extras, not the parsed
				// paymentInfo.
				intentHandler.startUpiPayment(getIntent().getExtras().getString("_payment_response"),
						postData, this);
			}
		}
	}

	/**
	 * Builds the wallet request from paymentInfo and the in-app flags, then opens the wallet sheet
	 * with request code 101, which onActivityResult matches. If the client throws
	 * NoSuchAlgorithmException, a fallback event is logged and the intent flow starts with the
	 * same bundle; the current payment type set in onCreate remains IN_APP.
	 */
	private void startInAppFlow(@NonNull Bundle bundle) {

		webViewActive = false;

		analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "gpay_payment_option",
				"gpay_inapp", merchantKey, txnId));

		String requestString = getGpayRequestData();

		PayULogger.logDebug("Response GPay Embedded flow" + requestString);

		try {

			paymentsClient = Wallet.getPaymentsClient();

			paymentsClient.loadPaymentData(GPayResponseActivity.this, requestString, 101);

		} catch (NoSuchAlgorithmException ex) {

			analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "gpay_payment_option",
					"embed_fail_intent_fallback", merchantKey, PayUUtils.parseQueryString(postData).get("txnid")));

			startIntentFlow(bundle);
		}
	}

	private String getGpayRequestData() {

		JSONObject object = buildPaymentRequest(paymentInfo);

		return String.valueOf(object);
	}


	/**
	 * Returns null and reports error code 3 unless returnUrl, merchantVpa and referenceId are all
	 * non-empty. Absent optional fields become empty strings through optString, and cardSupported
	 * becomes false. The push and polling settings are copied as strings into a nested
	 * SocketPaymentResponse, which verifyPayment and populateSocketResponse later read.
	 */
	private PaymentDetails parsePaymentInfo(JSONObject object) {

		PayULogger.logDebug("Json  " + object);

		if (!TextUtils.isEmpty(object.optString("returnUrl")) &&
				!TextUtils.isEmpty(object.optString("merchantVpa")) &&
				!TextUtils.isEmpty(object.optString("referenceId"))) {

			PaymentDetails paymentInfo = new PaymentDetails();

			paymentInfo.setMerchantName(object.optString("merchantName"));
			paymentInfo.setMerchantVpa(object.optString("merchantVpa"));
			paymentInfo.setReferenceId(object.optString("referenceId"));
			paymentInfo.setReturnUrl(object.optString("returnUrl"));
			paymentInfo.setAmount(object.optString("amount"));
			paymentInfo.setTxnId(PayUUtils.parseQueryString(postData).get("txnid"));
			paymentInfo.setVpaRegex(object.optString("vpaRegex"));
			paymentInfo.setMcc(object.optString("mcc"));
			paymentInfo.setCardSupported(object.optBoolean("cardSupported"));
			paymentInfo.setAllowedCardNetworks(object.optString("allowedCardNetworks"));

			SocketPaymentResponse socket = new SocketPaymentResponse();
			socket.setUpiPushDisabled(object.optString("upiPushDisabled"));
			socket.setPushServiceUrl(object.optString("pushServiceUrl"));
			socket.setUpiServicePollInterval(object.optString("upiServicePollInterval"));
			socket.setSdkUpiPushExpiry(object.optString("sdkUpiPushExpiry"));
			socket.setSdkUpiVerificationInterval(object.optString("sdkUpiVerificationInterval"));

			paymentInfo.setSocketParams(socket);

			return paymentInfo;

		} else {

			if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
				GPayConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(3, "Merchant Info Not present.");
			}
			return null;
		}
	}


	/**
	 * Produces a version 2.0 request with allowedPaymentMethods and a FINAL INR total. For
	 * example, upiInAppFlow 1 and cardInAppFlow 0 yield an array holding only the UPI method; if
	 * both flags are 0 the array is empty. On JSONException, error code 2 is reported and the
	 * partly filled object is returned. With null paymentInfo the callback is told, the activity
	 * finishes and an empty object is returned.
	 */
	private JSONObject buildPaymentRequest(PaymentDetails paymentInfo) {

		JSONObject paymentRequest = new JSONObject();

		if (paymentInfo != null) {

			try {

				JSONArray paymentMethods = new JSONArray();

				PayULogger.logDebug("Current FLow " + GPayConfig.SINGLETON.getCurrentPaymentType());

				if (upiInAppFlow == 1) {
					paymentMethods.put(buildPaymentMethod("UPI"));
				}

				// CARD is added only when the flag is 1 and PayUUtils.isCardSupported also accepts
				// paymentInfo.
				if (cardInAppFlow == 1 && PayUUtils.isCardSupported(paymentInfo)) {
					paymentMethods.put(buildPaymentMethod("CARD"));
				}

				JSONObject transactionInfo = new JSONObject();

				transactionInfo.put("totalPriceStatus", "FINAL");
				transactionInfo.put("totalPrice", paymentInfo.getAmount());
				transactionInfo.put("currencyCode", "INR");

				// For a merchant name "Shop" and txnId "T1", the note reads "Shop Order Id T1".
				if (paymentInfo.getMerchantName() != null) {
					transactionInfo.put("transactionNote",
							paymentInfo.getMerchantName() + " Order Id " + paymentInfo.getTxnId());
				}

				paymentRequest.put("apiVersion", 2);
				paymentRequest.put("apiVersionMinor", 0);
				paymentRequest.put("allowedPaymentMethods", paymentMethods);
				paymentRequest.put("transactionInfo", transactionInfo);

			} catch (JSONException ex) {

				if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
					GPayConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(2, "Please check input data.");
				}

				ex.printStackTrace();
			}
		} else {

			GPayConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(2, "Payment Response Getting Null...");
			finish();
		}

		return paymentRequest;
	}

	/**
	 * Builds one entry of allowedPaymentMethods. UPI uses DIRECT tokenization with the merchant
	 * VPA, name, return URL, mcc and both ids. CARD uses PAYMENT_GATEWAY tokenization, with the
	 * merchant key as gateway merchant id and the reference id as gateway transaction id. Any
	 * other type gets only empty parameters and tokenization objects. Returns null on
	 * JSONException.
	 */
	private JSONObject buildPaymentMethod(String type) {

		JSONObject paymentMethod = new JSONObject();

		try {

			paymentMethod.put("type", type);
			JSONObject parameters = new JSONObject();
			JSONObject tokenizationSpecification = new JSONObject();

			if (type.equals("UPI")) {

				tokenizationSpecification.put("type", "DIRECT");

				parameters.put("payeeVpa", paymentInfo.getMerchantVpa());
				parameters.put("payeeName", paymentInfo.getMerchantName());
				parameters.put("referenceUrl", paymentInfo.getReturnUrl());
				parameters.put("mcc", paymentInfo.getMcc());
				parameters.put("transactionReferenceId", paymentInfo.getReferenceId());
				parameters.put("transactionId", txnId);

			} else if (type.equals("CARD")) {

				tokenizationSpecification.put("type", "PAYMENT_GATEWAY");

				JSONObject gateWayParams = new JSONObject();

				gateWayParams.put("gateway", "payuindia");
				gateWayParams.put("gatewayMerchantId", merchantKey);
				gateWayParams.put("gatewayTransactionId", paymentInfo.getReferenceId());

				tokenizationSpecification.put("parameters", gateWayParams);

				JSONArray allowedCardNetworks = new JSONArray();

				// If the network list contains "CC", the result is VISA and MASTERCARD, whatever
				// else is listed. Otherwise each code is copied in order, with MAST renamed to
				// MASTERCARD; a list of VISA and MAST gives ["VISA","MASTERCARD"].
				ArrayList<String> networkCodes = PayUUtils.parseCommaList(paymentInfo.getAllowedCardNetworks());

				if (!networkCodes.contains("CC")) {

					for (int i = 0; i < networkCodes.size(); i++) {

						if (networkCodes.get(i).equals("MAST")) {

							allowedCardNetworks.put("MASTERCARD");

						} else {

							allowedCardNetworks.put(networkCodes.get(i));
						}
					}

				} else {

					allowedCardNetworks.put("VISA");
					allowedCardNetworks.put("MASTERCARD");
				}

				parameters.put("allowedCardNetworks", allowedCardNetworks);
			}

			paymentMethod.put("parameters", parameters);
			paymentMethod.put("tokenizationSpecification", tokenizationSpecification);

			return paymentMethod;

		} catch (JSONException ex) {

			ex.printStackTrace();

			return null;
		}
	}

	/**
	 * Skipped when the activity is already finishing or destroyed, leaving intentHandler null.
	 */
	private void initIntentHandler(String postData) {

		if (!isFinishing() && !isDestroyed()) {

			intentHandler = new UpiPaymentHandler(this, postData);
		}
	}

	/**
	 * Only the collect way switches to the opaque theme; other ways keep the default theme.
	 */
	private void applyTheme() {

		if (getIntent() != null && getIntent().getExtras() != null &&
				getIntent().getExtras().get("paymentway") != null &&
				getIntent().getExtras().getString("paymentway").equals("collect")) {

			setTheme(R.style.gpay_opaque_screen);
		}
	}


	/**
	 * Sends postData as the POST body, encoded with the platform default charset. With no WebView
	 * nothing is posted and webViewActive stays false.
	 */
	private void postToWebView(String postUrl, String postData) {

		if (webView != null) {

			webViewActive = true;

			webView.setVisibility(View.VISIBLE);
			webView.postUrl(postUrl, postData.getBytes());
		}
	}

	/**
	 * Copies the reference id, txnId and socket settings into a fresh response object and asks
	 * SocketHandler to open the socket. The onSocketCreated callback then starts socket events,
	 * and results arrive through getSocketResult, errorReceived or transactionCancelled.
	 */
	private void startSocketVerification() {

		analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "verify_type",
				"socket", merchantKey, txnId));

		socketResponse = new SocketPaymentResponse();

		populateSocketResponse();

		SocketHandler.getInstance().createSocket(socketResponse, this, this);
	}

	/**
	 * Socket verification is chosen only when upiPushDisabled equals exactly "0". Any other value,
	 * including an empty one, sends the given status and payment type to HTTP verification through
	 * intentHandler. paymentInfo must be non-null here.
	 */
	private void verifyPayment(@NonNull String status, String paymentType) {

		if (paymentInfo.getSocketParams().getUpiPushDisabled() != null
				&& paymentInfo.getSocketParams().getUpiPushDisabled().equals("0")) {

			analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "upi_socket",
					"push_enabled", merchantKey, txnId));

			startSocketVerification();
		} else {

			analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "long_polling_from",
					"verify_using_http", merchantKey, txnId));

			if (!isFinishing() && !isDestroyed()) {

				intentHandler.verifyTransaction(status, null, this, paymentInfo, paymentType);
			}
		}
	}

	/**
	 * Only "success" (ignoring case) reaches handleSuccess; other statuses do nothing here, and
	 * onActivityResult still verifies afterwards.
	 */
	private void handleIntentStatus(String status) {

		if ("success".equalsIgnoreCase(status)) {

			intentHandler.handleSuccess(status, paymentInfo);
		}
	}

	/**
	 * Fills the reference id and txnId, then the five push and polling settings parsed earlier in
	 * parsePaymentInfo.
	 */
	private void populateSocketResponse() {

		socketResponse.setReferenceId(paymentInfo.getReferenceId());
		socketResponse.setTxnId(txnId);

		socketResponse.setUpiPushDisabled(paymentInfo.getSocketParams().getUpiPushDisabled());
		socketResponse.setUpiServicePollInterval(paymentInfo.getSocketParams().getUpiServicePollInterval());
		socketResponse.setSdkUpiPushExpiry(paymentInfo.getSocketParams().getSdkUpiPushExpiry());
		socketResponse.setSdkUpiVerificationInterval(paymentInfo.getSocketParams().getSdkUpiVerificationInterval());
		socketResponse.setPushServiceUrl(paymentInfo.getSocketParams().getPushServiceUrl());
	}


	/**
	 * Enables JavaScript and exposes a GpayWebBridge to page scripts under the name "PayU". The
	 * view stays hidden until postToWebView shows it. onPageFinished fires for each page load, so
	 * the progress dialog dismissal may run several times.
	 */
	private void setupWebView() {

		if (webView != null) {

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

					super.onPageFinished(view, url);

					if (!isFinishing() && !isDestroyed()) {

						PayUUtils.dismissProgressDialog(GPayResponseActivity.this);
					}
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

	/**
	 * Positive sends the back click report on a background thread, notifies onBackApprove, logs
	 * and finishes. Negative dismisses the dialog and notifies onBackDismiss. The dialog is
	 * created and shown only when a callback is registered, and that callback receives the builder
	 * first so it can adjust it; with no callback, nothing appears.
	 */
	private void showBackConfirmDialog() {

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (which == DialogInterface.BUTTON_POSITIVE) {

					reportBackButtonClick();

					if (GPayConfig.SINGLETON.getPayUGPayCallback() != null)
						GPayConfig.SINGLETON.getPayUGPayCallback().onBackApprove();

					analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response",
							"cancel_back_button", merchantKey, txnId));

					if (!isFinishing() && !isDestroyed()) {

						finish();
					}

				} else if (which == DialogInterface.BUTTON_NEGATIVE) {

					dialog.dismiss();

					if (GPayConfig.SINGLETON.getPayUGPayCallback() != null)
						GPayConfig.SINGLETON.getPayUGPayCallback().onBackDismiss();
				}
			}
		};

		if (!isFinishing() && !isDestroyed()) {

			AlertDialog.Builder alertDialog = PayUUtils
					.buildAlertDialog(GPayResponseActivity.this,
							dialogClickListener,
							getString(R.string.payu_gpay_ok),
							getString(R.string.payu_gpay_cancel),
							null,
							getString(R.string.payu_gpay_do_you_really_want_to_cancel_the_transaction));

			if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {

				GPayConfig.SINGLETON.getPayUGPayCallback().onBackButton(alertDialog);

				dialog = alertDialog.create();
				dialog.show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 101 is the embedded wallet result and is handled only while the current
		// payment type is IN_APP.
		if (requestCode == 101) {

			if (GPayConfig.SINGLETON.getCurrentPaymentType() == FlowType.IN_APP) {

				switch (resultCode) {

					case Activity.RESULT_OK:

						// The status sits three levels deep:
						// paymentMethodData.tokenizationData.token is a JSON string, its
						// signedMessage is another JSON string, and that string holds
						// paymentMethodDetails.status. Any parse failure reports error code 3.
						String paymentData = WalletUtils.getPaymentDataFromIntent(data);

						PayULogger.logDebug("Payment Data " + paymentData);

						JSONObject jsonObject;
						String paymentType;
						try {
							jsonObject = new JSONObject(paymentData);

							paymentType = jsonObject.optJSONObject("paymentMethodData")
									.getString("type");

							String token = jsonObject.optJSONObject("paymentMethodData")
									.optJSONObject("tokenizationData")
									.optString("token");

							JSONObject tokenObj = new JSONObject(token);

							jsonObject = new JSONObject(tokenObj.optString("signedMessage"));

							PayULogger.logDebug("Status>>>>> " + jsonObject.optJSONObject("paymentMethodDetails")
									.optString("status"));

							handleIntentStatus(jsonObject.optJSONObject("paymentMethodDetails")
									.optString("status"));

							// UPI results may use socket verification; other types such as CARD go
							// straight to HTTP verification.
							if (paymentType.equalsIgnoreCase("UPI")) {

								analytics.log(PayUUtils.buildEventJson(getApplicationContext(),
										"tez_payment_app_response", paymentData, merchantKey, txnId));

								verifyPayment(jsonObject.optJSONObject("paymentMethodDetails")
										.optString("status"), paymentType);

							} else {
								if (!isFinishing() && !isDestroyed()) {

									intentHandler.verifyTransaction(jsonObject.optJSONObject("paymentMethodDetails")
											.optString("status"), null, this, paymentInfo, paymentType);
								}
							}

						} catch (JSONException ex) {
							if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
								GPayConfig.SINGLETON.getPayUGPayCallback().onGpayErrorReceived(3, "Getting incorrect response from Google.");
							}
							ex.printStackTrace();
						}
						break;

					// error result from Google Pay
					case 1:

						// Case 1 equals Activity.RESULT_FIRST_USER. The extras are logged, then
						// the error code is mapped to a status; a missing errorCode defaults to 8,
						// which maps to "internal_error".
						Bundle bundle = data.getExtras();

						if (bundle != null) {

							for (String key : bundle.keySet()) {
								Log.v("PAYU", key + " : " + (bundle.get(key) != null ? bundle.get(key) : "NULL"));
							}
						}

						int errorCode = data.getIntExtra("errorCode", 8);

						String status = errorCodeToStatus(errorCode);

						analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response",
								"failure", merchantKey, txnId));

						if (!isFinishing() && !isDestroyed()) {

							intentHandler.verifyTransaction("fail", status, this, paymentInfo, null);
						}

						break;

					case Activity.RESULT_CANCELED:

						PayULogger.logDebug("Payment Data Cancelled <> ");

						analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response",
								"cancel", merchantKey, txnId));

						if (!isFinishing() && !isDestroyed()) {

							intentHandler.verifyTransaction("cancel", "cancelled", this, paymentInfo, null);
						}

						break;
				}
			}

		} else if (requestCode == 103) {

			if (resultCode == Activity.RESULT_OK && data != null) {

				// Any status other than "success", including a missing extra, is verified as
				// "failure"; a non-OK result or null data is verified as a cancel.
				String status = data.getStringExtra("Status");

				if ("success".equalsIgnoreCase(status)) {

					analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response",
							"success", merchantKey, txnId));

					verifyPayment("success", "INTENT");

					PayULogger.logDebug("Is UpiDisabled ... " + paymentInfo.getSocketParams().getUpiPushDisabled());

					PayULogger.logDebug("Success return");

				} else {

					PayULogger.logDebug("Failure return");

					analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response",
							"failure", merchantKey, txnId));

					verifyPayment("failure", "INTENT");
				}

			} else {

				PayULogger.logDebug("Cancel return");

				analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response",
						"cancel", merchantKey, txnId));

				if (!isFinishing() && !isDestroyed()) {

					intentHandler.verifyTransaction("cancel", "cancelled", this, paymentInfo, null);
				}
			}
		}
	}

	/**
	 * Only an exact, case-sensitive "success" counts as success; every other status is reported as
	 * a failure with the raw response. The activity finishes in both cases.
	 */
	@Override
	public void getSocketResult(String referenceId, String response,
								String status, boolean isCached) {

		if (status.equals("success")) {

			analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "trxn_status_gpay_sdk",
					"success_transaction", merchantKey, txnId));

			if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
				GPayConfig.SINGLETON.getPayUGPayCallback().onPaymentSuccess(response, null);
			}
		} else {

			analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "trxn_status_gpay_sdk",
					"failure_transaction", merchantKey, txnId));

			if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
				GPayConfig.SINGLETON.getPayUGPayCallback().onPaymentFailure(response, null);
			}
		}

		if (!isFinishing() && !isDestroyed()) {

			finish();
		}
	}

	/**
	 * Error code 1003 falls back to HTTP verification with a "success" status. Other codes go to
	 * onPaymentFailure, and the activity is not finished here.
	 */
	@Override
	public void errorReceived(int errorCode, String errorMsg) {

		PayULogger.logDebug("Error Received " + errorMsg);

		if (errorCode == 1003) {

			if (!isFinishing() && !isDestroyed()) {

				intentHandler.verifyTransaction("success", "success", this, paymentInfo, null);
			}
		} else {

			if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
				GPayConfig.SINGLETON.getPayUGPayCallback().onPaymentFailure(errorMsg, null);
			}
		}
	}

	@Override
	public void transactionCancelled() {

		// A cancel reported over the socket is confirmed through HTTP verification with a "cancel"
		// status.
		if (!isFinishing() && !isDestroyed()) {

			intentHandler.verifyTransaction("cancel", null, this, paymentInfo, null);
		}
	}

	@Override
	public void onSocketCreated() {

		// Called once the socket exists; it starts events for this merchant key and txnId, using
		// the merchant's custom dialog view.
		SocketHandler.getInstance().startSocketEvents(merchantKey,
				txnId, this, GPayConfig.SINGLETON.getPayUCustomDialogView());
	}

	/**
	 * Maps a wallet error code to a status string and logs that status. For example, 405 and 412
	 * both give "unsupported_api_version", 409 gives "buyer_account_error", 10 gives
	 * "developer_error", and any other code gives "internal_error".
	 */
	String errorCodeToStatus(int googlePayInternalErrorCode) {

		String errorToStatus;

		switch (googlePayInternalErrorCode) {

			case 10:

				errorToStatus = "developer_error";

				break;

			case 409:

				errorToStatus = "buyer_account_error";

				break;

			case 405:
			case 412:

				errorToStatus = "unsupported_api_version";

				break;

			default:

				errorToStatus = "internal_error";

				break;
		}

		analytics.log(PayUUtils.buildEventJson(getApplicationContext(), "tez_payment_app_response",
				errorToStatus, merchantKey, txnId));

		return errorToStatus;
	}

	@Override
	public void onBackPressed() {

		// While the collect page is open, back press asks for confirmation. Otherwise, when a
		// callback is registered, it reports failure with null payloads and finishes; with no
		// callback, back press does nothing.
		if (webViewActive) {

			showBackConfirmDialog();
		} else {

			if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {

				GPayConfig.SINGLETON.getPayUGPayCallback().onPaymentFailure(null, null);

				if (!isFinishing() && !isDestroyed()) {
					finish();
				}

			}
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		PayULogger.logDebug("Gpay Activity Destroy");
		// Unregisters from the socket handler, matching the registration made in onCreate.
		SocketHandler.getInstance().onActivityDestroyed(this);

		if (dialog != null) {
			dialog.dismiss();
		}

		// onPaymentTerminate is sent on every destroy, including after a success or failure
		// callback has already been sent.
		if (GPayConfig.SINGLETON.getPayUGPayCallback() != null) {
			GPayConfig.SINGLETON.getPayUGPayCallback().onPaymentTerminate();
		}

		if (PayUUtils.progressDialog != null) {
			if (PayUUtils.progressDialog.isShowing()) {
				PayUUtils.progressDialog.dismiss();
			}
		}

		// The progress dialog is a static field shared through PayUUtils, so it is cleared here
		// and a later activity does not reuse a dialog tied to this one.
		PayUUtils.progressDialog = null;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Reports the pause to the socket handler, matching the registration made in onCreate.
		SocketHandler.getInstance().onActivityPaused(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Posts to paytxn on a background thread after the user confirms cancelling via the back button.
	 */
	protected void reportBackButtonClick() {

		// Network I/O must stay off the main thread, so the POST runs on a new thread. It sends
		// the stored cookies for the same host, and only the status code is checked and logged;
		// any exception is printed and not reported to the callback.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					HttpURLConnection connection = new GPayUtils().openPostConnection("https://secure.payu.in/paytxn", null, -1,
							new GPayUtils().getCookies(getApplicationContext(), "https://secure.payu.in"));

					int statusCode = connection.getResponseCode();

					if (statusCode == HttpURLConnection.HTTP_OK) {

						PayULogger.logDebug("BackButtonClick - Successful post to Paytxn");
					} else {

						PayULogger.logDebug("BackButtonClick - UnSuccessful post to Paytxn");
					}

				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		});

		thread.setPriority(Thread.MAX_PRIORITY);

		thread.start();
	}

}
