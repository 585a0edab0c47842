package merchant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;
import com.google.android.apps.nbu.paisa.inapp.client.api.WalletUtils;
import com.payu.gpay.GPay;
import com.payu.gpay.GPayResponseActivity;
import com.payu.gpay.callbacks.PayUGPayCallback;
import com.payu.gpay.util.MerchantPaymentType;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.GatewayStandIn;

/**
 * A merchant app under Robolectric, shared by the example and the parts' tests: its activity, the gateway
 * stand-in its meta-data points at, the Google Pay stand-in package, and a callback that records every event.
 */
public class MerchantApp {

    public static final String KEY = "MERCHANTKEY";
    public final GatewayStandIn gateway;
    public final Activity activity;
    public final Events callback = new Events();
    /** The last screen opened, to pause or destroy it. */
    public ActivityController<GPayResponseActivity> screen;

    public MerchantApp() throws IOException {
        gateway = new GatewayStandIn(KEY);
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString("payu_web_service_url", gateway.url());
        info.metaData.putString("payu_post_url", gateway.url());
        // a device with memory, as the analytics events report it
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Installs the Google Pay stand-in, ready in-app for the given types ("UPI", "CARD"), and whether it takes UPI intents. */
    public void installGooglePay(boolean takesUpiIntents, String... readyTypes) {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PaymentsClient.GOOGLE_PAY_PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = new Bundle();
        for (String type : readyTypes) {
            info.applicationInfo.metaData.putBoolean(type, true);
        }
        packages.installPackage(info);
        if (takesUpiIntents) {
            ComponentName pay = new ComponentName(info.packageName, info.packageName + ".UpiPayActivity");
            packages.addActivityIfNotPresent(pay);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("upi");
            packages.addIntentFilterForActivity(pay, filter);
        }
    }

    /** Takes the in-app service (its meta-data) away from the installed Google Pay stand-in, so its readiness checks fail. */
    public void failGooglePayReadiness() {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PaymentsClient.GOOGLE_PAY_PACKAGE).applicationInfo.metaData = null;
    }

    public static String postData(String txnId) {
        return "key=" + KEY + "&txnid=" + txnId + "&amount=10.00&productinfo=Book&firstname=Asha&email=asha@example.com&hash=abc==";
    }

    /** Runs the main looper until the condition holds, while the network and socket threads work. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The library's screen, as the merchant's activity opened it. */
    public GPayResponseActivity openScreen() {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                && started[0].getComponent() != null
                && GPayResponseActivity.class.getName().equals(started[0].getComponent().getClassName()));
        screen = Robolectric.buildActivity(GPayResponseActivity.class, started[0]).setup();
        return screen.get();
    }

    /** Pays with the merchant's post data for txn T1, and returns the screen the library opened. */
    public GPayResponseActivity pay(MerchantPaymentType type) {
        GPay.getInstance().makePayment(activity, postData("T1"), callback, KEY, null, type);
        return openScreen();
    }

    /** Pays in the payment sheet and returns the screen once the sheet has answered. */
    public GPayResponseActivity answerSheet(MerchantPaymentType type, int resultCode, Intent answer) {
        GPayResponseActivity screen = pay(type);
        shadowOf(screen).receiveResult(startedForResult(screen, 101).intent, resultCode, answer);
        return screen;
    }

    public void awaitEvent(String prefix) {
        await(() -> callback.has(prefix));
    }

    /** The last request the gateway received on a path starting with this prefix, as "path body". */
    public String posted(String pathPrefix) {
        return gateway.received.stream().filter(r -> r.startsWith(pathPrefix)).reduce((a, b) -> b).orElse(null);
    }

    /** What the screen started for result with this request code: the payment sheet (101) or a UPI app (103). */
    public static ShadowActivity.IntentForResult startedForResult(Activity screen, int requestCode) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(() -> (started[0] = shadowOf(screen).getNextStartedActivityForResult()) != null
                && started[0].requestCode == requestCode && started[0].intent.getComponent() == null);
        return started[0];
    }

    /** The payment sheet's answer: payment data of the given type with the given status. */
    public static Intent sheetAnswer(String type, String status) {
        String signedMessage = "{\"paymentMethodDetails\":{\"status\":\"" + status + "\"}}";
        String token = "{\"signedMessage\":" + JSONObject.quote(signedMessage) + "}";
        String data = "{\"paymentMethodData\":{\"type\":\"" + type + "\",\"tokenizationData\":{\"token\":"
                + JSONObject.quote(token) + "}}}";
        return new Intent().putExtra(WalletUtils.PAYMENT_DATA_EXTRA, data);
    }

    /** Records each callback as "name(arg, ...)"; also the handler a GPayWrapper forwards to. */
    public static class Events extends PayUGPayCallback implements InvocationHandler {
        public final List<String> list = new CopyOnWriteArrayList<>();

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            record(method.getName(), args == null ? new Object[0] : args);
            return null;
        }

        private void record(String name, Object... args) {
            String event = name + Arrays.toString(args).replace('[', '(').replace(']', ')');
            list.add(event);
            System.out.println("callback: " + event);
        }

        public boolean has(String prefix) {
            return list.stream().anyMatch(event -> event.startsWith(prefix));
        }

        @Override
        public void onPaymentSuccess(String payuResponse, String merchantResponse) {
            record("onPaymentSuccess", payuResponse, merchantResponse);
        }

        @Override
        public void onPaymentFailure(String payuResponse, String merchantResponse) {
            record("onPaymentFailure", payuResponse, merchantResponse);
        }

        @Override
        public void onPaymentInitialisationSuccess() {
            record("onPaymentInitialisationSuccess");
        }

        @Override
        public void onPaymentInitialisationFailure(int errorCode, String description) {
            record("onPaymentInitialisationFailure", errorCode, description);
        }

        @Override
        public void onGpayErrorReceived(int errorCode, String description) {
            record("onGpayErrorReceived", errorCode, description);
        }

        @Override
        public void onBackButton(AlertDialog.Builder builder) {
            record("onBackButton");
        }

        @Override
        public void onBackApprove() {
            record("onBackApprove");
        }

        @Override
        public void onBackDismiss() {
            record("onBackDismiss");
        }

        @Override
        public void onPaymentTerminate() {
            record("onPaymentTerminate");
        }
    }
}
