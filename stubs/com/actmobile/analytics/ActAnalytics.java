// Stand-in for the vendor SDK's analytics: logs each event and keeps the last ones in memory (no network).
package com.actmobile.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ActAnalytics {
    private static final List<String> recent = new ArrayList<>();

    public static void reportEvent(String event) {
        record(event);
    }

    public static void reportEvent(String event, String category, String label) {
        record(event + " [" + category + "/" + label + "]");
    }

    private static synchronized void record(String line) {
        Log.i("ActAnalytics", line);
        recent.add(line);
        if (recent.size() > 50) recent.remove(0);
    }

    /** The last 50 events, oldest first. */
    public static synchronized List<String> getRecentEvents() {
        return new ArrayList<>(recent);
    }
}
