// Stand-in for the vendor SDK's ad blocker: a blocklist from act_settings.json, loaded shortly after the engine starts, with counts of the hosts it blocked.
package com.actmobile.adblock;

import com.actmobile.dash.actclient.ActAPI;
import com.actmobile.dash.actclient.AppConfig;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdBlocker {
    private static final AdBlocker instance = new AdBlocker();
    private final List<String> blocklist = new ArrayList<>();
    private final Map<String, Integer> blocked = new LinkedHashMap<>();
    private boolean init;

    public static AdBlocker getInstance() {
        return instance;
    }

    public synchronized boolean isAdBlockInit() {
        return init;
    }

    /** Called by the engine at start: not ready until load runs. */
    public synchronized void reset() {
        init = false;
        blocklist.clear();
        blocked.clear();
    }

    public synchronized void load() {
        JSONArray a = AppConfig.loadAppConfig().optJSONArray("adblock_blocklist");
        for (int i = 0; a != null && i < a.length(); i++) blocklist.add(a.optString(i));
        init = true;
    }

    /** Whether the tunnel drops a request to this host (ad block on, VPN up); each drop is counted. */
    public synchronized boolean shouldBlock(String host) {
        if (!init || host == null || !ActAPI.isVpnConnected() || !ActAPI.enginePrefs().getBoolean("adblock", false)) {
            return false;
        }
        for (String b : blocklist) {
            if (host.equals(b) || host.endsWith("." + b)) {
                Integer n = blocked.get(host);
                blocked.put(host, n == null ? 1 : n + 1);
                return true;
            }
        }
        return false;
    }

    public synchronized int getBlockedCount() {
        int total = 0;
        for (int n : blocked.values()) total += n;
        return total;
    }

    /** Blocked hosts with their counts, in the order first blocked. */
    public synchronized Map<String, Integer> getBlockedHosts() {
        return new LinkedHashMap<>(blocked);
    }
}
