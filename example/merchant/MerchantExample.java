package merchant;

import com.payu.gpay.GPay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: a merchant app checks that Google Pay is enabled for its key, then pays in-app with UPI,
 * against the gateway stand-in and the Google Pay stand-in, printing every callback.
 * Run it for a part with: mvn -q test -pl NNN_part -am -Dtest=MerchantExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantExample {

    @Test
    public void payWithGooglePay() throws Exception {
        MerchantApp merchant = new MerchantApp();
        merchant.installGooglePay(true, "UPI");

        GPay.getInstance().checkForPaymentAvailability(merchant.activity, merchant.callback, "hash", MerchantApp.KEY, "default");
        MerchantApp.await(() -> merchant.callback.has("onPaymentInitialisation"));

        GPay.getInstance().makePayment(merchant.activity, MerchantApp.postData("txn" + System.nanoTime()), merchant.callback, MerchantApp.KEY, null);
        android.app.Activity screen = merchant.openScreen();
        // The Google Pay stand-in's payment sheet opens; the payer approves.
        shadowOf(screen).receiveResult(MerchantApp.startedForResult(screen, 101).intent,
                android.app.Activity.RESULT_OK, MerchantApp.sheetAnswer("UPI", "SUCCESS"));
        MerchantApp.await(() -> merchant.callback.has("onPaymentSuccess") || merchant.callback.has("onPaymentFailure"));
        merchant.gateway.stop();
    }
}
