// Stand-in for the vendor SDK's helpers: UI helpers, licence-state and paywall rules, offers and plans read from act_settings.json.
package com.actmobile.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.actmobile.analytics.ActAnalytics;
import com.actmobile.dash.actclient.ActAPI;
import com.actmobile.dash.actclient.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

public class UtilMethods {

    // Licence states: 2 trial, 3..7 premium, 8 rewarded; everything but trial and premium is free.
    public static boolean isFreeUser(int licenseState) {
        return licenseState < 2 || licenseState > 7;
    }

    private static boolean gated(boolean markedInSettings) {
        return markedInSettings && isFreeUser(ActAPI.getLicenseState());
    }

    public static boolean isAcceleratePaywall() {
        return gated(AppConfig.loadAppConfig().optBoolean("accelerate_paywall"));
    }

    public static boolean isAdBlockPaywall() {
        return gated(AppConfig.loadAppConfig().optBoolean("adblock_paywall"));
    }

    public static boolean isRegionPaywall(String host) {
        JSONObject r = find("regions", "host", host);
        return gated(r != null && r.optBoolean("paywall"));
    }

    public static boolean isServicePaywall(String name) {
        JSONObject s = find("services", "name", name);
        return gated(s != null && s.optBoolean("paywall"));
    }

    private static JSONObject find(String list, String field, String value) {
        JSONArray a = AppConfig.loadAppConfig().optJSONArray(list);
        for (int i = 0; a != null && value != null && i < a.length(); i++) {
            if (value.equalsIgnoreCase(a.optJSONObject(i).optString(field))) return a.optJSONObject(i);
        }
        return null;
    }

    /** The settings' image name for a service, else its name in lower case without non-alphanumerics. */
    public static String getServiceImgName(String name) {
        JSONObject s = find("services", "name", name);
        if (s != null && s.has("img")) return s.optString("img");
        return name == null ? "" : name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
    }

    /** The earn-time offers as {minutes, ads} rows. */
    public static int[][] getSliderValues() {
        JSONArray a = AppConfig.loadAppConfig().optJSONArray("slider_values");
        int[][] rows = new int[a == null ? 0 : a.length()][];
        for (int i = 0; i < rows.length; i++) {
            JSONArray r = a.optJSONArray(i);
            rows[i] = new int[]{r.optInt(0), r.optInt(1)};
        }
        return rows;
    }

    public static boolean isExternalPaymentsEnabled() {
        return AppConfig.loadAppConfig().optBoolean("external_payments_enabled");
    }

    /** The external plans as {code, price}, weekly, monthly, annual. */
    public static JSONArray getExternalPaymentPlan() {
        JSONArray a = AppConfig.loadAppConfig().optJSONArray("external_payment_plans");
        try {
            return new JSONArray(a == null ? "[]" : a.toString());
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static String getExternalPurchaseURL() {
        return AppConfig.getString("external_purchase_url", "");
    }

    public static boolean isDirectDownload(String packageName) {
        JSONArray a = AppConfig.loadAppConfig().optJSONArray("direct_download_packages");
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optString(i).equals(packageName)) return true;
        }
        return false;
    }

    /** The plan index of a SKU (0 weekly, 1 monthly, 2 annual) by the settings' sku_ids; -1 when unknown. */
    public static int getWhichPlan(String sku) {
        JSONArray a = AppConfig.loadAppConfig().optJSONArray("sku_ids");
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optString(i).equalsIgnoreCase(sku)) return i;
        }
        return -1;
    }

    public static String secondsToHHMMFormat(long seconds) {
        long s = Math.max(0, seconds);
        return String.format(Locale.US, "%02d:%02d", s / 3600, (s % 3600) / 60);
    }

    public static int getStringId(Context context, String name, String packageName) {
        return context.getResources().getIdentifier(name, "string", packageName);
    }

    public static int getImageResource(Context context, String name, String packageName) {
        return context.getResources().getIdentifier(name, "drawable", packageName);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** An alert with OK on an activity that is still showing; a toast otherwise. */
    public static void showAlert(Context context, String msg) {
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context).setMessage(msg).setPositiveButton("OK", null).show();
        } else if (context != null) {
            showToast(context, msg);
        }
    }

    public static void shareApp(Activity activity, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, "Share via"));
    }

    /** Opens the store page of the package, or its web page when no store app is there. */
    public static void rateApp(Context context, String packageName) {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!(context instanceof Activity)) market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(market);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            if (!(context instanceof Activity)) web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(web);
        }
    }

    /** Lists the reasons; a pick is reported and thanked, then onDone (may be null) runs. */
    public static void takeFeedbackForPoorSession(final Context context, Activity activity, final String[] reasons,
                                                  final Runnable onDone) {
        Context host = activity != null ? activity : context;
        new AlertDialog.Builder(host)
                .setTitle("What went wrong?")
                .setItems(reasons, (dialog, which) -> {
                    ActAnalytics.reportEvent("poor_session_feedback", "Feedback", reasons[which]);
                    showToast(context, "Thanks for your feedback");
                    if (onDone != null) onDone.run();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
