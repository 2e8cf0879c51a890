// Stand-in for the vendor SDK's purchase callbacks, implemented by the screens that sell subscriptions.
package com.actmobile.iap;

public interface PurchaseHandler {
    void iabInitialized();

    void purchaseSuccess();

    void purchaseFail();

    void validPurchaseFound();

    void userCancelledPurchase();
}
