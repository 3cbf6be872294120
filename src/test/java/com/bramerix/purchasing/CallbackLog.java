/*
 * Implements the game's side of BudgeIAPCallbacks for tests. Each callback becomes one string, the
 * method name followed by its arguments, appended to calls in the order it arrives and printed too
 * when asked. Tests clear and compare that list.
 */
package com.bramerix.purchasing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

// The game's side of BudgeIAP: notes each callback with its arguments, in the order it came.
public class CallbackLog implements BudgeIAPCallbacks
{
    /**
     * Public and mutable so tests can clear it between phases and assert on the exact sequence.
     */
    public final List<String> calls = new ArrayList<>();
    private final boolean mPrint;

    public CallbackLog(boolean print)
    {
        mPrint = print;
    }

    private void note(String call)
    {
        calls.add(call);
        if (mPrint)
        {
            System.out.println(call);
        }
    }

    public void InitializationComplete()
    {
        note("InitializationComplete");
    }

    public void ListOfProductDetailsReceived(List<ProductDetails> productDetails)
    {
        // Only ids are kept, so two products show as ListOfProductDetailsReceived [gems, coins]
        // through List's toString.
        List<String> ids = new ArrayList<>();
        for (ProductDetails details : productDetails)
        {
            ids.add(details.getProductId());
        }
        note("ListOfProductDetailsReceived " + ids);
    }

    public void PurchaseSucceeded(Purchase aPurchase, ProductDetails aProduct)
    {
        // Only the first product id is noted; a purchase whose product list is empty would throw
        // here.
        note("PurchaseSucceeded " + aPurchase.getProducts().get(0));
    }

    public void PurchaseConsumed(String productId)
    {
        note("PurchaseConsumed " + productId);
    }

    public void PurchaseFailed(String productId, int errorCode)
    {
        // An unpaid gems flow gives PurchaseFailed gems 1.
        note("PurchaseFailed " + productId + " " + errorCode);
    }

    public void PurchaseUpdateStarted()
    {
        note("PurchaseUpdateStarted");
    }

    public void PurchaseUpdateFinished()
    {
        note("PurchaseUpdateFinished");
    }

    public void RestoreSuccess()
    {
        note("RestoreSuccess");
    }

    public void RestoreFailure(int errorCode)
    {
        note("RestoreFailure " + errorCode);
    }

    public void PurchaseRestored(Purchase aPurchase)
    {
        note("PurchaseRestored " + aPurchase.getProducts().get(0));
    }
}
