// Stand-in for the vendor SDK's connect-ads manager: plain placeholder ads (a dialog each) for users who need ads.
package com.actmobile.common.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.actmobile.analytics.ActAnalytics;
import com.actmobile.dash.actclient.ActAPI;

public class AdViewManager {
    private final Activity activity;

    public AdViewManager(Activity activity) {
        this.activity = activity;
    }

    /** Free users (licence state 1) see maxAds placeholder ads, one tap each; then runs. */
    public void showAdsIfRequired(int maxAds, boolean onConnect, Runnable then) {
        int ads = ActAPI.getLicenseState() == 1 && !activity.isFinishing() ? Math.max(0, maxAds) : 0;
        if (ads > 0) ActAnalytics.reportEvent(onConnect ? "connect_ads_shown" : "ads_shown", "Ads", String.valueOf(ads));
        showAd(ads, then);
    }

    private void showAd(final int left, final Runnable then) {
        if (left <= 0) {
            if (then != null) then.run();
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("Ad")
                .setCancelable(false)
                .setPositiveButton("Close", (dialog, which) -> {
                    activity.getSharedPreferences("admanager", Context.MODE_PRIVATE).edit()
                            .putLong("ts_last_ad_view", System.currentTimeMillis() / 1000).apply();
                    showAd(left - 1, then);
                })
                .show();
    }
}
