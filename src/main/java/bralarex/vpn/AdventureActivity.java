/*
 * Shows the premium offer screen. The free button closes it, and the premium button starts the
 * monthly subscription once billing is ready and the price is known. When the PurchaseHelper made
 * in onCreate reports billing ready, iabInitialized fetches the monthly product details, stores
 * them and puts the price in the plan label. A tap before that leaves a preference flag and closes
 * the screen. Purchase results are shown as alerts.
 */
package bralarex.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actmobile.common.util.UtilMethods;
import com.actmobile.iap.PurchaseHandler;
import com.actmobile.iap.PurchaseHelper;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.zhpan.bannerview.BannerViewPager;

import java.util.List;

import bralarex.vpn.banner.PremiumBannerHolder;
import bralarex.vpn.banner.PremiumBannerItem;

public class AdventureActivity extends BaseActivity implements PurchaseHandler {

    private BannerViewPager<PremiumBannerItem, PremiumBannerHolder> mBannerViewPager;
    private static SharedPreferences appSharedPrefs;
    /**
     * Set in onCreate and returned by getInstance, so it points at the last created screen.
     */
    private static AdventureActivity thisActivity;
    private TextView planDetail;
    SkuDetails monthlySKU;
    private PurchaseHelper iapHelper;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adventure);

        thisActivity = this;

        appSharedPrefs = getApplicationContext().getSharedPreferences(MainActivity.APP_SETTINGS, Context.MODE_PRIVATE);

        //iap
        iapHelper = new PurchaseHelper(this, MainActivity.baseKey, getString(R.string.product_short_code));

        Button freeButton = findViewById(R.id.adventure_op_free);
        Button premiumButton = findViewById(R.id.adventure_op_premium);
        planDetail = findViewById(R.id.labelPlan);

        freeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                // All three checks must pass. monthlySKU is filled only after the product details
                // arrive, so an early tap takes the else branch.
                if (iapHelper != null && iapHelper.isBillingInitialized() && monthlySKU != null)
                {
                    iapHelper.subscribe(MainActivity.SKU_MONTHLY);
                }
                else
                {   //not ready, set flag for main activity
                    // Written to the preference file named by MainActivity.APP_SETTINGS before the
                    // screen closes.
                    appSharedPrefs.edit().putBoolean("go_premium_adventure", true).apply();
                    finish();
                }
            }
        });
    }

    private void updateLabelPrices()
    {
        // Before the product details arrive this shows the fallback text. Afterwards it shows the
        // store price, e.g. "1 week for free, $4.99/month later".
        String detail = "Go Premium Now!";
        if (iapHelper != null && monthlySKU != null)
            detail = "1 week for free, " + monthlySKU.priceText + "/month later";
        planDetail.setText(detail);
    }
    public static AdventureActivity getInstance() {
        return thisActivity;
    }

    //    PurchaseHelper.PurchaseHandler
    public void iabInitialized() {

        // Load prices from Google Play
        iapHelper.getSKUDetail(MainActivity.SKU_MONTHLY, new BillingProcessor.ISkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(List<SkuDetails> products) {
                // Only the first returned product is used. An empty list leaves the label
                // unchanged.
                if (products.size() > 0) {
                    monthlySKU = products.get(0);
                    updateLabelPrices();
                }
            }

            @Override
            public void onSkuDetailsError(String error) {
            }
        });
    }

    public void purchaseSuccess() {
        UtilMethods.showAlert(AdventureActivity.this, "Congratulations! You are now a premium user.");
        finish();
    }
    /**
     * Failure and cancellation leave the screen open for another try. Success and restore close
     * it.
     */
    public void purchaseFail() {
        UtilMethods.showAlert(AdventureActivity.this, "Oops! Error occurred while making the purchase.");
    }
    public void validPurchaseFound() {
        UtilMethods.showAlert(AdventureActivity.this, "Your purchase has been restored!");
        finish();
    }
    public void userCancelledPurchase() {
        UtilMethods.showAlert(AdventureActivity.this, "Oh no! Purchase has been cancelled.");
    }


}
