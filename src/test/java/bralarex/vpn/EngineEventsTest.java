/*
 * Tests how ActEventHandler's engine events reach Home. Events 117 and 111 refresh the licence and
 * the region list, and a repeated 120 is checked not to fetch the licence again. The reward info
 * and config that blocking asks return are read back from the diagnose page on the engine's local
 * admin port. That page is an HTML table, and row pulls a cell out of it by its header name.
 */
package bralarex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.actmobile.common.ads.RewardManager;
import com.actmobile.dash.actclient.ActAPI;
import com.actmobile.dash.actclient.ActLicense;
import com.actmobile.dash.actclient.AppConfig;
import com.actmobile.services.ServiceHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

public class EngineEventsTest extends AppTestBase {
    /** A licence refresh makes the engine fire 117, and Home shows the new licence's time left. */
    @Test
    public void licenceEventRefreshesHome() {
        MainActivity a = launch();
        a.findViewById(R.id.basicmode_button).performClick();
        idle(1000);
        TextView timeLeft = a.findViewById(R.id.ad_free_time_left);
        // In Basic Mode with no rewarded time the label is empty; the 30 minutes added next show
        // only after the licence refresh.
        assertEquals("", timeLeft.getText().toString());

        RewardManager.getInstance(app).addRewardedMinutes(30);
        a.findViewById(R.id.tab_settings).performClick();
        // The Settings refresh option starts the licence refresh that leads to event 117.
        a.findViewById(R.id.settings_op_refreshlicense).performClick();
        idle();
        assertEquals("00:30 Time Remaining", timeLeft.getText().toString());
    }

    /** 111: when the engine's region list changes with the streaming service, Home reloads the list and its current region. */
    @Test
    public void regionListEventReloadsRegions() {
        MainActivity a = launch();
        ListView regions = a.findViewById(R.id.regions_list);
        int before = regions.getAdapter().getCount();

        // Changing the streaming service changes the engine's accelerator count, as the first
        // assertion proves, so the list must have reloaded to match.
        ServiceHelper.getInstance().setCurrentService("Netflix");
        idle();
        assertNotEquals(before, ActAPI.getAccelerators().length);
        assertEquals(ActAPI.getAccelerators().length, regions.getAdapter().getCount());
        assertEquals(ActAPI.getAcceleratorLabels()[0],
                ((TextView) a.findViewById(R.id.current_region_name)).getText().toString());
    }

    /** 117 and 111 that come while no main screen exists change nothing; the screen reads the licence when it opens. */
    @Test
    public void licenceAndRegionEventsWithoutMainScreen() {
        // No MainActivity instance exists yet, so the events have no screen to update.
        assertNull(MainActivity.getInstance());
        ActEventHandler.getInstance(app).actEvent(117);
        ActEventHandler.getInstance(app).actEvent(111);
        assertEquals("Basic Mode", text(launch(), R.id.mode_text));
    }

    /** The engine's blocking asks get reward info (status ok) and the config; a repeated 120 fetches no licence; unknown asks fail. */
    @Test
    public void blockingAsksAndRepeatedLaunchEvent() throws Exception {
        launch();
        RewardManager.getInstance(app).addRewardedMinutes(30);
        String report = diagnose();
        JSONObject reward = new JSONObject(row(report, "Reward info"));
        assertEquals("ok", reward.getString("status"));
        // More than 29 minutes must remain of the 30 just added, leaving a minute of slack for the
        // time spent before the report is built.
        assertTrue(reward.getLong("rewarded_seconds_remaining") > 29 * 60);
        assertEquals(AppConfig.loadAppConfig().toString(), row(report, "App config"));

        ActLicense before = new ActLicense();
        ActAPI.getLicense(before);
        ActEventHandler.getInstance(app).actEvent(120);
        idle();
        ActLicense after = new ActLicense();
        ActAPI.getLicense(after);
        // An unchanged lastCheckMs shows the repeated 120 made no new licence check.
        assertEquals(before.lastCheckMs, after.lastCheckMs);

        // The failure JSON is compared as an exact string, spacing included.
        assertEquals("{\"status\":\"fail\", \"reason\":\"Unknown event:999\"}",
                ActEventHandler.getInstance(app).actBlockingEvent(999));
    }

    private static String diagnose() throws Exception {
        // The admin port is read from the engine at run time, and the 30-second read time-out
        // leaves room for a slow diagnose page.
        URL url = new URL("http://localhost:" + ActAPI.getAdminPort() + "/html/accel_mgr_test?diagnose");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setReadTimeout(30000);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String row(String report, String name) {
        // The lazy group stops at the first closing td, so only that row's value is taken; the
        // name goes into the pattern as-is, and the assertion message names a missing row.
        Matcher m = Pattern.compile("<th>" + name + "</th><td>(.*?)</td>").matcher(report);
        assertTrue(name, m.find());
        return m.group(1);
    }
}
