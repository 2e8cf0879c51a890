/*
 * Robolectric tests drive Home's connect button through a whole cycle. A click first shows an ad
 * dialog, and closing it records the wish to connect and queues VPNService. Running that service
 * then brings the engine up, so the button and logo change. Timing is reached by advancing the
 * scheduler with idle, which is how the 5-second slow-connect dialog and the engine's own connect
 * time-out are tested. Each test starts from home() and reads results back from the
 * "vpnShouldBeConnected" and "vpn_connect_start_time" settings, the started and stopped service
 * queues, and the latest AlertDialog.
 */
package bralarex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actmobile.dash.actclient.ActAPI;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

public class ConnectTest extends AppTestBase {
    /** Connect runs the configured ad, starts VPNService, shows Disconnect with the connected logo, saves intent and start time; the logo disconnects. */
    @Test
    public void connectButtonConnectsAndLogoDisconnects() {
        MainActivity a = home();
        Button button = a.findViewById(R.id.connect_btn);
        // The start time is stored in whole seconds, so the bounds use seconds too; a value
        // written between this line and the check below falls between before and the current
        // second.
        long before = System.currentTimeMillis() / 1000;
        button.performClick();
        // No service starts until the ad is closed, so the click alone must leave the
        // started-service queue empty.
        assertNull(shadowOf(app).peekNextStartedService());
        closeAd();
        assertEquals("Connecting", button.getText().toString());
        assertTrue(settings().getBoolean("vpnShouldBeConnected", false));
        long started = settings().getLong("vpn_connect_start_time", 0);
        assertTrue(started >= before && started <= System.currentTimeMillis() / 1000);
        assertEquals(VPNService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        // The queued VPNService intent is run here, and the idle after it lets the screen catch up
        // before the connected checks.
        runStartedService();
        idle(5000);
        ImageView logo = a.findViewById(R.id.logo);
        assertTrue(ActAPI.isVpnConnected());
        assertEquals("Disconnect", button.getText().toString());
        assertEquals(View.VISIBLE, logo.getVisibility());
        // The drawable is matched by the resource it was created from, since the view holds only
        // the decoded drawable.
        assertEquals(R.drawable.logo_spon_connected, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // Tapping the logo while connected is a disconnect path; the stopped-service queue and the
        // cleared flag confirm it.
        logo.performClick();
        idle();
        assertFalse(ActAPI.isVpnConnected());
        assertEquals(VPNService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Connect", button.getText().toString());
        assertFalse(settings().getBoolean("vpnShouldBeConnected", true));
    }

    /** Still connecting after 5 s shows the slow-connect dialog; at the engine's time-out the attempt is stopped. */
    @Test
    public void slowConnectShowsDialogThenTimesOut() {
        MainActivity a = home();
        Button button = a.findViewById(R.id.connect_btn);
        button.performClick();
        closeAd();
        // At 4900 ms the latest dialog is still the ad, proving the slow-connect dialog does not
        // come early; the extra 100 ms below crosses the 5-second mark.
        idle(4900);
        assertEquals("Ad", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        idle(100);
        // The remaining seconds are read just as the dialog appears; e.g. with 10 s left the test
        // idles 9900 ms and expects Connecting, then 1100 ms more, one second past the limit, and
        // expects Connect.
        int remaining = ActAPI.getTimeRemainingForShotgunConnect();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.shotgun_time_message_1), ((TextView) dialog.findViewById(R.id.msg)).getText().toString());
        idle(remaining * 1000L - 100);
        assertEquals("Connecting", button.getText().toString());
        idle(1100);
        assertEquals("Connect", button.getText().toString());
        assertFalse(settings().getBoolean("vpnShouldBeConnected", true));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** A time-out left from an earlier slow attempt does not stop the next attempt. */
    @Test
    public void earlierTimeOutSparesTheNextAttempt() {
        MainActivity a = home();
        Button button = a.findViewById(R.id.connect_btn);
        button.performClick();
        closeAd();
        idle(5000);
        // The length of this slow attempt's time-out is kept so the next attempt can be run past
        // the moment this one would have expired.
        int remaining = ActAPI.getTimeRemainingForShotgunConnect();
        runStartedService();
        // With the service run, this click disconnects, so the button is back at Connect before
        // the new attempt begins.
        button.performClick();
        idle();
        assertEquals("Connect", button.getText().toString());
        button.performClick();
        closeAd();
        // Idles one second beyond the first attempt's remaining time; if the old time-out still
        // fired, the button would read Connect here.
        idle(remaining * 1000L + 1000);
        assertEquals("Connecting", button.getText().toString());
    }

    /** Back within five seconds of a connect closes the app, and no slow-connect check runs on the closed screen. */
    @Test
    public void closedScreenRunsNoSlowConnectCheck() {
        MainActivity a = home();
        a.findViewById(R.id.connect_btn).performClick();
        closeAd();
        // Back comes before the 5-second mark, and close(a) tears the activity down while its
        // check would still be pending.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        close(a);
        idle(6000);
        // After 6 s the latest dialog is still the ad, so no slow-connect dialog was built for the
        // closed screen.
        assertEquals("Ad", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Refused VPN consent shows the failure alert and Failed; granted consent starts the service. */
    @Test
    public void vpnConsentRefusedFailsAndGrantedConnects() {
        MainActivity a = home();
        Button button = a.findViewById(R.id.connect_btn);
        // A non-null prepare result means the system still needs consent, so the app starts the
        // consent activity instead of the service.
        ShadowVpnService.setPrepareResult(new Intent());
        button.performClick();
        closeAd();
        // The consent activity's result is fed back as cancelled, as if the user refused.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(a.getString(R.string.vpn_failed_needs_restart),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Failed", button.getText().toString());
        assertFalse(settings().getBoolean("vpnShouldBeConnected", true));
        assertNull(shadowOf(app).peekNextStartedService());

        // After Failed, one click resets the button to Connect; the second click starts a fresh
        // attempt with another ad.
        button.performClick();
        idle();
        assertEquals("Connect", button.getText().toString());
        button.performClick();
        closeAd();
        Intent consent = shadowOf(a).getNextStartedActivity();
        // From here prepare returns null, so once consent comes back OK the app can start
        // VPNService without asking again.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK, null);
        runStartedService();
        assertTrue(ActAPI.isVpnConnected());
        assertEquals("Disconnect", button.getText().toString());
    }
}
