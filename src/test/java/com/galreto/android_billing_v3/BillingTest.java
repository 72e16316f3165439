/*
 * Drives FBNBillingClient through its static entry points against PlayStore and checks what
 * reaches the engine by reading the recorded EngineCalls as strings. Each test starts a fresh game
 * and registers two products; ghost_pack is asked for but never added, so details come back for
 * two of three SKUs. The store's payment state decides each buy: left unset it gives no purchase,
 * while PURCHASED and PENDING create one. Billing work runs on the main looper, so each call is
 * followed by GameHost.idle before asserting.
 */
package com.galreto.android_billing_v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.galreto.GameHost;
import com.galreto.engine.standin.EngineCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * ghost_pack is never added to the store, so any request for all three finds only two.
     */
    private static final String[] SKUS = {"gems_100", "coins_500", "ghost_pack"};

    @Before
    public void startGame() {
        GameHost.start();
        PlayStore.addProduct("gems_100", "100 gems", "A pile of gems", "$0.99", "USD");
        PlayStore.addProduct("coins_500", "500 coins", "A bag of coins", "1,99", "EUR");
    }

    /**
     * Renders each recorded call with its toString, so assertions compare the exact argument text.
     */
    private static List<String> calls(String name) {
        List<String> found = new ArrayList<>();
        for (EngineCalls.Call call : EngineCalls.of(name)) found.add(call.toString());
        return found;
    }

    private static void buy(String sku) {
        // idle then runs the flow and every callback it queues on the main looper.
        FBNBillingClient.startPurchase(sku);
        GameHost.idle();
    }

    /** Details cached and the store paying: the first purchase flow of sku completes. */
    private static void owned(String sku) {
        // The details query must come first: firstPurchaseWithoutDetailsOnlyQueriesThem shows that
        // a buy without cached details buys nothing.
        FBNBillingClient.requestPurchasesInfo(SKUS);
        GameHost.idle();
        PlayStore.setPayment(Purchase.PurchaseState.PURCHASED);
        buy(sku);
    }

    @Test
    public void productDetailsReachTheEngineWithCurrencyAppended() {
        FBNBillingClient.requestPurchasesInfo(SKUS);
        GameHost.idle();

        List<String> details = calls("cppRequestDetailsCallback");
        assertEquals(1, details.size());
        // One engine callback carries all products. "$0.99" already has a currency sign and passes
        // unchanged, while "1,99" has none, so " EUR" is appended to give "1,99 EUR".
        assertTrue(details.get(0).contains("sku=\"gems_100\", title=\"100 gems\", description=\"A pile of gems\", price=\"$0.99\""));
        assertTrue(details.get(0).contains("sku=\"coins_500\", title=\"500 coins\", description=\"A bag of coins\", price=\"1,99 EUR\""));
        assertFalse(details.get(0).contains("ghost_pack"));
        // The log names the shortfall: 3 SKUs asked for, 2 found.
        assertTrue(ShadowLog.getLogsForTag("five-bn:Billing").stream().anyMatch(l -> l.msg.contains("Expected 3, Found 2")));
    }

    @Test
    public void purchaseIsUnpaidByDefaultThenPaidThenAlreadyOwned() {
        FBNBillingClient.requestPurchasesInfo(SKUS);
        GameHost.idle();
        buy("gems_100");
        // With no payment set, the flow ends without any purchase callback.
        assertTrue(calls("cppPurchaseCallback").isEmpty());

        PlayStore.setPayment(Purchase.PurchaseState.PURCHASED);
        buy("gems_100");
        Purchase bought = PlayStore.getPurchases().get(0);
        // Result code 0 and the item fields are checked against the store's own purchase, so the
        // order id, JSON and token come through unaltered.
        assertEquals(Collections.singletonList("cppPurchaseCallback(0, [PurchaseItem{sku=\"gems_100\", orderId=\"" + bought.getOrderId()
                + "\", originalJson=\"" + bought.getOriginalJson() + "\", token=\"" + bought.getPurchaseToken() + "\"}])"), calls("cppPurchaseCallback"));

        // A third buy of an owned SKU reports the same purchase again and creates no second one in
        // the store.
        buy("gems_100");
        assertEquals(2, calls("cppPurchaseCallback").size());
        assertEquals(calls("cppPurchaseCallback").get(0), calls("cppPurchaseCallback").get(1));
        assertEquals(1, PlayStore.getPurchases().size());
    }

    @Test
    public void firstPurchaseWithoutDetailsOnlyQueriesThem() {
        FBNBillingClient.getInstance().SetProductsList(SKUS);
        PlayStore.setPayment(Purchase.PurchaseState.PURCHASED);
        // With the SKU list set but no details cached, the buy causes one details callback and no
        // purchase, even though the store would pay.
        buy("gems_100");
        assertEquals(1, calls("cppRequestDetailsCallback").size());
        assertTrue(PlayStore.getPurchases().isEmpty());
    }

    @Test
    public void pendingPurchaseIsKeptButNotReported() {
        FBNBillingClient.requestPurchasesInfo(SKUS);
        GameHost.idle();
        PlayStore.setPayment(Purchase.PurchaseState.PENDING);
        // A PENDING purchase gives a callback with an empty list while the store keeps the pending
        // purchase.
        buy("coins_500");
        assertEquals(Collections.singletonList("cppPurchaseCallback(0, [])"), calls("cppPurchaseCallback"));
        assertEquals(Purchase.PurchaseState.PENDING, PlayStore.getPurchases().get(0).getPurchaseState());
    }

    @Test
    public void consumeTellsTheEngineAndTheItemIsNoLongerOwned() {
        owned("gems_100");
        // Given in upper case, the SKU still matches the owned gems_100.
        FBNBillingClient.consumePurchase("GEMS_100");
        GameHost.idle();
        assertEquals(1, calls("cppConsumeCallback").size());
        assertTrue(calls("cppConsumeCallback").get(0).startsWith("cppConsumeCallback(0, PurchaseItem{sku=\"gems_100\""));
        assertTrue(PlayStore.getPurchases().isEmpty());
    }

    @Test
    public void consumeAllConsumesEveryOwnedPurchase() {
        owned("gems_100");
        // Details are cached by owned and the store still pays, so coins_500 is bought too,
        // leaving two purchases to consume.
        buy("coins_500");
        FBNBillingClient.consumeAll();
        GameHost.idle();
        assertEquals(2, calls("cppConsumeCallback").size());
        assertTrue(PlayStore.getPurchases().isEmpty());
    }

    @Test
    public void restoreReportsOwnedItems() {
        owned("gems_100");
        // Drops the purchase callback from owned so only the restore's report is counted.
        EngineCalls.clear();
        FBNBillingClient.restoreRequest();
        GameHost.idle();
        assertEquals(1, calls("cppPurchaseCallback").size());
        assertTrue(calls("cppPurchaseCallback").get(0).startsWith("cppPurchaseCallback(0, [PurchaseItem{sku=\"gems_100\""));
    }

    @Test
    public void acknowledgeMarksThePurchaseInTheStore() {
        owned("gems_100");
        Purchase bought = PlayStore.getPurchases().get(0);
        // A new purchase starts unacknowledged; Acknowledge finds it by its token.
        assertFalse(bought.isAcknowledged());
        FBNBillingClient.Acknowledge(bought.getPurchaseToken());
        GameHost.idle();
        assertTrue(PlayStore.getPurchases().get(0).isAcknowledged());
    }

    @Test
    public void nonOkDetailsResponseKeepsTheOldCacheAndTellsNothing() {
        FBNBillingClient.requestPurchasesInfo(SKUS);
        GameHost.idle();
        // A non-OK response arriving after a good one sends nothing to the engine, and the cached
        // details remain, so the later buy of coins_500 still goes through.
        FBNBillingClient.getInstance().onProductDetailsResponse(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build(), new ArrayList<>());
        assertEquals(1, calls("cppRequestDetailsCallback").size());

        PlayStore.setPayment(Purchase.PurchaseState.PURCHASED);
        buy("coins_500");
        assertEquals(1, calls("cppPurchaseCallback").size());
    }

    @Test
    public void bareCurrencyCodeSuffixUsesTheGenericSignWhenTheCodeIsEmpty() {
        // An empty currency code: "2.49" has no currency character, so the generic currency sign
        // is appended after a space.
        PlayStore.addProduct("stars_10", "10 stars", "Stars", "2.49", "");
        FBNBillingClient.requestPurchasesInfo(new String[]{"stars_10"});
        GameHost.idle();
        assertTrue(calls("cppRequestDetailsCallback").get(0).contains("price=\"2.49 \u00a4\""));
    }

    @Test
    public void currencyIsAnyCharacterBesideDigitsListedPunctuationAndSpaces() {
        FBNBillingClient billing = FBNBillingClient.getInstance();
        // Digits, including full-width ones, with comma, period or a narrow no-break space count
        // as a bare number, as does the empty string; a dollar or euro sign makes it a currency
        // string.
        assertFalse(billing.IsStringWithCurrency("1,99"));
        assertFalse(billing.IsStringWithCurrency("1\u202f234.56"));
        assertFalse(billing.IsStringWithCurrency("\uff11\uff19\uff0e\uff19"));
        assertFalse(billing.IsStringWithCurrency(""));
        assertTrue(billing.IsStringWithCurrency("$1.99"));
        assertTrue(billing.IsStringWithCurrency("1,99 \u20ac"));
        assertTrue(billing.IsStringWithCurrency("0".replace('0', '\uff10')));
    }

    @Test
    public void destroyEndsTheConnectionAndDropsTheCaches() {
        owned("gems_100");
        FBNBillingClient.getInstance().Destroy();
        EngineCalls.clear();

        // The dropped call asks for a reconnect; after it, the cache no longer holds the purchase.
        FBNBillingClient.consumePurchase("gems_100");
        // 1100 ms covers the one-second reconnect delay that disconnectIsRetriedAfterOneSecond
        // pins down.
        GameHost.idle(1100);
        assertFalse(FBNBillingClient.getInstance().isBillingServiceFailed());
        FBNBillingClient.consumePurchase("gems_100");
        GameHost.idle();
        assertTrue(calls("cppConsumeCallback").isEmpty());
        // The store purchase is untouched because the consume never reached it.
        assertEquals(1, PlayStore.getPurchases().size());
    }

    @Test
    public void disconnectIsRetriedAfterOneSecond() {
        PlayStore.disconnectAll();
        GameHost.idle();
        assertTrue(FBNBillingClient.getInstance().isBillingServiceFailed());
        // The retry is due at exactly 1000 ms: still failed at 999, then one more millisecond
        // makes the reconnect due and idle() runs it.
        GameHost.idle(999);
        assertTrue(FBNBillingClient.getInstance().isBillingServiceFailed());
        GameHost.idle(1);
        GameHost.idle();
        assertFalse(FBNBillingClient.getInstance().isBillingServiceFailed());
    }

    @Test
    public void failedSetupIsRetriedWithDoublingDelayCappedAtFifteenMinutes() {
        // The listener is removed and setup forced to fail, so every attempt fails and the next
        // one is scheduled on the main looper.
        FBNBillingClient.getInstance().SetBillingListener(null);
        FBNBillingClient.getInstance().Destroy();
        PlayStore.setSetupResponseCode(BillingClient.BillingResponseCode.ERROR);
        GameHost.idle();
        FBNBillingClient.getInstance().ConnectToBillingService(org.robolectric.RuntimeEnvironment.getApplication());

        List<Long> delays = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Each delay is the next scheduled task time minus now, after which that time is run.
            // Doubling from 1000 reaches 512000 after nine doublings; the next, 1024000, exceeds
            // 900000 and is capped, as is every one after.
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            delays.add(next - SystemClock.uptimeMillis());
            GameHost.idle(next - SystemClock.uptimeMillis());
            GameHost.idle();
        }
        assertEquals(Arrays.asList(1000L, 2000L, 4000L, 8000L, 16000L, 32000L, 64000L, 128000L, 256000L, 512000L, 900000L, 900000L), delays);
    }
}
