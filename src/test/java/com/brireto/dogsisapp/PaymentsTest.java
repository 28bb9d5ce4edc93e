/*
 * Runs MainActivity against the BillingClient stub and a local PortalServer whose address is
 * stored as portal_url. It follows a subscription from the price query through purchase, saving,
 * sending to the portal, acknowledgement and confirmation. Purchases are kept in SharedPreferences
 * under lastPayId and the numbered keys pay_token_N, pay_sku_N, pay_orderid_N, pay_state_N and
 * pay_consume_N. The page learns of a finished payment through odeme_tamamlandi(). Portal requests
 * run on their own threads, so await() alternates idling the main looper with real sleeps until a
 * condition holds.
 */
package com.brireto.dogsisapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    private static final String PAID = "javascript:odeme_tamamlandi()";

    private PortalServer portal;
    private SharedPreferences prefs;

    @Before
    public void startPortal() throws Exception {
        // The stub keeps purchases and launched flows in static fields for the whole process, so
        // each test clears them first.
        BillingClient.resetStore();
        portal = new PortalServer();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit rather than apply, so the address is written before the activity reads it.
        prefs.edit().putString("portal_url", portal.url()).commit();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three simulated seconds give the delayed price query time to reach the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    private static WebInterface bridge(MainActivity activity) {
        return (WebInterface) shadowOf(activity.browser1).getJavascriptInterface("mobilapp");
    }

    private static ShadowRecordingWebView web(MainActivity activity) {
        return Shadow.extract(activity.browser1);
    }

    /** Runs the main looper until the condition holds, while the app's requests run on their own threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms looper time plus a 10 ms real sleep, about 5 seconds of wall
        // time, before the final assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private MainActivity buyPaid(String productId) throws InterruptedException {
        MainActivity activity = start();
        // Only the next flow is paid, and the stub clears the flag once it is used.
        BillingClient.payNextFlow();
        bridge(activity).BuyPremium("user-7", productId);
        // Waits until the page is told the payment is done, which needs the portal's reply from
        // another thread.
        await(() -> web(activity).loadedUrls.contains(PAID));
        return activity;
    }

    @Test
    public void pricesReachThePageInOrder() {
        MainActivity activity = start();

        // The six prices must reach the page in exactly this order and format.
        assertTrue(web(activity).loadedUrls.contains(
                "javascript:fiyat_ayarla('₺29,99', '₺49,99', '₺69,99', '₺89,99', '₺149,99', '₺199,99')"));
    }

    @Test
    public void buyLaunchesTheChosenProductOnceWithinThreeSeconds() {
        MainActivity activity = start();

        bridge(activity).BuyPremium("user-7", "com.brireto.m2");
        // m3 comes within three seconds of m2 and must not launch a second flow.
        bridge(activity).BuyPremium("user-7", "com.brireto.m3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        bridge(activity).BuyPremium("user-7", "com.brireto.y9");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, BillingClient.launchedFlows.size());
        assertEquals("com.brireto.m2", BillingClient.launchedFlows.get(0).getProductId());
        assertEquals("user-7", BillingClient.launchedFlows.get(0).getObfuscatedAccountId());
        // The unpaid flow ends USER_CANCELED in the stub, so nothing is saved and lastPayId stays
        // 0.
        assertEquals(0, prefs.getInt("lastPayId", 0));
    }

    @Test
    public void paidSubscriptionIsSavedSentAcknowledgedAndConfirmed() throws Exception {
        MainActivity activity = buyPaid("com.brireto.w2");

        String token = prefs.getString("pay_token_1", "-");
        assertEquals(1, prefs.getInt("lastPayId", 0));
        assertEquals("com.brireto.w2", prefs.getString("pay_sku_1", "-"));
        // Order ids made by the stub's flows begin with GPA.
        assertTrue(prefs.getString("pay_orderid_1", "-").startsWith("GPA."));
        // Still false right after payment; the check below waits for it to turn true.
        assertFalse(prefs.getBoolean("pay_state_1", true));
        assertTrue(prefs.getBoolean("pay_consume_1", false));
        // The portal keys the payments it records by purchase token.
        assertEquals("com.brireto.w2", portal.payments.get(token).get("sku"));
        assertEquals("a1b2c3d4e5f60718", portal.payments.get(token).get("android_id"));
        List<Purchase> owned = new ArrayList<>();
        // A second client sees the same purchases because the stub keeps them in a static list.
        BillingClient.newBuilder(activity).build().queryPurchasesAsync(null, (result, purchases) -> owned.addAll(purchases));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(owned.get(0).isAcknowledged());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> prefs.getBoolean("pay_state_1", false));
        // Counts portal requests once confirmed, then lets ten simulated seconds and 200 ms of
        // real time pass; the count must not grow after confirmation.
        int requests = portal.requests.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(200);
        assertEquals(requests, portal.requests.size());
    }

    @Test
    public void subscriptionFoundAtStartIsSavedAndSent() throws Exception {
        buyPaid("com.brireto.m1");
        String token = prefs.getString("pay_token_1", "-");
        // Clears the saved payments but keeps portal_url, so the new activity can learn of the
        // purchase only from the store.
        prefs.edit().clear().putString("portal_url", portal.url()).commit();
        portal.payments.clear();

        MainActivity activity = start();
        await(() -> web(activity).loadedUrls.contains(PAID));

        // A purchase found in the store is saved with the fixed order id GPA.RESTORE-OLD-PAYMENTS,
        // not the store's own.
        assertEquals("GPA.RESTORE-OLD-PAYMENTS", prefs.getString("pay_orderid_1", "-"));
        assertEquals(token, prefs.getString("pay_token_1", "-"));
        assertEquals("com.brireto.m1", portal.payments.get(token).get("sku"));
    }

    @Test
    public void restoreResendsAndSavesTheHistoryOnce() throws Exception {
        MainActivity activity = buyPaid("com.brireto.w3");
        String token = prefs.getString("pay_token_1", "-");
        // Emptied so RestoreOldPayments has to send the token again.
        portal.payments.clear();

        bridge(activity).RestoreOldPayments();
        await(() -> portal.payments.containsKey(token));
        // Restoring a purchase that is already saved does not add a second record.
        assertEquals(1, prefs.getInt("lastPayId", 0));

        prefs.edit().clear().putString("portal_url", portal.url()).commit();
        // With the app's records gone, the restore saves the purchase from the store's history as
        // record 1.
        bridge(activity).RestoreOldPayments();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPA.RESTORE-OLD-PAYMENTS", prefs.getString("pay_orderid_1", "-"));
        assertEquals(token, prefs.getString("pay_token_1", "-"));
    }

    @Test
    public void portalAnswerZeroLeavesThePageUntold() throws Exception {
        MainActivity activity = start();
        // A saved, unconfirmed payment whose token this test's portal has not recorded.
        prefs.edit().putInt("lastPayId", 1).putBoolean("pay_state_1", false).putString("pay_token_1", "t-1").commit();

        bridge(activity).RestoreOldPayments();
        // Waits for the request to reach the portal, then gives its reply time to return and be
        // handled on the main thread.
        await(() -> portal.requests.size() > 0);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(web(activity).loadedUrls.contains(PAID));
    }
}
