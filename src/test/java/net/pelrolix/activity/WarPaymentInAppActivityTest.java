/*
 * Runs WarPaymentInAppActivity against the billing client in stubs/com/android/billingclient/api
 * and a local SelfGuideService that records registered payments. Each test buys an item, runs the
 * looper until the activity finishes and reads its result code: 902 for an unpaid flow, 901 for a
 * paid one, 909 for a billing error. A paid flow must also be consumed in the store and registered
 * with the course price and the session as the user.
 */
package net.pelrolix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;

import insedu.apiclass.PelrolixConfig;

import java.util.Map;

import net.pelrolix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.SelfGuideService;

@RunWith(RobolectricTestRunner.class)
public class WarPaymentInAppActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SelfGuideService service;

    @Before
    public void fillConfigAsTheListScreen() throws Exception {
        PelrolixConfig config = PelrolixConfig.instance();
        config.getGlobalEC().clear();
        PelrolixConfig.GlobalEC edu = new PelrolixConfig.GlobalEC();
        edu.g_edu_code = "E001";
        // The price is kept as text and must come back unchanged as paid_amount.
        edu.g_edu_price = "3300";
        config.getGlobalEC().add(edu);
        config.getGlobalCP().g_EduListIndex = 0;
        config.getGlobalUC().g_session_code = "S100";
        // Started fresh for each test and stopped in stopService, so payments recorded by one test
        // do not reach another.
        service = new SelfGuideService(0, app.getString(R.string.aes_key)).start();
        config.setPrefixURL("http://127.0.0.1:" + service.port() + "/");
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Starts the purchase of the item and runs it until the activity finishes; gives its result. */
    private int buy(String item) throws InterruptedException {
        Intent intent = new Intent(app, WarPaymentInAppActivity.class).putExtra("what_item", item);
        WarPaymentInAppActivity activity = Robolectric.buildActivity(WarPaymentInAppActivity.class, intent).setup().get();
        // Billing answers are posted to the main looper, so the looper must run until the activity
        // finishes; after ten seconds the next assertion fails.
        MainLooper.runUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void unpaidPurchaseIsNotRegistered() throws Exception {
        // No payNextFlow call, so the flow answers USER_CANCELED and nothing may be registered.
        assertEquals(902, buy("edu_E001"));
        assertTrue(service.payments.isEmpty());
    }

    @Test
    public void paidPurchaseIsConsumedAndRegistered() throws Exception {
        // Only the next launchBillingFlow pays; the flag resets after one use.
        BillingClient.payNextFlow();
        assertEquals(901, buy("edu_E001"));

        assertEquals(1, service.payments.size());
        Map<String, String> payment = service.payments.get(0);
        assertEquals("3300", payment.get("paid_amount"));
        assertEquals("1", payment.get("use_limit_amt"));
        assertEquals("E001", payment.get("edu_code"));
        assertEquals("S100", payment.get("user_code"));
        assertEquals("android_in_app", payment.get("pay_method"));
        BillingClient store = BillingClient.newBuilder(app).setListener((result, purchases) -> { }).build();
        // An empty list of purchases shows the paid purchase was consumed; the client's unconsumed
        // list is static, so a purchase left there would be seen across tests.
        assertTrue(store.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
    }

    @Test
    public void itemWithoutDetailsIsABillingError() throws Exception {
        // An empty item name gets no item details, which the activity treats as a billing error.
        assertEquals(909, buy(""));
        // The toast shows code -60 as the activity formats it into war_165.
        assertEquals(app.getString(R.string.war_165, -60), ShadowToast.getTextOfLatestToast());
    }
}
