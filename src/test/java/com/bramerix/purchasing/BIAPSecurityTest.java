/*
 * Checks that verifyPurchase refuses empty purchase data and a null signature, and also refuses
 * non-empty data with a non-empty signature while the licence key is unset.
 */
package com.bramerix.purchasing;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BIAPSecurityTest
{
    @Test
    public void refusesEmptyDataOrSignatureAndAnyPurchaseWithoutAKey()
    {
        assertFalse(BIAPSecurity.verifyPurchase("", "c2lnbmF0dXJl"));
        assertFalse(BIAPSecurity.verifyPurchase("{\"productId\":\"gems\"}", null));
        assertFalse(BIAPSecurity.verifyPurchase("{\"productId\":\"gems\"}", "c2lnbmF0dXJl"));
    }
}
