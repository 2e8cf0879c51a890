// Stand-in for the vendor SDK's ad network manager: the banner size for the screen's width.
package com.actmobile.common.ads;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdSize;

public class AdNetworkManager {

    /** Full screen width in dp; 90 dp high on wide (tablet) screens, else 50. */
    public static AdSize getAdSize(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        int widthDp = (int) (m.widthPixels / m.density);
        return new AdSize(widthDp, widthDp >= 728 ? 90 : 50);
    }
}
