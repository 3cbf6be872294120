package com.bramerix.purchasing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BudgeIAPCallbacks
{
    //On Succesful Initialization
    void InitializationComplete();

    //On Succesful Request of the List of Product Details
    void ListOfProductDetailsReceived(List<ProductDetails> productDetails);

    //On Succesful Purchase
    void PurchaseSucceeded(Purchase aPurchase, ProductDetails aProduct);

    //On Consumption
    void PurchaseConsumed(String productId);

    //On Failure
    void PurchaseFailed(String productId, int errorCode);

    //When Starting to Update Purchases
    void PurchaseUpdateStarted();

    //When Finished Updating Purchases
    void PurchaseUpdateFinished();

    //On Succesful Restoration of the List of Purchases
    void RestoreSuccess();

    //On Failure
    void RestoreFailure(int errorCode);

    //On Purchase Restoration
    void PurchaseRestored(Purchase aPurchase);
}
