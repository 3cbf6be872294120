/*
 * Wraps the Play Billing client for the Unity activity, turning product queries, purchases,
 * restores and consumption into calls on a BudgeIAPCallbacks object. Every request goes through
 * DispatchRequest. It runs the request at once when the static connected flag is set; otherwise it
 * starts a connection and runs the request after setup succeeds, together with any requests queued
 * during connecting. RequestProducts fills the inventory that Purchase needs, and finished
 * purchases come back through onPurchasesUpdated, where they are acknowledged when needed, checked
 * with BIAPSecurity and recorded for IsPurchased. The connection flags, the queue and the last
 * constructed instance are static, so all instances share them.
 */
package com.bramerix.purchasing;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BudgeIAP implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener
{
    private BillingClient m_BillingClient;
    private BudgeIAPCallbacks m_Callbacks;
    /**
     * Product details by product id, filled by QuerySkuDetails; a later query for the same id
     * replaces the entry, and Purchase ignores ids not found here.
     */
    private Map<String, ProductDetails> m_Inventory = new HashMap<>();
    /**
     * Verified purchases keyed by their first product id and read by IsPurchased;
     * OnPurchaseCompleted adds entries and nothing removes them, not even consumption.
     */
    private Map<String, Purchase> m_KnownPurchases = new HashMap<>();
    private String m_DeveloperPayload;
    /**
     * Product id of the last launched billing flow; onPurchasesUpdated reports it once on failure
     * and then resets it to an empty string.
     */
    private String m_AttemptedPurchaseSku;
    /**
     * Set when setup finished before callbacks existed, so SetupCallbacks can deliver
     * InitializationComplete late; nothing clears it.
     */
    private boolean mTriggerInitCallback;
    /**
     * Static, so every instance shares one connection state; DispatchRequest reads it to decide
     * whether to run a request now or connect first.
     */
    private static boolean mIsServiceConnected;
    private static boolean mIsServiceConnecting;
    private static BudgeIAP SharedInstance;
    /**
     * Requests that arrived while a connection attempt was already under way; they run after a
     * successful setup and are then cleared.
     */
    private static ArrayList<Runnable> mRunnablesOnConnected = new ArrayList<>();

    public BudgeIAP()
    {
        // This object receives every purchase update through onPurchasesUpdated, and pending
        // purchases are enabled before build().
        m_BillingClient = BillingClient.newBuilder(UnityPlayer.currentActivity).enablePendingPurchases().setListener(this).build();
        // The last constructed instance becomes the target of StaticRestore.
        SharedInstance = this;
    }

    public static void StaticRestore()
    {
        // Does nothing before an instance exists or while disconnected; it passes false, so
        // neither RestoreSuccess nor RestoreFailure is sent.
        if(SharedInstance != null && mIsServiceConnected)
        {
            SharedInstance.RestorePurchases(false);
        }
    }

    public void StartConnection(final Runnable onSuccess)
    {
        // A caller arriving during a pending setup does not start another connection; its request
        // waits in the queue.
        if(mIsServiceConnecting)
        {
            mRunnablesOnConnected.add(onSuccess);
            return;
        }

        mIsServiceConnecting = true;

        m_BillingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingServiceDisconnected()
            {
                // Both flags drop so the next DispatchRequest starts a fresh connection; nothing
                // reconnects here on its own.
                mIsServiceConnecting = false;
                mIsServiceConnected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                mIsServiceConnecting = false;
                int billingResponseCode = billingResult.getResponseCode();
                // On any other response code, onSuccess does not run and the queued requests stay
                // in the list until a later setup succeeds.
                if (billingResponseCode == BillingClient.BillingResponseCode.OK)
                {
                    DebugLog("Billing Service Setup Finished");

                    mIsServiceConnected = true;

                    if (m_Callbacks != null)
                    {
                        m_Callbacks.InitializationComplete();
                    }
                    else
                    {
                        mTriggerInitCallback = true;
                        LogError("Callbacks not initialized. Tried to call InitializationComplete.");
                    }

                    // Existing purchases are processed again on each successful connection, so
                    // unacknowledged ones get acknowledged and owned ones reach PurchaseSucceeded
                    // again.
                    UpdatePurchases();

                    if(onSuccess != null)
                    {
                        // The caller's own request runs first, then the queued ones in arrival
                        // order.
                        onSuccess.run();
                    }

                    for(int i = 0; i < mRunnablesOnConnected.size(); i ++)
                    {
                        Runnable runnable = mRunnablesOnConnected.get(i);
                        if(runnable != null)
                        {
                            runnable.run();
                        }
                    }

                    mRunnablesOnConnected.clear();
                }
            }
        });
    }

    private void DebugLog(Object message)
    {
        Log.d("BudgeIAP", String.valueOf(message));
    }

    private void LogError(Object message)
    {
        Log.e("BudgeIAP", String.valueOf(message));
    }

    public void RequestProducts(String inAppSkus, String subSkus)
    {
        // Splits on commas with any surrounding whitespace, so "a , b" gives "a" and "b".
        String delim = "\\s*,\\s*";
        List<String> inAppSkusList = Arrays.asList(inAppSkus.split(delim));
        // split drops trailing empty strings, so only separators alone, such as ",", give an empty
        // list and skip the query; an empty argument still gives one empty id.
        if (inAppSkusList.size() > 0)
        {
            List<QueryProductDetailsParams.Product> productList = BuildProductDetailsParams(inAppSkusList, BillingClient.ProductType.INAPP);
            QuerySkuDetails(productList);
        }

        List<String> subSkusList = Arrays.asList(subSkus.split(delim));
        if (subSkusList.size() > 0)
        {
            List<QueryProductDetailsParams.Product> productList = BuildProductDetailsParams(subSkusList, BillingClient.ProductType.SUBS);
            QuerySkuDetails(productList);
        }
    }

    private List<QueryProductDetailsParams.Product> BuildProductDetailsParams(List<String> skus, String productType)
    {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String sku : skus)
        {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(productType)
                    .build();

            productList.add(product);
        }

        // The read-only list is captured by the request runnable, which may run only after a
        // connection is made.
        return Collections.unmodifiableList(productList);
    }

    private void QuerySkuDetails(final List<QueryProductDetailsParams.Product> productsList)
    {
        DispatchRequest(new Runnable()
        {
            @Override
            public void run()
            {
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productsList).build();

                m_BillingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener()
                {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList)
                    {
                        // Only an OK response updates the inventory, but the callback below is
                        // told on every response code and gets the list exactly as received.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            if (productDetailsList != null)
                            {
                                for (ProductDetails details : productDetailsList)
                                {
                                    if (details != null)
                                    {
                                        m_Inventory.put(details.getProductId(), details);
                                    }
                                }
                            }
                        }

                        if (m_Callbacks != null)
                        {
                            m_Callbacks.ListOfProductDetailsReceived(productDetailsList);
                        }
                        else
                        {
                            LogError("Callbacks not initialized. Tried to call ListOfProductDetailsReceived.");
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        int billingResponseCode = billingResult.getResponseCode();

        // An OK response with a null list also takes the failure branch and reports code OK.
        if (billingResponseCode == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            for(Purchase purchase : purchases)
            {
                HandlePurchase(purchase);
            }
        }
        else
        {
            // Failure is reported only while a launched purchase is still unreported; for example,
            // a cancelled flow sends USER_CANCELED with that product id.
            if(m_AttemptedPurchaseSku != null && m_AttemptedPurchaseSku.length() > 0)
            {
                if (m_Callbacks != null)
                {
                    m_Callbacks.PurchaseFailed(m_AttemptedPurchaseSku, billingResponseCode);
                }
                else
                {
                    LogError("Callbacks not initialized. Tried to call PurchaseFailed.");
                }

                m_AttemptedPurchaseSku = "";
            }
        }
    }

    private void HandlePurchase(Purchase purchase)
    {
        // Pending and other non-purchased states are ignored here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            if (!purchase.isAcknowledged())
            {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // Acknowledgement is asynchronous, and OnPurchaseCompleted runs without waiting
                // for its result.
                m_BillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }

            OnPurchaseCompleted(purchase);
        }
    }

    private void OnPurchaseCompleted(Purchase purchase)
    {
        // Only the first product id is used as the key and for the inventory lookup; details is
        // null when RequestProducts never returned that id.
        String productId = purchase.getProducts().get(0);
        ProductDetails details = m_Inventory.get(productId);

        // A purchase that fails BIAPSecurity.verifyPurchase is neither recorded nor reported, and
        // no failure callback is sent.
        if (BIAPSecurity.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature()))
        {
            m_KnownPurchases.put(productId, purchase);

            if (m_Callbacks != null)
            {
                m_Callbacks.PurchaseSucceeded(purchase, details);
            }
            else
            {
                LogError("Callbacks not initialized. Tried to call PurchaseSucceeded.");
            }

        }
    }

    public void SetupCallbacks(BudgeIAPCallbacks callbacks)
    {
        m_Callbacks = callbacks;
        // Replays InitializationComplete when setup finished before any callbacks were set;
        // because the flag stays set, every later call with callbacks replays it too.
        if (mTriggerInitCallback && m_Callbacks != null)
        {
            m_Callbacks.InitializationComplete();
        }
    }

    public void Purchase(final String sku, final String developerPayload)
    {
        DispatchRequest(new Runnable()
        {
            @Override
            public void run()
            {
                // An id missing from the inventory makes this request do nothing, with no
                // PurchaseFailed, so RequestProducts must have returned the product first.
                if (m_Inventory.containsKey(sku))
                {
                    ProductDetails details = m_Inventory.get(sku);
                    if(details != null)
                    {
                        // Recorded before launching so onPurchasesUpdated can name the product if
                        // the flow fails.
                        m_AttemptedPurchaseSku = sku;
                        m_DeveloperPayload = developerPayload;


                        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
                        if (details.getProductType().equals(BillingClient.ProductType.SUBS))
                        {
                            //This default option will pick the first offer in the ProductDetail Offers.
                            builder.setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken());
                        }

                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<BillingFlowParams.ProductDetailsParams>(Arrays.asList(builder.build()));

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

                        // The outcome arrives later in onPurchasesUpdated; the BillingResult
                        // returned here is not inspected.
                        m_BillingClient.launchBillingFlow(UnityPlayer.currentActivity, billingFlowParams);
                    }
                }
            }
        });
    }

    public void RestorePurchases()
    {
        // Checks the client's own readiness rather than the static flag and never connects; when
        // not ready it reports BILLING_UNAVAILABLE, and with no callbacks it does nothing.
        if(isReady())
        {
            RestorePurchases(true);
        }
        else if (m_Callbacks != null)
        {
            m_Callbacks.RestoreFailure(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        }
    }

    public void RestorePurchases(boolean triggeredByUser)
    {
        // In-app and subscription queries run independently, so with triggeredByUser each one
        // sends its own RestoreSuccess or RestoreFailure, giving up to two results per call.
        DispatchRequest(BuildRestoreRequest(BillingClient.ProductType.INAPP, triggeredByUser));
        DispatchRequest(BuildRestoreRequest(BillingClient.ProductType.SUBS, triggeredByUser));
    }

    private boolean isReady()
    {
        return m_BillingClient != null ? m_BillingClient.isReady() : false;
    }

    private Runnable BuildRestoreRequest(final String purchaseType, final boolean triggeredByUser)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(purchaseType).build();

                m_BillingClient.queryPurchasesAsync(params, new PurchasesResponseListener()
                    {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
                        {
                            // Without callbacks the whole response is dropped.
                            if (m_Callbacks != null)
                            {
                                for(Purchase purchase : purchases)
                                {
                                    // Only purchases passing the signature check are reported;
                                    // they are neither recorded for IsPurchased nor acknowledged
                                    // here.
                                    if (BIAPSecurity.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature()))
                                    {
                                        m_Callbacks.PurchaseRestored(purchase);
                                    }
                                }

                                if(triggeredByUser)
                                {
                                    int resultCode = billingResult.getResponseCode();
                                    if(resultCode != BillingClient.BillingResponseCode.OK)
                                    {
                                        // A non-OK result while the client is closed or
                                        // disconnected becomes SERVICE_UNAVAILABLE, so ERROR with
                                        // a DISCONNECTED client reports SERVICE_UNAVAILABLE; any
                                        // other state keeps the original code.
                                        int billingClientState = m_BillingClient.getConnectionState();
                                        //Otherwise map the connection state
                                        if (billingClientState == BillingClient.ConnectionState.CLOSED || billingClientState == BillingClient.ConnectionState.DISCONNECTED) {
                                            resultCode = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE; //no connection
                                        }

                                        m_Callbacks.RestoreFailure(resultCode);
                                    }
                                    else
                                    {
                                        m_Callbacks.RestoreSuccess();
                                    }
                                }
                            }
                        }
                    }
                );
            }
        };
    }

    public void ConsumeAllPurchases()
    {
        DispatchRequest(new Runnable()
        {
            @Override
            public void run()
            {
                // Only in-app purchases are consumed, and each returned purchase is consumed
                // through its own dispatched request.
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

                m_BillingClient.queryPurchasesAsync(params, new PurchasesResponseListener()
                    {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
                        {
                            for(Purchase purchase : purchases)
                            {
                                ConsumePurchase(purchase);
                            }
                        }
                    }
                );
            }
        });
    }

    public void ConsumePurchase(final String sku)
    {
        DispatchRequest(new Runnable()
        {
            @Override
            public void run()
            {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

                m_BillingClient.queryPurchasesAsync(params, new PurchasesResponseListener()
                    {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
                        {
                            for(Purchase purchase : purchases)
                            {
                                // Matches on the first product id only, and every matching
                                // purchase is consumed.
                                if(purchase.getProducts().get(0).equals(sku))
                                {
                                    ConsumePurchase(purchase);
                                }
                            }
                        }
                    }
                );
            }
        });
    }

    /**
     * Acknowledgement results are ignored; an unacknowledged purchase is acknowledged again the
     * next time UpdatePurchases passes it through HandlePurchase.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult)
    {

    }

    /**
     * Issues the query directly rather than through DispatchRequest, so it needs a live
     * connection; only the runnable that UpdatePurchases dispatches calls it.
     */
    private void UpdatePurchases(String productType)
    {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();
        m_BillingClient.queryPurchasesAsync(params, new PurchasesResponseListener()
            {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
                {
                    // Each owned purchase goes through HandlePurchase, so it is acknowledged if
                    // needed and reported again through PurchaseSucceeded.
                    for(Purchase purchase : purchases)
                    {
                        HandlePurchase(purchase);
                    }
                }
            }
        );
    }

    public void UpdatePurchases()
    {
        DispatchRequest(new Runnable()
        {
            @Override
            public void run()
            {
                //Signals that purchases are being updated.
                if (m_Callbacks != null)
                {
                    m_Callbacks.PurchaseUpdateStarted();
                }
                else
                {
                    LogError("Callbacks not initialized. Tried to call PurchaseUpdateStarted.");
                }

                UpdatePurchases(BillingClient.ProductType.INAPP);
                UpdatePurchases(BillingClient.ProductType.SUBS);

                // Both queries are asynchronous, so PurchaseUpdateFinished fires as soon as they
                // are issued and does not wait for their responses.
                if (m_Callbacks != null)
                {
                    m_Callbacks.PurchaseUpdateFinished();
                }
                else
                {
                    LogError("Callbacks not initialized. Tried to call PurchaseUpdateFinished.");
                }
            }
        });
    }

    public boolean IsPurchased(String sku)
    {
        // True only for purchases recorded by OnPurchaseCompleted in this instance; restored
        // purchases are not recorded and consumed ones are not removed.
        return m_KnownPurchases.containsKey(sku);
    }

    private void ConsumePurchase(final Purchase purchase)
    {
        DispatchRequest(new Runnable()
        {
            @Override
            public void run()
            {
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

                m_BillingClient.consumeAsync(consumeParams,
                    new ConsumeResponseListener()
                    {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
                        {
                            // PurchaseConsumed is sent whatever response code the consumption
                            // returned.
                            if (m_Callbacks != null)
                            {
                                m_Callbacks.PurchaseConsumed(purchase.getProducts().get(0));
                            }
                            else
                            {
                                LogError("Callbacks not initialized. Tried to call PurchaseConsumed.");
                            }
                        }
                    }
                );
            }
        });
    }

    private void DispatchRequest(Runnable request)
    {
        // Reads the static flag, not the client's readiness; when the flag is false, the request
        // becomes the onSuccess of a new connection or joins the queue of one already starting.
        if(mIsServiceConnected)
        {
            request.run();
        }
        else
        {
            StartConnection(request);
        }
    }
}
