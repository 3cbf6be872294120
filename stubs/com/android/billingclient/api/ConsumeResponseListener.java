// Stand-in for the Google Play Billing Library, which the game brings: only what the plug-in calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
