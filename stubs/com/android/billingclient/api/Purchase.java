// Stand-in for the Google Play Billing Library, which the game brings: only what the plug-in calls.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Purchase
{
    public interface PurchaseState
    {
        int PURCHASED = 1;
    }

    private final List<String> products;
    private final String purchaseToken = UUID.randomUUID().toString();
    boolean acknowledged;

    // The store holds only paid purchases.
    Purchase(String productId)
    {
        products = Collections.singletonList(productId);
    }

    /**
     * This is always PURCHASED here, whereas real purchases can also be PENDING.
     */
    public int getPurchaseState()
    {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    public List<String> getProducts()
    {
        return products;
    }

    public String getOriginalJson()
    {
        return "{\"productId\":" + JSONObject.quote(products.get(0)) + ",\"purchaseToken\":\"" + purchaseToken + "\",\"purchaseState\":" + PurchaseState.PURCHASED + "}";
    }

    // This stand-in has no key to sign with.
    public String getSignature()
    {
        return "";
    }
}
