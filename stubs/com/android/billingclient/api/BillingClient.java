// Stand-in for the Google Play Billing Library, which the game brings: only what the plug-in calls.
// It answers at once, on the calling thread, from one store that every client shares. A billing flow
// ends unpaid unless a test's own call turns paid flows on.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient
{
    public interface BillingResponseCode
    {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
    }

    public interface ProductType
    {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface ConnectionState
    {
        int DISCONNECTED = 0;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    private static final Map<String, List<Purchase>> store = new HashMap<>();
    private static boolean paidFlows;

    private final PurchasesUpdatedListener listener;
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        this.listener = listener;
    }

    /**
     * The context is ignored here; build checks neither the listener nor enablePendingPurchases,
     * which does nothing, whereas the library's builder throws without them.
     */
    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    // For tests only: paid flows put a purchase in the store instead of ending unpaid.
    public static void setPaidFlows(boolean paidFlows)
    {
        BillingClient.paidFlows = paidFlows;
    }

    // For tests only: the store outlives a test.
    public static void clearStore()
    {
        store.clear();
    }

    public void startConnection(BillingClientStateListener listener)
    {
        connectionState = ConnectionState.CONNECTED;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public boolean isReady()
    {
        return connectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState()
    {
        return connectionState;
    }

    /**
     * Any non-empty id gets details here, whereas Google Play returns only products set up for the
     * app.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener)
    {
        List<ProductDetails> productDetailsList = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList)
        {
            if (!product.productId.isEmpty())
            {
                productDetailsList.add(new ProductDetails(product.productId, product.productType));
            }
        }

        listener.onProductDetailsResponse(result(BillingResponseCode.OK), productDetailsList);
    }

    /**
     * The library returns a BillingResult from this call and shows Google Play's purchase screen;
     * this stub returns nothing and answers only through the listener.
     */
    public void launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        if (!paidFlows)
        {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            return;
        }

        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        Purchase purchase = new Purchase(details.getProductId());
        purchasesOf(details.getProductType()).add(purchase);
        listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener)
    {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(purchasesOf(params.productType)));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        for (List<Purchase> purchases : store.values())
        {
            for (Purchase purchase : purchases)
            {
                if (purchase.getPurchaseToken().equals(params.purchaseToken))
                {
                    purchase.acknowledged = true;
                }
            }
        }

        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
    {
        for (List<Purchase> purchases : store.values())
        {
            purchases.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        }

        listener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken);
    }

    private static List<Purchase> purchasesOf(String productType)
    {
        return store.computeIfAbsent(productType, type -> new ArrayList<>());
    }

    private static BillingResult result(int responseCode)
    {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases()
        {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(listener);
        }
    }
}
