// Stand-in for the vendor SDK's billing helper: answers prices from the settings' store catalogue, hands purchases on to the real anjlab BillingProcessor (no store here: they fail) and reports to the activity's PurchaseHandler on the main looper.
package com.actmobile.iap;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.actmobile.analytics.ActAnalytics;
import com.actmobile.dash.actclient.AppConfig;
import com.android.billingclient.api.BillingClient;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.SkuDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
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
            tell(PurchaseHandler::iabInitialized);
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

    /** Answers a SKU of the store catalogue (store_skus in the settings) with its details. */
    public void getSKUDetail(String sku, BillingProcessor.ISkuDetailsResponseListener listener) {
        JSONArray catalogue = AppConfig.loadAppConfig().optJSONArray("store_skus");
        for (int i = 0; bp != null && catalogue != null && i < catalogue.length(); i++) {
            JSONObject item = catalogue.optJSONObject(i);
            if (item != null && sku.equals(item.optString("productId"))) {
                try {
                    listener.onSkuDetailsResponse(Collections.singletonList(new SkuDetails(item)));
                } catch (JSONException e) {
                    listener.onSkuDetailsError(e.toString());
                }
                return;
            }
        }
        listener.onSkuDetailsError(bp == null ? "billing unavailable" : "unknown SKU " + sku);
    }

    /** Billing is reported ready once set up; the store's own connection only logs. */
    @Override
    public void onBillingInitialized() {
        Log.d(TAG, "store connected");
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
