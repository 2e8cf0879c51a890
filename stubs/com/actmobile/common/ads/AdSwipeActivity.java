// Stand-in for the vendor SDK's rewarded ad sequence: plain placeholder ads, one tap each; each watched ad credits its share of the offer's minutes.
package com.actmobile.common.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.actmobile.analytics.ActAnalytics;
import com.actmobile.common.util.UtilMethods;
import com.actmobile.dash.actclient.ActAPI;

public class AdSwipeActivity extends Activity {
    private TextView counter;
    private int total;
    private int watched;
    private int minutes;
    private boolean complete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getIntent().getIntExtra("layout", 0));
        total = getIntent().getIntExtra("ads_to_watch", 1);
        watched = getIntent().getIntExtra("ads_watched", 0);
        for (int[] row : UtilMethods.getSliderValues()) {
            if (row[1] == total) minutes = row[0];
        }
        boolean resuming = getIntent().getBooleanExtra("resuming_sequence", false);
        ActAnalytics.reportEvent(resuming ? "ad_sequence_resumed" : "ad_sequence_started", "Ads", watched + "/" + total);
        counter = findViewById(id("ad_counter"));
        TextView ad = findViewById(id("ad_placeholder"));
        ad.setText("Ad");
        ad.setOnClickListener(v -> {
            watched++;
            creditAd();
            if (watched >= total) finishSequence();
            else showCounter();
        });
        showCounter();
    }

    private void showCounter() {
        counter.setText("Ad " + (watched + 1) + " of " + total);
    }

    /** Credits the watched ad's share of the offer; the shares of all its ads add up to the offer's minutes. */
    private void creditAd() {
        RewardManager.getInstance(this).addRewardedMinutes(minutes * watched / total - minutes * (watched - 1) / total);
        ActAPI.updateLicenseNow();
    }

    /** Stamps the last ad view and clears the unfinished sequence. */
    private void finishSequence() {
        complete = true;
        getSharedPreferences("admanager", Context.MODE_PRIVATE).edit()
                .putLong("ts_last_ad_view", System.currentTimeMillis() / 1000).apply();
        getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("incomplete_ad_sequence", false)
                .remove("incomplete_ad_sequence_watched").remove("incomplete_ad_sequence_total").apply();
        Toast.makeText(this, "You earned " + minutes + " minutes of ad-free time", Toast.LENGTH_LONG).show();
        finish();
    }

    /** Leaving early keeps how far the sequence got, so the Earn Time screen can resume it. */
    private void recordIncomplete() {
        if (complete) return;
        getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("incomplete_ad_sequence", true)
                .putInt("incomplete_ad_sequence_watched", watched)
                .putInt("incomplete_ad_sequence_total", total).apply();
    }

    @Override
    public void onBackPressed() {
        recordIncomplete();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        if (isFinishing()) recordIncomplete();
        super.onPause();
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }
}
