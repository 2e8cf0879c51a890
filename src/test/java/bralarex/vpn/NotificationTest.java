/*
 * Tests the notification switch and the ConnectedVPNBroadcast "connectVPN" and "disconnectVPN"
 * actions for a free user under Robolectric. Each test drives MainActivity with clicks, then
 * checks the result in three places: ActAPI.isVpnConnected, saved settings keys, and the intents
 * the app starts. A connection is counted as made only after the connect click, closeAd and
 * runStartedService have all run, which the connect helper at the bottom does in that order. The
 * closed-app case starts VPNService directly instead, so no activity exists when the broadcast
 * arrives.
 */
package bralarex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.actmobile.dash.actclient.ActAPI;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class NotificationTest extends AppTestBase {
    /** A free user's tap on the notification switch opens the notification paywall and the switch goes back off. */
    @Test
    public void freeUserNotificationSwitchShowsPaywallAndStaysOff() {
        MainActivity a = home();
        a.findViewById(R.id.tab_settings).performClick();
        idle();
        SwitchCompat sw = a.findViewById(R.id.settings_op_notification);
        // The click is wrapped in setPressed(true) and setPressed(false), so the switch is pressed
        // during the click as it would be under a finger.
        sw.setPressed(true);
        sw.performClick();
        sw.setPressed(false);
        // The sheet state is read only after this longer idle, not after a bare idle().
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.from(a.findViewById(R.id.feature_paywall_sheet)).getState());
        assertEquals(a.getString(R.string.paywall_notification_title),
                ((TextView) a.findViewById(R.id.paywall_title)).getText().toString());
        assertFalse(sw.isChecked());
        // The default is false, so this passes both when the key was never written and when it was
        // written false.
        assertFalse(settings().getBoolean("should_show_notification", false));
    }

    /** A free user gets no VPN notification even when the notification centre was saved on. */
    @Test
    public void freeUserGetsNoVpnNotification() {
        // commit() writes synchronously, so the saved true is in place before home() builds the
        // activity.
        settings().edit().putBoolean("should_show_notification", true).commit();
        MainActivity a = home();
        a.findViewById(R.id.tab_settings).performClick();
        // The saved true does not check the switch for a free user.
        assertFalse(((SwitchCompat) a.findViewById(R.id.settings_op_notification)).isChecked());
        a.findViewById(R.id.tab_home).performClick();
        connect(a);
        assertTrue(ActAPI.isVpnConnected());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow manager keeps every posted notification, so an empty list means the connect
        // posted none.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** "disconnectVPN" while connected with the app open disconnects in place. */
    @Test
    public void disconnectActionDisconnectsOpenApp() {
        MainActivity a = home();
        connect(a);
        // The receiver is called directly with the app context and an intent that carries only the
        // "action" extra.
        new ConnectedVPNBroadcast().onReceive(app, new Intent().putExtra("action", "disconnectVPN"));
        idle();
        assertFalse(ActAPI.isVpnConnected());
        assertEquals("Connect", ((Button) a.findViewById(R.id.connect_btn)).getText().toString());
        // The default is true, so only an explicitly saved false passes.
        assertFalse(settings().getBoolean("vpnShouldBeConnected", true));
        // Null means the receiver started no activity while the app was open.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** "disconnectVPN" with no app open launches the app with notif_shoulddisconnect, and MainActivity disconnects once: not again when created anew. */
    @Test
    public void disconnectActionOpensClosedAppWhichDisconnects() {
        settings().edit().putBoolean("vpnShouldBeConnected", true).commit();
        // The service is created and given onStartCommand with flags 0 and startId 1, with no
        // activity running.
        Robolectric.buildService(VPNService.class, null).create().startCommand(0, 1);
        idle();
        assertTrue(ActAPI.isVpnConnected());
        new ConnectedVPNBroadcast().onReceive(app, new Intent().putExtra("action", "disconnectVPN"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("notif_shoulddisconnect", false));
        // MainActivity is launched from the very intent the receiver started, so it sees
        // notif_shoulddisconnect.
        MainActivity a = launch(opened);
        assertFalse(ActAPI.isVpnConnected());
        assertFalse(settings().getBoolean("vpnShouldBeConnected", true));
        click(a, R.id.basicmode_button);
        connect(a);
        // After a fresh connect, the activity is recreated. If the flag were handled again on
        // recreation the tunnel would drop, so a true result here shows the disconnect ran once.
        recreate(a);
        assertTrue(ActAPI.isVpnConnected());
    }

    /** "connectVPN" for a free user opens the app with notif_shouldconnect instead of connecting in place; MainActivity then connects after the ads. */
    @Test
    public void connectActionForFreeUserOpensAppWhichConnects() {
        MainActivity a = home();
        new ConnectedVPNBroadcast().onReceive(app, new Intent().putExtra("action", "connectVPN"));
        idle();
        // No alert appears: the connect request is not handled inside the open activity.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertTrue(opened.getBooleanExtra("notif_shouldconnect", false));
        // SplashActivity is opened with the receiver's intent, and the intent it starts next is
        // handed to onNewIntent, as the hop through the splash screen would.
        Intent forwarded = shadowOf(open(SplashActivity.class, opened)).getNextStartedActivity();
        a.onNewIntent(forwarded);
        closeAd();
        runStartedService();
        assertTrue(ActAPI.isVpnConnected());
        assertEquals("Disconnect", ((Button) a.findViewById(R.id.connect_btn)).getText().toString());
    }

    /**
     * Connects the way a user does: a click, the ad dismissed, then the started VPN service run.
     */
    private void connect(MainActivity a) {
        a.findViewById(R.id.connect_btn).performClick();
        closeAd();
        runStartedService();
    }
}
