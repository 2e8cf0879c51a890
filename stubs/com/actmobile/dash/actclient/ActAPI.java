// Stand-in for the vendor SDK's VPN engine: tunnel state, regions, unblock counters, licence (its server always refuses), registration and admin port, all from act_settings.json and the "act_engine" prefs.
package com.actmobile.dash.actclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.actmobile.adblock.AdBlocker;
import com.actmobile.common.ads.RewardManager;
import com.actmobile.common.util.UtilMethods;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ActAPI {
    public static final int VPN_CONNECTING = 1;
    public static final int VPN_CONNECTED = 2;
    public static final int VPN_DISCONNECTED = 3;
    public static final int VPN_FAILED = 4;
    public static final int VPN_RETRYING = 5;
    private static final String TAG = "ActAPI";

    private static Context ctx;
    private static volatile boolean connected;
    private static volatile long connectStartedAt;
    private static Class<?> serviceClass;
    private static volatile IVpnStateListener listener;
    private static volatile IActEventHandler handler;
    private static boolean sent120;
    private static volatile int diagnosePercent;
    private static volatile long lastLicenseCheckMs;
    private static volatile String lastLicenseReply = "";

    /** Starts the engine for this process: fresh tunnel state, the ad blocker loads after 1 s, admin port once per JVM. */
    public static synchronized void init(Context context) {
        ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        connected = false;
        connectStartedAt = 0;
        serviceClass = null;
        listener = null;
        handler = null;
        sent120 = false;
        diagnosePercent = 0;
        lastLicenseCheckMs = 0;
        lastLicenseReply = "";
        AdBlocker.getInstance().reset();
        new Handler(Looper.getMainLooper()).postDelayed(() -> AdBlocker.getInstance().load(), 1000);
        AdminServer.startOnce(getAdminPort());
    }

    /** The engine's persisted state; for the other stand-ins. */
    public static SharedPreferences enginePrefs() {
        if (ctx == null) throw new IllegalStateException("ActAPI.init was not called");
        return ctx.getSharedPreferences("act_engine", Context.MODE_PRIVATE);
    }

    public static void setEventHandler(IActEventHandler h) {
        handler = h;
        if (h != null && !sent120) {
            sent120 = true;
            postEvent(120);
            if (getTestAdFreeSeconds() > 0) postEvent(123);
        }
    }

    public static void setVpnStateListener(IVpnStateListener l) {
        listener = l;
    }

    /** Reports an engine event to the registered handler on the main looper; for the other stand-ins. */
    public static void postEvent(final int event) {
        onMain(() -> {
            IActEventHandler h = handler;
            if (h != null) h.actEvent(event);
        });
    }

    private static void report(final int state) {
        onMain(() -> {
            IVpnStateListener l = listener;
            if (l != null) l.onVpnStateChanged(state);
        });
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // Tunnel

    /** Asks for VPN consent first; a start while the last one is still connecting is a retry. */
    public static void startVpn(Context context, Activity activity, Class<?> vpnServiceClass) {
        Context c = context != null ? context : ctx;
        Intent consent = VpnService.prepare(c);
        if (consent != null) {
            if (activity != null) activity.startActivityForResult(consent, 10001);
            else report(VPN_FAILED);
            return;
        }
        serviceClass = vpnServiceClass;
        boolean retry = connectStartedAt != 0 && !connected;
        connectStartedAt = System.currentTimeMillis();
        report(retry ? VPN_RETRYING : VPN_CONNECTING);
        c.startService(new Intent(c, vpnServiceClass));
    }

    /** Called by ActVpnService when it starts: the tunnel stand-in goes up through the selected region. */
    static synchronized boolean tunnelUp(ActVpnService service) {
        if (ctx == null) init(service.getAppContext());
        serviceClass = service.getVpnServiceClass();
        String host = getSelectedAccelerator();
        connectStartedAt = 0;
        if (!allHosts().contains(host) || UtilMethods.isRegionPaywall(host)) {
            Log.w(TAG, "cannot reach region " + host);
            report(VPN_FAILED);
            return false;
        }
        service.saveIntendedVpnState(true);
        connected = true;
        Log.i(TAG, "tunnel up via " + host + " (" + getCurrentUnblockMethod() + ", port#" + getAltPortCounter()
                + ", ip#" + getAltIPCounter() + ")");
        report(VPN_CONNECTED);
        return true;
    }

    static synchronized void tunnelDown() {
        connectStartedAt = 0;
        if (connected) {
            connected = false;
            report(VPN_DISCONNECTED);
        }
    }

    public static synchronized void stopVPN() {
        if (ctx != null && serviceClass != null) ctx.stopService(new Intent(ctx, serviceClass));
        connected = false;
        connectStartedAt = 0;
        report(VPN_DISCONNECTED);
    }

    public static boolean isVpnConnected() {
        return connected;
    }

    /** Seconds left of the connect time-out while connecting; the whole time-out otherwise. */
    public static int getTimeRemainingForShotgunConnect() {
        int max = AppConfig.getInt("shotgun_connect_seconds", 30);
        long started = connectStartedAt;
        if (started == 0) return max;
        return (int) Math.max(0, max - (System.currentTimeMillis() - started) / 1000);
    }

    // Regions: the settings' list, or the hosts the current streaming service names

    public static String[] getAcceleratorLabels() {
        return regionColumn("name");
    }

    public static String[] getAccelerators() {
        return regionColumn("host");
    }

    private static String[] regionColumn(String field) {
        JSONObject cfg = AppConfig.loadAppConfig();
        JSONArray regions = cfg.optJSONArray("regions");
        List<String> only = null;
        String service = ctx == null ? null : enginePrefs().getString("service", null);
        JSONArray services = cfg.optJSONArray("services");
        for (int i = 0; service != null && services != null && i < services.length(); i++) {
            JSONObject s = services.optJSONObject(i);
            JSONArray hosts = s.optJSONArray("regions");
            if (hosts != null && service.equalsIgnoreCase(s.optString("name"))) {
                only = new ArrayList<>();
                for (int j = 0; j < hosts.length(); j++) only.add(hosts.optString(j));
            }
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; regions != null && i < regions.length(); i++) {
            JSONObject r = regions.optJSONObject(i);
            if (only == null || only.contains(r.optString("host"))) out.add(r.optString(field));
        }
        return out.toArray(new String[0]);
    }

    private static List<String> allHosts() {
        List<String> hosts = new ArrayList<>();
        JSONArray regions = AppConfig.loadAppConfig().optJSONArray("regions");
        for (int i = 0; regions != null && i < regions.length(); i++) {
            hosts.add(regions.optJSONObject(i).optString("host"));
        }
        return hosts;
    }

    public static void changeAccelerator(String host) {
        Log.i(TAG, "changeAccelerator " + host);
        enginePrefs().edit().putString("accelerator", host).apply();
    }

    /** The chosen host; a known host outside the current list falls back to the list's first. */
    public static String getSelectedAccelerator() {
        List<String> hosts = Arrays.asList(getAccelerators());
        String h = enginePrefs().getString("accelerator", null);
        if (h == null || (allHosts().contains(h) && !hosts.contains(h))) return hosts.isEmpty() ? "" : hosts.get(0);
        return h;
    }

    public static void setAcceleration(boolean on) {
        enginePrefs().edit().putBoolean("acceleration", on).apply();
    }

    public static void actSetAdBlock(boolean on) {
        enginePrefs().edit().putBoolean("adblock", on).apply();
    }

    // Unblock method and alternate port / IP counters

    public static String[] getUnblockMethods() {
        JSONArray a = AppConfig.loadAppConfig().optJSONArray("unblock_methods");
        String[] out = new String[a == null ? 0 : a.length()];
        for (int i = 0; i < out.length; i++) out[i] = a.optString(i);
        return out;
    }

    public static String getCurrentUnblockMethod() {
        String[] m = getUnblockMethods();
        return enginePrefs().getString("unblock_method", m.length > 0 ? m[0] : "");
    }

    public static void setUnblockMethod(String method) {
        if (Arrays.asList(getUnblockMethods()).contains(method)) {
            enginePrefs().edit().putString("unblock_method", method).apply();
        } else {
            Log.w(TAG, "unknown unblock method " + method);
        }
    }

    public static int getMaxAltPortCounter() {
        return AppConfig.getInt("max_alt_port", 0);
    }

    public static int getMaxAltIPCounter() {
        return AppConfig.getInt("max_alt_ip", 0);
    }

    public static int getAltPortCounter() {
        return enginePrefs().getInt("alt_port", 0);
    }

    public static int getAltIPCounter() {
        return enginePrefs().getInt("alt_ip", 0);
    }

    public static void setAltPortCounter(int n) {
        enginePrefs().edit().putInt("alt_port", Math.max(0, Math.min(n, getMaxAltPortCounter()))).apply();
    }

    public static void setAltIPCounter(int n) {
        enginePrefs().edit().putInt("alt_ip", Math.max(0, Math.min(n, getMaxAltIPCounter()))).apply();
    }

    /** The next server of the region: the alternate IP counter goes round 0..max. */
    public static void actTryAlternateServer() {
        setAltIPCounter((getAltIPCounter() + 1) % (getMaxAltIPCounter() + 1));
    }

    // Bypass list: packages that do not use the VPN

    public static ArrayList<String> getBypassList() {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(enginePrefs().getString("bypass", "[]"));
            for (int i = 0; i < a.length(); i++) list.add(a.getString(i));
        } catch (Exception e) {
            Log.e(TAG, "bypass list unreadable: " + e);
        }
        return list;
    }

    public static void updateBypassList(String pkg, boolean useVpn) {
        ArrayList<String> list = getBypassList();
        list.remove(pkg);
        if (!useVpn) list.add(pkg);
        enginePrefs().edit().putString("bypass", new JSONArray(list).toString()).apply();
    }

    // User and registration

    private static String deviceId() {
        String id = enginePrefs().getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            enginePrefs().edit().putString("device_id", id).apply();
        }
        return id;
    }

    public static String getUserName() {
        return enginePrefs().getString("user_name", "user-" + deviceId().substring(0, 8));
    }

    /** A new name is unregistered until the admin port's /api/register records it. */
    public static void setUserName(String name) {
        if (name != null && !name.equals(getUserName())) {
            enginePrefs().edit().putString("user_name", name).putBoolean("registered", false).apply();
        }
    }

    public static boolean isRegistered() {
        return enginePrefs().getBoolean("registered", false);
    }

    static void register(String user) {
        enginePrefs().edit().putString("user_name", user).putBoolean("registered", true).apply();
    }

    // Licence: the licence server stand-in always refuses, so only rewarded time (8) or free (1)

    public static int getLicenseState() {
        Context c = ctx;
        return c != null && RewardManager.getInstance(c).getRewardedSecondsRemaining() > 0 ? 8 : 1;
    }

    public static int secondsRemaining() {
        Context c = ctx;
        return getLicenseState() == 8 ? (int) RewardManager.getInstance(c).getRewardedSecondsRemaining() : 0;
    }

    public static int daysRemaining() {
        return secondsRemaining() / 86400;
    }

    public static void updateLicenseNow() {
        lastLicenseCheckMs = System.currentTimeMillis();
        lastLicenseReply = "refused: no licence for device " + (ctx == null ? "?" : deviceId());
        Log.i(TAG, "licence server: " + lastLicenseReply);
        postEvent(117);
    }

    public static void getLicense(ActLicense license) {
        license.state = getLicenseState();
        license.secondsRemaining = secondsRemaining();
        license.lastCheckMs = lastLicenseCheckMs;
        license.lastServerReply = lastLicenseReply;
    }

    public static void getActConfig(ActConfig config) {
        config.codecID = deviceId();
    }

    public static int getTestAdFreeSeconds() {
        return AppConfig.getInt("test_ad_free_seconds", 0);
    }

    // Admin port and diagnose

    public static int getAdminPort() {
        return AppConfig.getInt("admin_port", 0);
    }

    public static int getMaxTimeToDiagnose() {
        return AppConfig.getInt("diagnose_max_seconds", 120);
    }

    public static int getDiagnosePercentComplete() {
        return diagnosePercent;
    }

    /** Runs on an admin port thread: progress climbs to 100 in short steps, then the report. */
    static String diagnose() throws InterruptedException {
        diagnosePercent = 0;
        long stepMs = Math.min(100, getMaxTimeToDiagnose() * 100L);
        for (int i = 1; i <= 10; i++) {
            Thread.sleep(stepMs);
            diagnosePercent = i * 10;
        }
        ActLicense lic = new ActLicense();
        getLicense(lic);
        String host = getSelectedAccelerator();
        int idx = Arrays.asList(getAccelerators()).indexOf(host);
        IActEventHandler h = handler;
        StringBuilder b = new StringBuilder("<html><head><title>Diagnostics</title></head><body><h1>Diagnostics</h1><table>");
        row(b, "Connected", connected);
        row(b, "Region", (idx >= 0 ? getAcceleratorLabels()[idx] : "?") + " (" + host + ")");
        row(b, "Licence", lic.state + " " + lic.currentLicenseState() + ", " + lic.secondsRemaining + " s left");
        row(b, "Licence server", lic.lastServerReply);
        row(b, "Unblock method", getCurrentUnblockMethod());
        row(b, "Alternate port", getAltPortCounter() + " of " + getMaxAltPortCounter());
        row(b, "Alternate IP", getAltIPCounter() + " of " + getMaxAltIPCounter());
        row(b, "Acceleration", enginePrefs().getBoolean("acceleration", false));
        row(b, "Ad block", enginePrefs().getBoolean("adblock", false));
        row(b, "Bypass", getBypassList());
        row(b, "User", getUserName() + (isRegistered() ? " (registered)" : " (not registered)"));
        row(b, "Device", deviceId());
        row(b, "Reward info", h == null ? "no handler" : h.actBlockingEvent(118));
        row(b, "App config", h == null ? "no handler" : h.actBlockingEvent(121));
        return b.append("</table></body></html>").toString();
    }

    private static void row(StringBuilder b, String name, Object value) {
        String v = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        b.append("<tr><th>").append(name).append("</th><td>").append(v).append("</td></tr>");
    }
}
