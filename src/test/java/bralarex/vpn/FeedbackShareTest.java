/*
 * Tests the region, more-info and feedback bottom sheets on a connected Home, and the share
 * actions. connectedHome clicks Connect, and then closeAdAndRun accepts the ad dialog's positive
 * button and runs the queued VPNService. closeAdAndRun is also how each alternate-IP or
 * alternate-server action is reconnected. Sheet states are read with state, and ActAPI's
 * alternate-IP counter shows how many server moves happened.
 */
package bralarex.vpn;

import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED;
import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.actmobile.common.util.WebViewController;
import com.actmobile.dash.actclient.ActAPI;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FeedbackShareTest extends AppTestBase {
    private MainActivity connectedHome() {
        MainActivity a = home();
        click(a, R.id.connect_btn);
        closeAdAndRun();
        return a;
    }

    /**
     * Must follow an action that showed the ad dialog, because it clicks whatever dialog is
     * latest.
     */
    private void closeAdAndRun() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        runStartedService();
    }

    /**
     * The chooser wraps the send intent in EXTRA_INTENT, so the share text is checked on the inner
     * intent.
     */
    private static void assertShares(MainActivity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Region sheet's alternate IP stops, moves the server and reconnects. */
    @Test
    public void alternateIpFromRegionSheetReconnectsOnAnotherServer() {
        MainActivity a = connectedHome();
        click(a, R.id.region_picker);
        click(a, R.id.alt_ip_btn);
        // Alternate IP stops the running service, raises the counter to 1 and collapses the region
        // sheet; the dialog it leaves is accepted to reconnect.
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals(1, ActAPI.getAltIPCounter());
        assertEquals(STATE_COLLAPSED, state(a, R.id.sheet_regions));
        closeAdAndRun();
        assertTrue(ActAPI.isVpnConnected());
    }

    /** More-info sheet: check IP page, alternate IP, support contact sheet. */
    @Test
    public void moreInfoSheetButtons() {
        MainActivity a = connectedHome();
        click(a, R.id.region_picker);
        click(a, R.id.alt_ip_info_btn);
        assertEquals(STATE_EXPANDED, state(a, R.id.sheet_moreinfo_ip));
        // The check-IP button opens WebViewController with the page address in its "url" extra.
        click(a, R.id.moreinfo_btn_check_ip);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewController.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").startsWith("https://geoip.example"));
        click(a, R.id.moreinfo_btn_alt_ip);
        assertEquals(1, ActAPI.getAltIPCounter());
        assertEquals(STATE_COLLAPSED, state(a, R.id.sheet_moreinfo_ip));
        // The IP sheet collapsed after alternate IP, so it is opened again through the region
        // picker before the support button is clicked.
        click(a, R.id.region_picker);
        click(a, R.id.alt_ip_info_btn);
        click(a, R.id.moreinfo_btn_support);
        assertEquals(STATE_EXPANDED, state(a, R.id.contact_sheet));
    }

    /** A manual disconnect shows feedback; thumbs up opens the store page. */
    @Test
    public void thumbsUpAfterManualDisconnectRatesTheApp() {
        MainActivity a = connectedHome();
        // Clicking while connected is the manual disconnect that brings up the feedback sheet.
        click(a, R.id.connect_btn);
        assertEquals(STATE_EXPANDED, state(a, R.id.sheet_feedback));
        click(a, R.id.positive_feedback_btn);
        assertEquals("market://details?id=bralarex.vpn", shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals(STATE_COLLAPSED, state(a, R.id.sheet_feedback));
    }

    /** Feedback's alternate server reconnects; next session re-offers; thumbs down lists reasons. */
    @Test
    public void feedbackAlternateServerAndThumbsDown() {
        MainActivity a = connectedHome();
        click(a, R.id.connect_btn);
        // Alternate server on the feedback sheet moves the server once and collapses the sheet;
        // closeAdAndRun then reconnects.
        click(a, R.id.alt_server_btn);
        assertEquals(1, ActAPI.getAltIPCounter());
        assertEquals(STATE_COLLAPSED, state(a, R.id.sheet_feedback));
        closeAdAndRun();
        assertTrue(ActAPI.isVpnConnected());
        // A second manual disconnect, in the next session, shows the feedback sheet again.
        click(a, R.id.connect_btn);
        assertEquals(STATE_EXPANDED, state(a, R.id.sheet_feedback));
        click(a, R.id.negative_feedback_btn);
        // Thumbs down lists the feedback_reasons array in a dialog, in the same order.
        assertArrayEquals(a.getResources().getStringArray(R.array.feedback_reasons),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    /** Home's and Settings' share open a chooser with the share text. */
    @Test
    public void shareFromHomeAndSettings() {
        MainActivity a = launch();
        click(a, R.id.icon_share);
        assertShares(a);
        click(a, R.id.tab_settings);
        click(a, R.id.settings_op_share);
        assertShares(a);
    }
}
