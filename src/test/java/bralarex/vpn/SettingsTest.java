/*
 * Drives the Settings tab's rows, the contact sheet's email and diagnostics topics, and the
 * UnblockSettings screen. The tap helper reopens the Settings tab before each row click and
 * returns the next activity intent MainActivity started, or null if the row started none. That
 * lets one helper serve rows that launch screens and rows that act in place. The diagnostics tests
 * use the ProgressDialog and the "Progress:" log tag to tell whether polling has stopped. The pick
 * helper opens a spinner's choice dialog, records its items, clicks one and expects the Settings
 * Updated toast.
 */
package bralarex.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.actmobile.adblock.AdBlockStats;
import com.actmobile.common.GeoIPController;
import com.actmobile.common.ads.RewardManager;
import com.actmobile.common.util.WebViewController;
import com.actmobile.dash.actclient.ActAPI;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {
    private MainActivity a;

    /**
     * Settings is reopened on every call because some rows switch away from it, such as goadfree,
     * which leaves the Premium tab showing.
     */
    private Intent tap(int row) {
        a.findViewById(R.id.tab_settings).performClick();
        idle();
        a.findViewById(row).performClick();
        idle();
        // getNextStartedActivity consumes the intent, so each call sees only intents started since
        // the previous one.
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Sets a, clicks the support row, and after a longer idle requires the contact sheet to be
     * expanded.
     */
    private void contactSheet() {
        a = launch();
        tap(R.id.settings_op_support);
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.from(a.findViewById(R.id.contact_sheet)).getState());
    }

    /** An email topic sends a support email with the topic, app code and version in the subject and the device and licence in the body. */
    @Test
    public void emailTopicComposesSupportEmail() {
        contactSheet();
        Intent mail = tap(R.id.featureRequest);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Subject format: the topic, then the app code and the version, each in parentheses.
        assertEquals("Feature Request - (BRX)(3.899)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body is the failure message, so a mismatch prints the whole body.
        assertTrue(body, body.contains("App Version: 3.899\n") && body.contains("License: Free\n"));
    }

    /** A diagnostics topic shows progress, writes the admin port's report and attaches it through the FileProvider. */
    @Test
    public void diagnosticsTopicAttachesTheReport() throws Exception {
        contactSheet();
        a.findViewById(R.id.troubleConnectingVPN).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The report arrives asynchronously. peekNextStartedActivity waits, up to the 15000 limit,
        // for an intent without consuming it, so the next line still gets it.
        assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 15000));
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertFalse(progress.isShowing());
        assertEquals("Trouble Connecting VPN - (BRX)(3.899)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("(Diagnostic info is attached)"));
        // The content URI uses the app's fileprovider authority and maps to the same diagnostics
        // file under getFilesDir() that is read below.
        assertEquals(Uri.parse("content://bralarex.vpn.fileprovider/diagnostics/diagnostics.html"),
                mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // Without the read grant, the receiving mail app could not open the content URI.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File report = new File(a.getFilesDir(), "diagnostics/diagnostics.html");
        assertTrue(new String(Files.readAllBytes(report.toPath())).contains("<h1>Diagnostics</h1>"));
    }

    /** Diagnostics cancelled, or left by leaving the app, close their progress and stop polling it. */
    @Test
    public void diagnosticsStopWhenCancelledOrLeft() {
        contactSheet();
        a.findViewById(R.id.troubleConnectingVPN).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels the first run. A second topic then starts a new run, which
        // is left by leaving the app.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotPolling();
        a.findViewById(R.id.slowVPN).performClick();
        progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        leaveAndReturn(a);
        assertFalse(progress.isShowing());
        assertNotPolling();
    }

    /**
     * The first idle lets pending work finish. Logs are then cleared, and any "Progress:" entry
     * logged in the next 3000 ms means polling is still running.
     */
    private static void assertNotPolling() {
        idle(1000);
        ShadowLog.clear();
        idle(3000);
        assertTrue(ShadowLog.getLogsForTag("Progress:").isEmpty());
    }

    /** Settings rows open the store page, the about and FAQ pages, the ad block stats and the Premium tab. */
    @Test
    public void rowsOpenTheirScreens() {
        a = launch();
        assertEquals("market://details?id=bralarex.vpn", tap(R.id.settings_op_rate).getDataString());
        Intent about = tap(R.id.settings_op_about);
        assertEquals(WebViewController.class.getName(), about.getComponent().getClassName());
        assertEquals("About BralaRex VPN", about.getStringExtra("title"));
        assertEquals(a.getString(R.string.url_about), about.getStringExtra("url"));
        assertEquals(R.layout.sheet_webview, about.getIntExtra("layout", 0));
        Intent faq = tap(R.id.settings_op_faq);
        assertEquals("Frequently Asked Questions", faq.getStringExtra("title"));
        assertEquals(a.getString(R.string.url_faq), faq.getStringExtra("url"));
        Intent stats = tap(R.id.settings_op_adblock);
        assertEquals(AdBlockStats.class.getName(), stats.getComponent().getClassName());
        assertEquals(R.layout.sheet_adblock_stats, stats.getIntExtra("layout", 0));
        assertEquals(R.layout.ad_list_item, stats.getIntExtra("adlist_item", 0));
        // goadfree starts no activity; it switches to the Premium tab, where btn_week becomes
        // visible.
        tap(R.id.settings_op_goadfree);
        assertTrue(a.findViewById(R.id.btn_week).isShown());
    }

    /** Refresh checks the licence for Home, GeoIP passes the tunnel state (rewarded: no connect ads), and the unblock and empty social rows stay hidden. */
    @Test
    public void refreshGeoIpAndHiddenRows() {
        a = launch();
        RewardManager.getInstance(app).addRewardedMinutes(30);
        tap(R.id.settings_op_refreshlicense);
        assertEquals("Refreshing License", ShadowToast.getTextOfLatestToast());
        assertEquals("00:30 Time Remaining", text(a, R.id.ad_free_time_left));
        assertEquals(View.GONE, a.findViewById(R.id.settings_op_unblock_row).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.settings_op_twitter).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.settings_op_facebook).getVisibility());
        Intent geo = tap(R.id.settings_op_geoip);
        assertEquals(GeoIPController.class.getName(), geo.getComponent().getClassName());
        // The GeoIP type is "disconnect" while no tunnel runs, and "connect" after the connect
        // click and service run below.
        assertEquals("disconnect", geo.getStringExtra("type"));
        a.findViewById(R.id.tab_home).performClick();
        a.findViewById(R.id.connect_btn).performClick();
        idle();
        runStartedService();
        assertEquals("connect", tap(R.id.settings_op_geoip).getStringExtra("type"));
    }

    /**
     * Returns the dialog's items as strings in display order, so callers can compare the whole
     * list with the engine's list.
     */
    private static String[] pick(Activity screen, int spinner, int item) {
        screen.findViewById(spinner).performClick();
        idle();
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        String[] items = new String[list.getItems().length];
        for (int i = 0; i < items.length; i++) items[i] = list.getItems()[i].toString();
        list.clickOnItem(item);
        idle();
        assertEquals("Settings Updated", ShadowToast.getTextOfLatestToast());
        return items;
    }

    /**
     * Gives "0" through max inclusive, max + 1 entries. For example, upTo(3) is {"0", "1", "2",
     * "3"}.
     */
    private static String[] upTo(int max) {
        String[] items = new String[max + 1];
        for (int i = 0; i <= max; i++) items[i] = String.valueOf(i);
        return items;
    }

    /** The unblock screen's three lists come from the engine, each pick reaches the engine, and a new screen shows the picks. */
    @Test
    public void unblockPicksReachTheEngineAndShowAgain() {
        Activity screen = open(UnblockSettings.class, new Intent());
        assertEquals(ActAPI.getCurrentUnblockMethod(), text(screen, R.id.unblock_options));
        assertArrayEquals(ActAPI.getUnblockMethods(), pick(screen, R.id.unblock_options, 2));
        assertEquals(ActAPI.getUnblockMethods()[2], ActAPI.getCurrentUnblockMethod());
        assertArrayEquals(upTo(ActAPI.getMaxAltPortCounter()), pick(screen, R.id.pindex_options, 3));
        assertEquals(3, ActAPI.getAltPortCounter());
        assertArrayEquals(upTo(ActAPI.getMaxAltIPCounter()), pick(screen, R.id.nindex_options, 1));
        assertEquals(1, ActAPI.getAltIPCounter());
        // A new UnblockSettings instance must show all three picks, so they outlive the first
        // screen.
        Activity again = open(UnblockSettings.class, new Intent());
        assertEquals(ActAPI.getUnblockMethods()[2], text(again, R.id.unblock_options));
        assertEquals("3", text(again, R.id.pindex_options));
        assertEquals("1", text(again, R.id.nindex_options));
    }
}
