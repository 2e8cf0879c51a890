/*
 * Application subclass that starts the Adjust SDK, forwards activity pause and resume to Adjust
 * and records the last started activity. It also answers the DashApplication visibility and
 * update-check methods. The constructor stores the instance in a static field, so static helpers
 * such as prefs() can reach an application context. Settings live in the private "settings"
 * preference file.
 */
package bralarex.vpn;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.actmobile.dash.actclient.DashApplication;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

public class VPNApplication extends DashApplication {

    /**
     * Static and shared by all activities. It is set true by activityResumed and false by
     * activityPaused or activityStopped.
     */
    private static boolean activityVisible;
    private Activity mCurrentActivity = null;
    private static Context context;
    private static final String TAG = "BralaRexApplication";
    private static VPNApplication instance;

    public VPNApplication() {
        instance = this;
    }

    @Override public void onCreate() {
        super.onCreate();

        // Any Throwable during Adjust setup, including a missing class, is caught, so the app
        // still starts without it.
        try {
            Class.forName("android.os.AsyncTask");
            String appToken = getApplicationContext().getString(R.string.AdjustAppToken);
            String environment = "production";
            AdjustConfig config = new AdjustConfig(this, appToken, environment);
            Adjust.onCreate(config);

        } catch (Throwable sdkNotFound) {
            // Adjust could not be started; continue without it
        }

        // Pause and resume of every activity are passed to Adjust, and each start records that
        // activity as current.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
                Adjust.onPause();
            }

            public void onActivityResumed(Activity activity) {
                Adjust.onResume();
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityStarted(Activity activity) {
                Log.i(TAG,"Started:" + activity.getLocalClassName());
                setCurrentActivity(activity);
            }

            public void onActivityStopped(Activity activity) {
                Log.i(TAG,"Stopped:" + activity.getLocalClassName());
            }
        });

    }
    /**
     * Returns the most recently started activity, which may already be stopped, since
     * onActivityStopped does not clear it. It is null before any activity has started.
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }
    public void setCurrentActivity(Activity mCurrentActivity) {
        Log.d(TAG, "setCurrentActivity:" + mCurrentActivity.getLocalClassName() + ":"
                + mCurrentActivity.hashCode());
        this.mCurrentActivity = mCurrentActivity;
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged:" + newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    public static final String APP_SETTINGS = "settings";
    /**
     * A non-null context is used through its application context. A null context falls back to
     * prefs().
     */
    public static SharedPreferences prefs(Context context) {
        if (context != null)
            return context.getApplicationContext().getSharedPreferences(APP_SETTINGS, MODE_PRIVATE);
        return prefs();
    }
    /**
     * Uses the stored instance's context. If no instance exists yet, a new VPNApplication is
     * created first.
     */
    public static SharedPreferences prefs() {
        if (VPNApplication.instance == null)
            VPNApplication.instance = new VPNApplication();
        return prefs(instance.getApplicationContext());
    }

    @Override public boolean isActivityVisible() {
        return activityVisible;
    }

    @Override public void activityResumed() {
        activityVisible = true;
    }

    @Override public void activityPaused() {
        activityVisible = false;
    }

    @Override public void activityStopped() {
        activityVisible = false;
    }

    public static VPNApplication getCurrentInstance(){
        return instance;
    }

    public static final String CHECK_FOR_UPDATE_KEY = "pref_check_for_update";
    public static final String NOTIFY_UPDATE_KEY = "pref_notify_update";

    /**
     * Update checking defaults to off and update notification to on until a value is saved.
     */
    @Override public boolean isCheckUpdateEnabled() {
        return prefs().getBoolean(CHECK_FOR_UPDATE_KEY, false);
    }

    @Override public void setCheckUpdateEnabled(boolean enabled) {
        prefs().edit().putBoolean(CHECK_FOR_UPDATE_KEY, enabled).apply();
    }

    @Override public boolean isNotifyUpdateEnabled() {
        return prefs().getBoolean(NOTIFY_UPDATE_KEY, true);
    }

    @Override public void setNotifyUpdateEnabled(boolean enabled) {
        prefs().edit().putBoolean(NOTIFY_UPDATE_KEY, enabled).apply();
    }

    /**
     * Returns the same object as the static getCurrentInstance.
     */
    @Override public DashApplication getInstance() {
        return getCurrentInstance();
    }
}
