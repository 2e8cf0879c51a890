/*
 * Tests how the app reacts to connectivity broadcasts while a tunnel is up. The network helper
 * sets the shadow ConnectivityManager's active network and sends CONNECTIVITY_ACTION. The app then
 * stops the tunnel, restarts VPNService, or applies the ad-view time-out. That time-out is forced
 * by writing "ts_last_ad_view" in the "admanager" preferences further back than
 * "vpn_periodic_timeout_interval". The notice it posts is throttled through
 * "last_local_notif_timestamp" in the same preferences. connect brings Home to the connected state
 * before each scenario.
 */
package bralarex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.actmobile.dash.actclient.ActAPI;
import com.actmobile.dash.actclient.AppConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

public class ConnectivityTest extends AppTestBase {
    /** A lost network stops the tunnel; when it comes back the app restarts the VPN service. */
    @Test
    public void lostNetworkStopsTunnelAndItsReturnRestartsIt() {
        MainActivity a = connectedApp();
        network(NetworkInfo.State.DISCONNECTED);
        assertFalse(ActAPI.isVpnConnected());
        assertEquals(a.getString(R.string.vpn_connect), button(a).getText().toString());

        network(NetworkInfo.State.CONNECTED);
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(VPNService.class.getName(), started.getComponent().getClassName());
        runStartedService();
        assertTrue(ActAPI.isVpnConnected());
    }

    /** A free tunnel past the ad-view time-out is stopped and notified, and the same notice waits out local_notif_interval. */
    @Test
    public void adViewTimeOutStopsTunnelAndNotifiesOncePerInterval() {
        MainActivity a = connectedApp();
        NotificationManager system = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager nm = shadowOf(system);
        adViewedLongAgo();
        network(NetworkInfo.State.CONNECTED);
        assertFalse(ActAPI.isVpnConnected());
        // Exactly one notification, with its channel registered, and no restarted service, since
        // the time-out ends the tunnel rather than reconnecting it.
        assertEquals(1, nm.size());
        Notification n = nm.getAllNotifications().get(0);
        assertEquals(a.getString(R.string.fallback_disconnect_msg), n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(system.getNotificationChannel(n.getChannelId()));
        assertNull(shadowOf(app).getNextStartedService());

        // Notifications are cleared so the next count measures only what a second time-out posts.
        system.cancelAll();
        connect(a);
        adViewedLongAgo();
        network(NetworkInfo.State.CONNECTED);
        assertFalse(ActAPI.isVpnConnected());
        // The second time-out falls inside local_notif_interval of the first notice, so it stops
        // the tunnel but posts nothing.
        assertEquals(0, nm.size());

        long interval = AppConfig.getLong("local_notif_interval", 0);
        // This stamp is in milliseconds, unlike ts_last_ad_view; backdating it by the interval
        // plus one second puts the next time-out just outside the throttle window, e.g. 1 h 1 s
        // old for a one-hour interval.
        app.getSharedPreferences("admanager", 0).edit()
                .putLong("last_local_notif_timestamp", System.currentTimeMillis() - interval - 1000).apply();
        connect(a);
        adViewedLongAgo();
        network(NetworkInfo.State.CONNECTED);
        assertFalse(ActAPI.isVpnConnected());
        assertEquals(1, nm.size());
    }

    /** A recent ad view keeps the tunnel; with no network at all the time-out still applies; a user who disconnected is not reconnected. */
    @Test
    public void timeOutAndRestartFollowTheRules() {
        MainActivity a = connectedApp();
        // Without a backdated ad view, a CONNECTED broadcast leaves the tunnel up.
        network(NetworkInfo.State.CONNECTED);
        assertTrue(ActAPI.isVpnConnected());

        adViewedLongAgo();
        // A null active network, meaning no network at all, still leads to the time-out stopping
        // the tunnel.
        network(null);
        assertFalse(ActAPI.isVpnConnected());

        connect(a);
        // Clicking while connected is a manual disconnect, after which a CONNECTED broadcast must
        // not start VPNService again.
        button(a).performClick();
        idle();
        assertFalse(ActAPI.isVpnConnected());
        network(NetworkInfo.State.CONNECTED);
        assertNull(shadowOf(app).getNextStartedService());
    }

    private MainActivity connectedApp() {
        MainActivity a = home();
        connect(a);
        return a;
    }

    /**
     * Clicks Connect, accepts the ad dialog's positive button, runs the queued VPNService and
     * asserts the tunnel is up; callers rely on it leaving the app connected.
     */
    private void connect(MainActivity a) {
        button(a).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        runStartedService();
        assertTrue(ActAPI.isVpnConnected());
    }

    private static TextView button(MainActivity a) {
        return a.findViewById(R.id.connect_btn);
    }

    private void adViewedLongAgo() {
        // Adds 60 seconds of margin beyond the configured interval so the stamp is surely past the
        // time-out; the value is in seconds, e.g. an interval of 3600 gives a view 3660 s ago.
        long ago = AppConfig.getInt("vpn_periodic_timeout_interval", 0) + 60;
        app.getSharedPreferences("admanager", 0).edit()
                .putLong("ts_last_ad_view", System.currentTimeMillis() / 1000 - ago).apply();
    }

    private void network(NetworkInfo.State state) {
        // null stands for no network; otherwise a Wi-Fi NetworkInfo is built whose detailed state
        // matches the given state.
        NetworkInfo info = state == null ? null : ShadowNetworkInfo.newInstance(
                state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // Setting the shadow network only changes what ConnectivityManager reports; the broadcast
        // and idle deliver the change to registered receivers before the test checks.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }
}
