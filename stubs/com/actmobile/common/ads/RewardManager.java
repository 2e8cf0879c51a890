// Stand-in for the vendor SDK's reward manager: ad-free time earned by watching ads, kept as an end time in the "admanager" prefs.
package com.actmobile.common.ads;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class RewardManager {
    private static RewardManager instance;
    private final Context app;

    private RewardManager(Context app) {
        this.app = app;
    }

    public static synchronized RewardManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.app != app) instance = new RewardManager(app);
        return instance;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("admanager", Context.MODE_PRIVATE);
    }

    private long expiresAt() {
        return prefs().getLong("reward_expires_at", 0);
    }

    /** Counts down with the clock; a part second counts as a whole one. */
    public long getRewardedSecondsRemaining() {
        long left = expiresAt() - System.currentTimeMillis();
        return left <= 0 ? 0 : (left + 999) / 1000;
    }

    public int getRewardedMinutesRemaining() {
        return (int) ((getRewardedSecondsRemaining() + 59) / 60);
    }

    /** Adds to the time still left, or starts it now. */
    public void addRewardedMinutes(int minutes) {
        long base = Math.max(System.currentTimeMillis(), expiresAt());
        prefs().edit().putLong("reward_expires_at", base + minutes * 60000L).apply();
    }

    public void setRewardedSecondsRemainingForTesting(int seconds) {
        long at = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
        prefs().edit().putLong("reward_expires_at", at).apply();
    }

    public String getRewardInfo() {
        try {
            return new JSONObject().put("rewarded_seconds_remaining", getRewardedSecondsRemaining())
                    .put("expires_at", expiresAt()).toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
