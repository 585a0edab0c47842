/*
 * Runs the GPay library end to end under Robolectric, with a MerchantApp harness that acts as the
 * merchant activity, its callback log and a gateway the library posts to. Most tests start a
 * payment with merchant.pay or GPay.getInstance().makePayment. Each then plays one route the
 * library picks: the collect WebView, the Google Pay sheet started for result with request code
 * 101, or the UPI intent started with request code 103. The tests check the callback events and
 * what reached the gateway's /_payment and /return/ paths. The static progress dialog and the
 * gateway are reset around every test so that one test's state never reaches the next.
 */
package com.payu.gpay;

import static merchant.MerchantApp.KEY;
import static merchant.MerchantApp.await;
import static merchant.MerchantApp.postData;
import static merchant.MerchantApp.sheetAnswer;
import static merchant.MerchantApp.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.webkit.WebView;

import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;
import com.payu.gpay.handler.GpayWebBridge;
import com.payu.gpay.handler.UpiPaymentHandler;
import com.payu.gpay.util.MerchantPaymentType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import merchant.MerchantApp;
import merchant.PostingWebView;

/**
 * PostingWebView replaces Robolectric's WebView shadow, so the collect page's POST is kept in
 * postedUrl and postedData where the tests can read it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class GPayTest {

    /**
     * A new harness for each test, giving access to the merchant activity, the callback that
     * awaitEvent and has search, the gateway, and the screen opened last.
     */
    private MerchantApp merchant;

    @Before
    public void setUp() throws Exception {
        merchant = new MerchantApp();
        // the library keeps its loader in a static field, which outlives each test's activities
        com.payu.gpay.util.PayUUtils.progressDialog = null;
    }

    @After
    public void tearDown() throws Exception {
        // @After runs even when a test fails, so the gateway is always stopped and its settings,
        // such as merchantVpa or settled results, cannot reach the next test.
        merchant.gateway.stop();
    }

    /**
     * Looks up the object the screen registered as the JavaScript interface "PayU" on wvCollect.
     * Calling its methods stands in for the collect page calling them.
     */
    private GpayWebBridge bridge(GPayResponseActivity screen) {
        return (GpayWebBridge) shadowOf((WebView) screen.findViewById(R.id.wvCollect)).getJavascriptInterface("PayU");
    }

    /**
     * Only the key argument differs between the two calls. KEY initialises, while "OTHER" fails
     * with code 1 and the text that decides availability.
     */
    @Test
    public void availabilityFollowsTheMerchantKey() {
        GPay.getInstance().checkForPaymentAvailability(merchant.activity, merchant.callback, "hash", KEY, "default");
        merchant.awaitEvent("onPaymentInitialisationSuccess");
        GPay.getInstance().checkForPaymentAvailability(merchant.activity, merchant.callback, "hash", "OTHER", "default");
        merchant.awaitEvent("onPaymentInitialisationFailure(1, GPay payment not enabled on this merchant key)");
    }

    /**
     * Google Pay is never installed here, so CARDS_UPI_BOTH takes the collect route and the form
     * is posted to the gateway's /_payment.
     */
    @Test
    public void collectPostsTheFormAndReportsTheBridgeResult() {
        GPayResponseActivity screen = merchant.pay(MerchantPaymentType.CARDS_UPI_BOTH);
        PostingWebView web = Shadow.extract(screen.findViewById(R.id.wvCollect));
        assertEquals(merchant.gateway.url() + "/_payment", web.postedUrl);
        // The posted form must contain txnid=T1 and an sdk_platform JSON array whose first entry
        // is the android platform.
        assertTrue(web.postedData.contains("txnid=T1") && web.postedData.contains("sdk_platform=[{\"platform\":\"android\""));
        // The hash has to arrive with its trailing '=' characters unencoded; a %3D form would fail
        // this contains check.
        assertTrue(web.postedData.contains("hash=abc=="));
        // Both bridge calls feed one event: the success callback gets the onPayuSuccess argument
        // first and the onSuccess argument second, and then the screen finishes.
        bridge(screen).onPayuSuccess("payu");
        bridge(screen).onSuccess("merchant");
        merchant.awaitEvent("onPaymentSuccess(payu, merchant)");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void collectTimesOutOrCancels() {
        GPayResponseActivity screen = merchant.pay(MerchantPaymentType.CARDS_UPI_BOTH);
        // After only onPayuFailure, the main looper is advanced 101 seconds before the failure is
        // awaited, and the event carries null in the second slot.
        bridge(screen).onPayuFailure("payu");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(101));
        merchant.awaitEvent("onPaymentFailure(payu, null)");

        GPayResponseActivity cancelled = merchant.pay(MerchantPaymentType.CARDS_UPI_BOTH);
        // onCancel finishes the screen with RESULT_CANCELED and stores the cancel text in the
        // result intent under the payu_network_result string resource name.
        bridge(cancelled).onCancel("stopped");
        await(cancelled::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertEquals("stopped", shadowOf(cancelled).getResultIntent().getStringExtra(cancelled.getString(R.string.payu_network_result)));
    }

    @Test
    public void inAppUpiPaysAndVerifiesOverHttp() throws Exception {
        // Google Pay is installed and ready for UPI, so UPI_ONLY opens the in-app sheet instead of
        // the collect page.
        merchant.installGooglePay(true, "UPI");
        GPayResponseActivity screen = merchant.pay(MerchantPaymentType.UPI_ONLY);
        // The gateway must see both in-app markers next to each other, in this order.
        assertTrue(merchant.posted("/_payment").contains("txn_s2s_flow=2&sdk_flow_type=INAPP"));
        // The sheet is started for result with request code 101, and its paymentDataRequest extra
        // carries the request JSON read below.
        ShadowActivity.IntentForResult sheet = startedForResult(screen, 101);
        org.json.JSONObject request = new org.json.JSONObject(sheet.intent.getStringExtra("paymentDataRequest"));
        org.json.JSONObject upi = request.getJSONArray("allowedPaymentMethods").getJSONObject(0);
        assertEquals(1, request.getJSONArray("allowedPaymentMethods").length());
        // The payee VPA, reference REFT1, amount "10.00" with two decimals and the note naming
        // merchant and order are all compared as exact strings.
        assertEquals("merchantkey@upi", upi.getJSONObject("parameters").getString("payeeVpa"));
        assertEquals("REFT1", upi.getJSONObject("parameters").getString("transactionReferenceId"));
        assertEquals("10.00", request.getJSONObject("transactionInfo").getString("totalPrice"));
        assertEquals("Merchant MERCHANTKEY Order Id T1", request.getJSONObject("transactionInfo").getString("transactionNote"));
        // A successful UPI answer triggers HTTP verification: the return URL receives
        // action=finish, failureReason=null and gpay_paymentType=UPI, and the merchant gets the
        // server's JSON as success.
        shadowOf(screen).receiveResult(sheet.intent, Activity.RESULT_OK, sheetAnswer("UPI", "SUCCESS"));
        merchant.awaitEvent("onPaymentSuccess({\"result\":{\"status\":\"success\"");
        assertTrue(merchant.posted("/return/REFT1").contains("action=finish&failureReason=null&gpay_paymentType=UPI"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cardsReadyOpenTheSheetWithCards() throws Exception {
        // Ready for CARD only, so CARDS_ONLY posts sdk_flow_type=GPAYCARDS and the first method in
        // the sheet request is CARD.
        merchant.installGooglePay(true, "CARD");
        GPayResponseActivity screen = merchant.pay(MerchantPaymentType.CARDS_ONLY);
        assertTrue(merchant.posted("/_payment").contains("sdk_flow_type=GPAYCARDS"));
        ShadowActivity.IntentForResult sheet = startedForResult(screen, 101);
        org.json.JSONObject card = new org.json.JSONObject(sheet.intent.getStringExtra("paymentDataRequest"))
                .getJSONArray("allowedPaymentMethods").getJSONObject(0);
        assertEquals("CARD", card.getString("type"));
        // With the gateway's default networks, cards allow VISA then MASTERCARD, and tokenization
        // passes the merchant key as gatewayMerchantId.
        assertEquals("[\"VISA\",\"MASTERCARD\"]", card.getJSONObject("parameters").getJSONArray("allowedCardNetworks").toString());
        assertEquals(KEY, card.getJSONObject("tokenizationSpecification").getJSONObject("parameters").getString("gatewayMerchantId"));
        shadowOf(screen).receiveResult(sheet.intent, Activity.RESULT_OK, sheetAnswer("CARD", "SUCCESS"));
        merchant.awaitEvent("onPaymentSuccess");
    }

    @Test
    public void bothReadyOfferUpiAndCardsWithCcMeaningVisaAndMastercard() throws Exception {
        merchant.installGooglePay(true, "UPI", "CARD");
        // "CC,AMEX" is expected to yield exactly ["VISA","MASTERCARD"]: CC expands to those two
        // and AMEX does not appear. UPI stays first in the methods array.
        merchant.gateway.allowedCardNetworks = "CC,AMEX";
        GPayResponseActivity screen = merchant.pay(MerchantPaymentType.CARDS_UPI_BOTH);
        assertTrue(merchant.posted("/_payment").contains("sdk_flow_type=GPAYCARDS"));
        org.json.JSONArray methods = new org.json.JSONObject(startedForResult(screen, 101).intent.getStringExtra("paymentDataRequest"))
                .getJSONArray("allowedPaymentMethods");
        assertEquals("UPI", methods.getJSONObject(0).getString("type"));
        assertEquals("[\"VISA\",\"MASTERCARD\"]", methods.getJSONObject(1).getJSONObject("parameters").getJSONArray("allowedCardNetworks").toString());
    }

    @Test
    public void notReadyInAppUsesTheUpiIntent() {
        // Installed but ready for no method, so the flow falls back to the UPI intent, and the
        // gateway sees sdk_flow_type=INTENT.
        merchant.installGooglePay(true);
        GPayResponseActivity screen = merchant.pay(MerchantPaymentType.CARDS_UPI_BOTH);
        assertTrue(merchant.posted("/_payment").contains("sdk_flow_type=INTENT"));
        ShadowActivity.IntentForResult upi = startedForResult(screen, 103);
        // The whole URI is compared as one literal string, so parameter order, unencoded spaces
        // and the note's exact spacing are all fixed here.
        assertEquals("upi://pay?pa=merchantkey@upi&pn=Merchant MERCHANTKEY&am=10.00&tr=REFT1&tid=T1&tn=Merchant MERCHANTKEY Order Id  T1",
                upi.intent.getData().toString());
        // The UPI app's answer is read from the "Status" extra; SUCCESS leads to onPaymentSuccess.
        shadowOf(screen).receiveResult(upi.intent, Activity.RESULT_OK, new Intent().putExtra("Status", "SUCCESS"));
        merchant.awaitEvent("onPaymentSuccess");

        GPayResponseActivity cancelled = merchant.pay(MerchantPaymentType.UPI_ONLY);
        // A cancelled intent with no data reports a failure and posts cancelTxn with
        // failureReason=cancelled to the return URL.
        shadowOf(cancelled).receiveResult(startedForResult(cancelled, 103).intent, Activity.RESULT_CANCELED, null);
        merchant.awaitEvent("onPaymentFailure");
        assertTrue(merchant.posted("/return/REFT1").contains("action=cancelTxn&failureReason=cancelled"));

        // a readiness check that fails counts as not ready
        merchant.failGooglePayReadiness();
        // Readiness is not asserted here; the test only requires that the intent with request code
        // 103 was started.
        startedForResult(merchant.pay(MerchantPaymentType.CARDS_UPI_BOTH), 103);

        // Google Pay removed before the screen opens: error 103
        GPay.getInstance().makePayment(merchant.activity, postData("T2"), merchant.callback, KEY, null, MerchantPaymentType.UPI_ONLY);
        shadowOf(merchant.activity.getPackageManager()).deletePackage(PaymentsClient.GOOGLE_PAY_PACKAGE);
        merchant.openScreen();
        merchant.awaitEvent("onGpayErrorReceived(103, Unable to find Gpay UPI App.)");
    }

    @Test
    public void notReadyWithoutUpiAppCollectsAndCardsOnlyFails() {
        // No UPI app is installed: UPI_ONLY opens the screen with paymentway "collect".
        merchant.installGooglePay(false);
        GPay.getInstance().makePayment(merchant.activity, postData("T1"), merchant.callback, KEY, null, MerchantPaymentType.UPI_ONLY);
        assertEquals("collect", merchant.openScreen().getIntent().getStringExtra("paymentway"));

        // CARDS_ONLY with no UPI app fails with code 3 instead of opening a screen.
        GPay.getInstance().makePayment(merchant.activity, postData("T2"), merchant.callback, KEY, null, MerchantPaymentType.CARDS_ONLY);
        merchant.awaitEvent("onGpayErrorReceived(3, Gpay can't initiate card payments.");
    }

    @Test
    public void makePaymentErrorsReachTheMerchant() {
        merchant.installGooglePay(true, "UPI");
        // A key the gateway rejects comes back as code 3 with the gateway's message.
        GPay.getInstance().makePayment(merchant.activity, "key=OTHER&txnid=T1&amount=1", merchant.callback, "OTHER", null, MerchantPaymentType.UPI_ONLY);
        merchant.awaitEvent("onGpayErrorReceived(3, Invalid merchant key or amount)");
        // Post data without txnid is reported as code 2.
        GPay.getInstance().makePayment(merchant.activity, "key=" + KEY + "&amount=1", merchant.callback, KEY, null, MerchantPaymentType.UPI_ONLY);
        merchant.awaitEvent("onGpayErrorReceived(2, Please check input data.)");
        // An empty VPA for KEY makes the merchant data unusable, which is reported as code 3.
        merchant.gateway.merchantVpa.put(KEY, "");
        merchant.pay(MerchantPaymentType.UPI_ONLY);
        merchant.awaitEvent("onGpayErrorReceived(3, Merchant Info Not present.)");
    }

    @Test
    public void backAsksOnTheCollectPageAndFailsElsewhere() {
        GPayResponseActivity screen = merchant.pay(MerchantPaymentType.CARDS_UPI_BOTH);
        // On the collect page, back asks first: onBackButton fires and a confirmation dialog is
        // shown.
        screen.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(merchant.callback.has("onBackButton"));
        assertTrue(dialog.isShowing());
        // The negative button reports onBackDismiss and keeps the screen open; idle() runs the
        // click's posted work before the check. The positive button below reports onBackApprove
        // and finishes the screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(merchant.callback.has("onBackDismiss") && !screen.isFinishing());
        screen.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(merchant.callback.has("onBackApprove") && screen.isFinishing());

        merchant.installGooglePay(true, "UPI");
        GPayResponseActivity inApp = merchant.pay(MerchantPaymentType.UPI_ONLY);
        // On the in-app route, back does not ask. It reports a failure with null in both slots and
        // finishes the screen.
        inApp.onBackPressed();
        assertTrue(merchant.callback.has("onPaymentFailure(null, null)") && inApp.isFinishing());
        // Destroying the last opened screen reports onPaymentTerminate.
        merchant.screen.destroy();
        assertTrue(merchant.callback.has("onPaymentTerminate"));
    }

    @Test
    public void pushVerificationReportsTheServersAnswer() {
        merchant.installGooglePay(true, "UPI");
        // upiPushDisabled "0" turns on push verification. A pushed success is reported with the
        // txnid and null, and nothing is posted to any /return/ path.
        merchant.gateway.upiPushDisabled = "0";
        merchant.answerSheet(MerchantPaymentType.UPI_ONLY, Activity.RESULT_OK, sheetAnswer("UPI", "SUCCESS"));
        merchant.awaitEvent("onPaymentSuccess(T1, null)");
        assertNull(merchant.posted("/return/"));

        // A pushed failure for T1 is reported as onPaymentFailure with the txnid and null.
        merchant.gateway.settle("T1", "failure");
        merchant.answerSheet(MerchantPaymentType.UPI_ONLY, Activity.RESULT_OK, sheetAnswer("UPI", "SUCCESS"));
        merchant.awaitEvent("onPaymentFailure(T1, null)");

        // A pushed cancellation also leads to a cancelTxn post on the return URL, so the test
        // waits until something reaches /return/.
        merchant.gateway.settle("T1", "cancelled");
        merchant.answerSheet(MerchantPaymentType.UPI_ONLY, Activity.RESULT_OK, sheetAnswer("UPI", "SUCCESS"));
        await(() -> merchant.posted("/return/") != null);
        assertTrue(merchant.posted("/return/REFT1").contains("action=cancelTxn"));
    }

    @Test
    public void pushErrorFallsBackToHttpVerification() throws Exception {
        merchant.installGooglePay(true, "UPI");
        merchant.gateway.upiPushDisabled = "0";
        // With the push channel closed, the result falls back to HTTP verification: finish with
        // failureReason=success is posted and the server JSON is reported as success.
        merchant.gateway.closePush();
        merchant.answerSheet(MerchantPaymentType.UPI_ONLY, Activity.RESULT_OK, sheetAnswer("UPI", "SUCCESS"));
        merchant.awaitEvent("onPaymentSuccess({\"result\"");
        assertTrue(merchant.posted("/return/REFT1").contains("action=finish&failureReason=success"));
    }

    @Test
    public void sheetCancelOrErrorVerifiesAsCancelOrFailure() {
        merchant.installGooglePay(true, "UPI");
        // A cancelled sheet becomes a failure callback and a cancelTxn post with
        // failureReason=cancelled.
        merchant.answerSheet(MerchantPaymentType.UPI_ONLY, Activity.RESULT_CANCELED, null);
        merchant.awaitEvent("onPaymentFailure");
        assertTrue(merchant.posted("/return/REFT1").contains("action=cancelTxn&failureReason=cancelled"));

        // Result code 1 with errorCode 409 becomes failTxn with buyer_account_error, the same text
        // mapErrorToStatus gives for 409.
        merchant.answerSheet(MerchantPaymentType.UPI_ONLY, 1, new Intent().putExtra("errorCode", 409));
        await(() -> merchant.posted("/return/REFT1").contains("failTxn"));
        assertTrue(merchant.posted("/return/REFT1").contains("action=failTxn&failureReason=buyer_account_error"));
    }

    @Test
    public void wrapperForwardsEveryCallbackAndReadsTheKeyFromThePostData() {
        merchant.installGooglePay(true, "UPI");
        GPayWrapper wrapper = new GPayWrapper(merchant.callback);
        wrapper.checkForPaymentAvailability(merchant.activity, "hash", KEY, "default");
        merchant.awaitEvent("onPaymentInitialisationSuccess");
        // No key is passed: the wrapper reads key=KEY from the post data, and the screen receives
        // it as the merchantKey extra.
        wrapper.makePayment(merchant.activity, postData("T1"), null);
        GPayResponseActivity screen = merchant.openScreen();
        assertEquals(KEY, screen.getIntent().getStringExtra("merchantKey"));
        shadowOf(screen).receiveResult(startedForResult(screen, 101).intent, Activity.RESULT_OK, sheetAnswer("UPI", "SUCCESS"));
        merchant.awaitEvent("onPaymentSuccess");
    }

    @Test
    public void responsesAndErrorCodesAreRead() {
        GPayProcessor processor = new GPayProcessor();
        assertEquals("denied", processor.parseErrorMessage("{\"error\":\"E1\",\"message\":\"denied\"}"));
        assertEquals("bad key", processor.parseErrorMessage("{\"status\":0,\"msg\":\"bad key\"}"));
        assertNull(processor.parseErrorMessage("{\"status\":1}"));
        // Text that is not JSON and null input each give a fixed message instead of an exception;
        // {"status":1} gives null because it holds no error.
        assertEquals("Something went wrong while fetching merchant data from PayU.", processor.parseErrorMessage("<html>"));
        assertEquals("Payment Response is null.", processor.parseErrorMessage(null));
        // A upi block holding only PPINTENT does not count as support, and unparseable text
        // returns false instead of throwing.
        assertFalse(com.payu.gpay.util.PayUUtils.isTezSupported("{\"ibiboCodes\":{\"upi\":{\"PPINTENT\":{}}}}"));
        assertFalse(com.payu.gpay.util.PayUUtils.isTezSupported("not json"));

        GPayResponseActivity screen = merchant.pay(MerchantPaymentType.CARDS_UPI_BOTH);
        // These four codes fix the status text that mapErrorToStatus returns.
        assertEquals("buyer_account_error", screen.mapErrorToStatus(409));
        assertEquals("developer_error", screen.mapErrorToStatus(10));
        assertEquals("unsupported_api_version", screen.mapErrorToStatus(412));
        assertEquals("internal_error", screen.mapErrorToStatus(7));
    }

    @Test
    public void allowedCardNetworksCrossAParcelAndAHandlerOfAClosedScreenStillVerifies() {
        PaymentDetails details = new PaymentDetails();
        // The comma list survives writeToParcel and CREATOR unchanged; setDataPosition(0) rewinds
        // the parcel so reading starts at the first written field.
        details.setAllowedCardNetworks("VISA,MAST");
        details.setReturnUrl(merchant.gateway.url() + "/return/REFT1");
        Parcel parcel = Parcel.obtain();
        details.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PaymentDetails copy = PaymentDetails.CREATOR.createFromParcel(parcel);
        assertEquals("VISA,MAST", copy.getAllowedCardNetworks());

        GPayResponseActivity closed = merchant.pay(MerchantPaymentType.CARDS_UPI_BOTH);
        // The handler wraps a screen that has already finished. Verification still reaches the
        // callback through merchant.activity, using the return URL of the copy read back from the
        // parcel.
        closed.finish();
        new UpiPaymentHandler(closed, postData("T1")).verifyTransaction("success", null, merchant.activity, copy, "CARD");
        merchant.awaitEvent("onPaymentSuccess");
    }
}
