// Stand-in for the vendor SDK's application base: starts the engine stand-in and declares the members the app overrides.
package com.actmobile.dash.actclient;

import android.app.Application;

public abstract class DashApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActAPI.init(this);
    }

    public abstract boolean isActivityVisible();

    public abstract void activityResumed();

    public abstract void activityPaused();

    public abstract void activityStopped();

    public abstract boolean isCheckUpdateEnabled();

    public abstract void setCheckUpdateEnabled(boolean enabled);

    public abstract boolean isNotifyUpdateEnabled();

    public abstract void setNotifyUpdateEnabled(boolean enabled);

    public abstract DashApplication getInstance();
}
