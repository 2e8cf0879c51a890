// Stand-in for the vendor SDK's remote config: reads the plain settings file act_settings.json from the class path.
package com.actmobile.dash.actclient;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AppConfig {
    private static final String TAG = "AppConfig";
    private static String text;
    private static JSONObject config;

    /** The settings as JSON; an empty object when the file is missing or broken. */
    public static synchronized JSONObject loadAppConfig() {
        if (config == null) {
            text = readSettings();
            config = parse(text);
        }
        return config;
    }

    public static int getInt(String key, int def) {
        return loadAppConfig().optInt(key, def);
    }

    public static long getLong(String key, long def) {
        return loadAppConfig().optLong(key, def);
    }

    public static String getString(String key, String def) {
        JSONObject c = loadAppConfig();
        return c.has(key) ? c.optString(key, def) : def;
    }

    /**
     * Reads the settings again; only when they changed does the engine report it (124 when
     * forced, else 122), so a handler that refreshes on those events does not loop.
     */
    public static void refreshAppConfig(Context context, boolean force) {
        String fresh = readSettings();
        boolean changed;
        synchronized (AppConfig.class) {
            changed = fresh != null && !fresh.equals(text);
            if (changed) {
                text = fresh;
                config = parse(fresh);
            }
        }
        Log.d(TAG, "refreshAppConfig force=" + force + " changed=" + changed);
        if (changed) {
            ActAPI.postEvent(force ? 124 : 122);
        }
    }

    private static JSONObject parse(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            Log.e(TAG, "settings unreadable: " + e);
            return new JSONObject();
        }
    }

    private static String readSettings() {
        try (InputStream in = AppConfig.class.getResourceAsStream("/act_settings.json")) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "cannot read settings: " + e);
            return null;
        }
    }
}
