// Stand-in for the vendor SDK's billing helper: hands on to the real anjlab BillingProcessor and reports to the activity's PurchaseHandler on the main looper.
package com.actmobile.iap;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.actmobile.analytics.ActAnalytics;
import com.android.billingclient.api.BillingClient;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;

import java.util.function.Consumer;

public class PurchaseHelper implements BillingProcessor.IBillingHandler {
    private static final String TAG = "PurchaseHelper";
    private final Activity activity;
    private final PurchaseHandler handler;
    private final String productShortCode;
    private BillingProcessor bp;
    private boolean purchasing;

    public PurchaseHelper(Activity activity, String base64Key, String productShortCode) {
        this.activity = activity;
        this.handler = activity instanceof PurchaseHandler ? (PurchaseHandler) activity : null;
        this.productShortCode = productShortCode;
        try {
            bp = new BillingProcessor(activity, base64Key, this);
            bp.initialize();
        } catch (RuntimeException e) {
            Log.w(TAG, "billing unavailable: " + e);
            bp = null;
        }
    }

    public boolean isBillingInitialized() {
        return bp != null && bp.isInitialized();
    }

    /** Starts the store's subscription flow; without a ready store the purchase fails. */
    public void subscribe(String sku) {
        ActAnalytics.reportEvent("iap_subscribe_" + sku, "IAP", productShortCode);
        purchasing = isBillingInitialized() && bp.subscribe(activity, sku);
        if (!purchasing) tell(PurchaseHandler::purchaseFail);
    }

    public void getSKUDetail(String sku, BillingProcessor.ISkuDetailsResponseListener listener) {
        if (bp == null) listener.onSkuDetailsError("billing unavailable");
        else bp.getSubscriptionListingDetailsAsync(sku, listener);
    }

    @Override
    public void onBillingInitialized() {
        tell(PurchaseHandler::iabInitialized);
    }

    @Override
    public void onProductPurchased(String productId, PurchaseInfo details) {
        purchasing = false;
        tell(PurchaseHandler::purchaseSuccess);
    }

    @Override
    public void onPurchaseHistoryRestored() {
        if (bp != null && !bp.listOwnedSubscriptions().isEmpty()) tell(PurchaseHandler::validPurchaseFound);
    }

    /** Errors outside a purchase (e.g. no store to connect to) are only logged. */
    @Override
    public void onBillingError(int code, Throwable error) {
        Log.w(TAG, "billing error " + code + ": " + error);
        if (!purchasing) return;
        purchasing = false;
        tell(code == BillingClient.BillingResponseCode.USER_CANCELED
                ? PurchaseHandler::userCancelledPurchase : PurchaseHandler::purchaseFail);
    }

    private void tell(Consumer<PurchaseHandler> call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (handler != null) call.accept(handler);
        });
    }
}
