// Stand-in for the vendor SDK's feature paywall: fills the app's bottom sheet (title, text, animation, buy button) and expands it.
package com.actmobile.iap;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actmobile.analytics.ActAnalytics;
import com.actmobile.common.util.UtilMethods;
import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class Paywall {
    private final Activity activity;
    private final int sheetId;
    private final String key;
    private PurchaseHelper helper;

    public Paywall(Activity activity, int sheetId, String key) {
        this.activity = activity;
        this.sheetId = sheetId;
        this.key = key;
    }

    public void showAnimatedPaywall(String title, String text, String animation, final String sku) {
        View sheet = activity.findViewById(sheetId);
        if (sheet == null) return;
        if (helper == null) helper = new PurchaseHelper(activity, key, activity.getPackageName());
        ((TextView) child(sheet, "paywall_title")).setText(title);
        ((TextView) child(sheet, "paywall_text")).setText(text);
        LottieAnimationView anim = child(sheet, "paywall_animation");
        anim.setFailureListener(e -> Log.w("Paywall", "animation " + animation + ": " + e));
        anim.setAnimation(animation);
        anim.playAnimation();
        child(sheet, "paywall_buy_btn").setOnClickListener(v -> {
            if (helper.isBillingInitialized()) helper.subscribe(sku);
            else UtilMethods.showToast(activity, "Store not available, please try again later");
        });
        child(sheet, "paywall_close").setOnClickListener(v -> closePaywall());
        ActAnalytics.reportEvent("Paywall_Shown", "Paywall", animation);
        BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public boolean isPaywallShowing() {
        View sheet = activity.findViewById(sheetId);
        return sheet != null && BottomSheetBehavior.from(sheet).getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public void closePaywall() {
        View sheet = activity.findViewById(sheetId);
        if (sheet != null) BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private <T extends View> T child(View sheet, String name) {
        return sheet.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }
}
