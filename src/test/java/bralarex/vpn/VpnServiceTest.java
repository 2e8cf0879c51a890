/*
 * Robolectric tests of how VPNService behaves when the system restarts it, which it does by
 * passing a null intent to onStartCommand. In one test the service runs without the app, and in
 * the other MainActivity is open. An explicit start records whether the VPN should be connected,
 * and the test's connect button click can clear that. A later systemRestart either stops itself or
 * brings the tunnel back, following what was recorded. Each test checks ActAPI.isVpnConnected and
 * the service's isStoppedBySelf after idle().
 */
package bralarex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.actmobile.dash.actclient.ActAPI;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public class VpnServiceTest extends AppTestBase {
    /**
     * Kept as a field so closeApp can tear down an activity a test leaves open; it stays null in
     * the test that never opens the app.
     */
    private ActivityController<MainActivity> main;

    @After
    public void closeApp() {
        // The second test destroys its activity itself, so this check keeps the teardown from
        // running on it again.
        if (main != null && !main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
    }

    /** With no app open, the service saves the intended state in "settings" and a system restart follows it. */
    @Test
    public void systemRestartFollowsIntentSavedWithoutTheApp() {
        // Nothing has been recorded yet, so the restart is expected to stop itself and leave the
        // tunnel down.
        assertTrue(shadowOf(systemRestart()).isStoppedBySelf());
        assertFalse(ActAPI.isVpnConnected());

        ServiceController<VPNService> start = Robolectric.buildService(VPNService.class,
                new Intent(app, VPNService.class)).create().startCommand(0, 1);
        idle();
        assertTrue(ActAPI.isVpnConnected());
        // No activity exists here, so a true value under "vpnShouldBeConnected" shows the service
        // wrote the intent itself.
        assertTrue(settings().getBoolean("vpnShouldBeConnected", false));
        // Destroying the service takes the tunnel down but must leave the recorded intent, which
        // the restart below depends on.
        start.destroy();
        assertFalse(ActAPI.isVpnConnected());

        assertFalse(shadowOf(systemRestart()).isStoppedBySelf());
        assertTrue(ActAPI.isVpnConnected());
    }

    /** While the app is open the service asks MainActivity; a disconnect saved there stops a later system restart. */
    @Test
    public void intentSavedThroughTheAppOutlivesIt() {
        main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity a = main.get();
        ServiceController<VPNService> start = Robolectric.buildService(VPNService.class,
                new Intent(app, VPNService.class)).create().startCommand(0, 1);
        idle();
        assertTrue(a.shouldBeConnected());
        assertEquals(a.getString(R.string.vpn_disconnect), ((TextView) a.findViewById(R.id.connect_btn)).getText().toString());

        // The button reads "disconnect" at this point, so the click records the intent to be
        // disconnected.
        a.findViewById(R.id.connect_btn).performClick();
        idle();
        start.destroy();
        assertFalse(a.shouldBeConnected());
        // The activity is closed before the restart, so the check below proves the recorded
        // disconnect outlived the app.
        main.pause().stop().destroy();

        assertTrue(shadowOf(systemRestart()).isStoppedBySelf());
        assertFalse(ActAPI.isVpnConnected());
    }

    private static VPNService systemRestart() {
        VPNService s = Robolectric.buildService(VPNService.class).create().get();
        s.onStartCommand(null, 0, 1);
        idle();
        return s;
    }
}
