// Stand-in for Google Mobile Ads: a banner that shows a plain "Ad" placeholder and reports the load to its listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the placeholder, or fails without a unit id or size. The listener (which may be set
     * just after this call) is told on the main looper.
     */
    public void loadAd(AdRequest request) {
        removeAllViews();
        // A missing unit id or size is reported to the listener as error code 1 in this stub,
        // unlike the real SDK, whose loadAd throws IllegalStateException. The request argument is
        // ignored and nothing is fetched; a grey "Ad" label fills the banner instead.
        final LoadAdError error = adUnitId == null || adUnitId.isEmpty() || adSize == null
                ? new LoadAdError(1, "Ad unit id and ad size must be set") : null;
        if (error == null) {
            float density = getResources().getDisplayMetrics().density;
            TextView placeholder = new TextView(getContext());
            placeholder.setText("Ad");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(Color.BLACK);
            placeholder.setBackgroundColor(Color.LTGRAY);
            placeholder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdClicked();
                    }
                }
            });
            int width = adSize.getWidth() > 0 ? Math.round(adSize.getWidth() * density) : LayoutParams.MATCH_PARENT;
            addView(placeholder, new LayoutParams(width, Math.round(adSize.getHeight() * density),
                    Gravity.CENTER_HORIZONTAL));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (error != null) {
                    listener.onAdFailedToLoad(error);
                } else {
                    listener.onAdLoaded();
                }
            }
        });
    }
}
