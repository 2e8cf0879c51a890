// Stand-in for the vendor SDK's streaming service helper: services from act_settings.json, the current one kept in the engine's prefs.
package com.actmobile.services;

import android.util.Log;

import com.actmobile.dash.actclient.ActAPI;
import com.actmobile.dash.actclient.AppConfig;

import org.json.JSONArray;

import java.util.Arrays;

public class ServiceHelper {
    private static final ServiceHelper instance = new ServiceHelper();

    public static ServiceHelper getInstance() {
        return instance;
    }

    public String[] getServicesArray() {
        JSONArray a = AppConfig.loadAppConfig().optJSONArray("services");
        String[] names = new String[a == null ? 0 : a.length()];
        for (int i = 0; i < names.length; i++) names[i] = a.optJSONObject(i).optString("name");
        return names;
    }

    /** The service marked "default" in the settings, else the first. */
    private String getDefaultService() {
        JSONArray a = AppConfig.loadAppConfig().optJSONArray("services");
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i).optBoolean("default")) return a.optJSONObject(i).optString("name");
        }
        return a != null && a.length() > 0 ? a.optJSONObject(0).optString("name") : "";
    }

    public boolean isDefaultService(String name) {
        return getDefaultService().equalsIgnoreCase(name);
    }

    public String getCurrentService() {
        return ActAPI.enginePrefs().getString("service", getDefaultService());
    }

    /** Unknown names are ignored; when the region list changes with the service, the engine reports 111. */
    public void setCurrentService(String name) {
        if (!Arrays.asList(getServicesArray()).contains(name)) {
            Log.w("ServiceHelper", "unknown service " + name);
            return;
        }
        String[] before = ActAPI.getAccelerators();
        ActAPI.enginePrefs().edit().putString("service", name).apply();
        if (!Arrays.equals(before, ActAPI.getAccelerators())) ActAPI.postEvent(111);
    }
}
