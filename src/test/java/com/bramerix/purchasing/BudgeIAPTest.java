/*
 * Drives BudgeIAP against the billing stub and checks the exact sequence of callbacks recorded in
 * a CallbackLog. A second client, built on the stub's shared static store, lets tests inspect
 * purchases or buy behind the plug-in's back. setUp resets BudgeIAP's static connection flags by
 * reflection, along with the store and the paid-flow switch, because all of these are static.
 */
package com.bramerix.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BudgeIAPTest
{
    /**
     * Connecting always yields this sequence: initialization, then a purchase update that starts
     * and finishes.
     */
    private static final List<String> CONNECTED = List.of("InitializationComplete", "PurchaseUpdateStarted", "PurchaseUpdateFinished");

    private final CallbackLog log = new CallbackLog(false);
    private BudgeIAP iap;
    private BillingClient store;

    @Before
    public void setUp() throws Exception
    {
        // The connection flags and the stand-in's store are static and outlive a test.
        setConnectionFlag("mIsServiceConnected", false);
        setConnectionFlag("mIsServiceConnecting", false);
        BillingClient.clearStore();
        // Each test starts with unpaid flows, so a purchase ends as USER_CANCELED unless the test
        // turns paid flows on.
        BillingClient.setPaidFlows(false);

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        iap = new BudgeIAP();
        iap.SetupCallbacks(log);
        // This client sees the same static store as the plug-in's, and its listener drops updates,
        // so buying through it leaves BudgeIAP unaware.
        store = BillingClient.newBuilder(UnityPlayer.currentActivity).setListener((result, purchases) -> { }).build();
    }

    private static void setConnectionFlag(String name, boolean value) throws Exception
    {
        // The fields are private statics; renaming either in BudgeIAP makes setUp fail with
        // NoSuchFieldException.
        Field flag = BudgeIAP.class.getDeclaredField(name);
        flag.setAccessible(true);
        flag.set(null, value);
    }

    private void connectWithProducts()
    {
        iap.StartConnection(null);
        iap.RequestProducts("gems, coins", "vip");
        // Clearing drops the connection callbacks, so a test's assertions cover only its own
        // calls.
        log.calls.clear();
    }

    private List<Purchase> owned(String productType)
    {
        List<Purchase> owned = new ArrayList<>();
        // The stub answers before returning, so the list is already filled here.
        store.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), (result, purchases) -> owned.addAll(purchases));
        return owned;
    }

    // A purchase made outside the plug-in, which it hasn't acknowledged yet.
    private void buyElsewhere(String productId)
    {
        // With paid flows on, this stores an unacknowledged gems purchase without passing through
        // BudgeIAP.
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build();
        store.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(List.of(product)).build(), (result, details) ->
                store.launchBillingFlow(UnityPlayer.currentActivity, BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get(0)).build())).build()));
    }

    @Test
    public void connectReportsInitializationThenRunsTheRunnable()
    {
        List<String> ran = new ArrayList<>();
        iap.StartConnection(() -> ran.add("connected"));

        assertEquals(CONNECTED, log.calls);
        assertEquals(List.of("connected"), ran);
    }

    @Test
    public void initializationCompleteWaitsForCallbacksWhenSetupFinishedFirst()
    {
        BudgeIAP early = new BudgeIAP();
        early.StartConnection(null);
        CallbackLog late = new CallbackLog(false);
        early.SetupCallbacks(late);

        assertEquals(List.of("InitializationComplete"), late.calls);
    }

    @Test
    public void requestsMadeBeforeConnectingRunOnceConnected() throws Exception
    {
        // While the connecting flag is set, a request is held back and reports nothing. Once the
        // flag is cleared, the next request connects. The expected order then puts the new coins
        // list before the held gems list, followed by two empty subs lists, because an empty subs
        // string yields no products.
        setConnectionFlag("mIsServiceConnecting", true);
        iap.RequestProducts("gems", "");
        assertEquals(List.of(), log.calls);

        setConnectionFlag("mIsServiceConnecting", false);
        iap.RequestProducts("coins", "");

        List<String> expected = new ArrayList<>(CONNECTED);
        expected.addAll(List.of("ListOfProductDetailsReceived [coins]", "ListOfProductDetailsReceived [gems]", "ListOfProductDetailsReceived []", "ListOfProductDetailsReceived []"));
        assertEquals(expected, log.calls);
    }

    @Test
    public void requestProductsReportsDetailsOncePerProductType()
    {
        iap.StartConnection(null);
        log.calls.clear();
        // Ids are trimmed and split on commas, giving one callback with [gems, coins] for in-app
        // products and one with [vip] for subscriptions.
        iap.RequestProducts("gems , coins", "vip");

        assertEquals(List.of("ListOfProductDetailsReceived [gems, coins]", "ListOfProductDetailsReceived [vip]"), log.calls);
    }

    @Test
    public void purchaseReportsAnUnpaidFlowAsFailedAndIgnoresUnknownIds()
    {
        connectWithProducts();
        iap.Purchase("gems", "payload");
        iap.Purchase("vip", "payload");
        // The unknown id was never requested, so it gets no callback; code 1 is the stub's
        // USER_CANCELED for an unpaid flow.
        iap.Purchase("unknown", "payload");

        assertEquals(List.of("PurchaseFailed gems 1", "PurchaseFailed vip 1"), log.calls);
    }

    @Test
    public void purchaseFailedOnlyFollowsAPurchaseStartedHereAndOnlyOnce()
    {
        connectWithProducts();
        BillingResult canceled = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build();
        // A canceled update reports a failure only after this plug-in has started a purchase, and
        // only once; both the update before Purchase and the repeat after it stay silent.
        iap.onPurchasesUpdated(canceled, null);
        iap.Purchase("gems", "");
        iap.onPurchasesUpdated(canceled, null);

        assertEquals(List.of("PurchaseFailed gems 1"), log.calls);
    }

    @Test
    public void paidPurchaseIsAcknowledgedButRefusedByTheCheck()
    {
        BillingClient.setPaidFlows(true);
        connectWithProducts();
        iap.Purchase("gems", "");

        // No PurchaseSucceeded arrives because the stub signs with an empty signature and
        // verification refuses it, yet the stored purchase is still acknowledged.
        assertEquals(List.of(), log.calls);
        assertFalse(iap.IsPurchased("gems"));
        assertTrue(owned(BillingClient.ProductType.INAPP).get(0).isAcknowledged());
    }

    @Test
    public void restoreReportsSuccessAndStaticRestoreIsSilent()
    {
        BillingClient.setPaidFlows(true);
        connectWithProducts();
        iap.Purchase("gems", "");
        iap.RestorePurchases();
        BudgeIAP.StaticRestore();

        // Both the instance and the static restore reach this iap's callbacks.
        assertEquals(List.of("RestoreSuccess", "RestoreSuccess"), log.calls);
    }

    @Test
    public void restoreBeforeConnectingFailsWithoutConnecting()
    {
        BudgeIAP.StaticRestore();
        iap.RestorePurchases();

        // Two calls but one failure: StaticRestore reports nothing, RestorePurchases reports 3
        // (BILLING_UNAVAILABLE in the stub), and no connection callbacks show that neither call
        // connected.
        assertEquals(List.of("RestoreFailure 3"), log.calls);
    }

    @Test
    public void updateAcknowledgesOwnedPurchases()
    {
        iap.StartConnection(null);
        log.calls.clear();
        BillingClient.setPaidFlows(true);
        buyElsewhere("gems");
        assertFalse(owned(BillingClient.ProductType.INAPP).get(0).isAcknowledged());

        // Updating finds the purchase made elsewhere and acknowledges it, while reporting only the
        // start and the finish.
        iap.UpdatePurchases();

        assertEquals(List.of("PurchaseUpdateStarted", "PurchaseUpdateFinished"), log.calls);
        assertTrue(owned(BillingClient.ProductType.INAPP).get(0).isAcknowledged());
    }

    @Test
    public void consumeReportsEachOwnedInAppProduct()
    {
        BillingClient.setPaidFlows(true);
        connectWithProducts();
        iap.Purchase("gems", "");
        iap.Purchase("coins", "");
        iap.Purchase("vip", "");
        iap.ConsumePurchase("gems");
        iap.ConsumeAllPurchases();

        // gems goes first, so ConsumeAllPurchases consumes only coins; the vip subscription is not
        // consumed and stays owned.
        assertEquals(List.of("PurchaseConsumed gems", "PurchaseConsumed coins"), log.calls);
        assertEquals(List.of(), owned(BillingClient.ProductType.INAPP));
        assertEquals(1, owned(BillingClient.ProductType.SUBS).size());
    }
}
