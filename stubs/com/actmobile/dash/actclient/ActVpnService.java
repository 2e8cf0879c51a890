// Stand-in for the vendor SDK's VPN service base: a real VpnService that brings the engine's tunnel stand-in up and down (no tun device).
package com.actmobile.dash.actclient;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

public abstract class ActVpnService extends VpnService {

    public abstract Context getAppContext();

    public abstract Class<?> getVpnServiceClass();

    public abstract boolean shouldBeConnected();

    public abstract void saveIntendedVpnState(boolean shouldBeConnected);

    /** A null intent is a restart by the system: it only reconnects when the user meant to be connected. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null && !shouldBeConnected()) {
            Log.i("ActVpnService", "restarted by the system but not meant to be connected");
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!ActAPI.tunnelUp(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ActAPI.tunnelDown();
        super.onDestroy();
    }
}
