// Stand-in for the Google Play Billing Library, which the game brings: only what the plug-in calls.
package com.android.billingclient.api;

public final class ConsumeParams
{
    String purchaseToken;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken)
        {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * The token goes unchecked, whereas the real build throws.
         */
        public ConsumeParams build()
        {
            return params;
        }
    }
}
