/*
 * Checks how the Home tab's paid features behave for a free user: boost speed, ad block and the
 * per-app filter each open the feature paywall sheet with their own title, and leave both the
 * app's "settings" file and the engine's preferences unchanged. A licence refresh must also switch
 * saved gated features off in both stores. Ad block has a ready step: a tap before its blocker
 * loads only shows a toast, and after a second of looper time the same tap reaches the paywall.
 * The filter test installs a fake app so the list has a row to tap.
 */
package bralarex.vpn;

import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED;
import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actmobile.dash.actclient.ActAPI;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BoostAdBlockFilterTest extends AppTestBase {
    private static void assertPaywall(MainActivity a, int titleId) {
        // The feature paywall is one shared sheet, so the title tells which feature opened it.
        assertEquals(STATE_EXPANDED, BottomSheetBehavior.from(a.findViewById(R.id.feature_paywall_sheet)).getState());
        assertEquals(a.getString(titleId), ((TextView) a.findViewById(R.id.paywall_title)).getText().toString());
    }

    /** Boost speed for a free user opens its paywall and saves nothing. */
    @Test
    public void boostSpeedShowsPaywallForFreeUser() {
        MainActivity a = home();
        click(a, R.id.accelerate_btn);
        assertPaywall(a, R.string.paywall_accelerate_title);
        // Both the app's setting and the engine's own preference must stay off.
        assertFalse(settings().getBoolean("acceleration_state", false));
        assertFalse(ActAPI.enginePrefs().getBoolean("acceleration", false));
    }

    /** Ad block is not ready until loaded, then paywalled; nothing saved. */
    @Test
    public void adBlockWaitsForBlockerThenShowsPaywall() {
        MainActivity a = launch();
        a.findViewById(R.id.adblock_btn).performClick();
        // The first tap comes straight after launch, before any idling, so the blocker has not
        // loaded yet and the sheet stays collapsed.
        assertEquals("Ad Block not ready", ShadowToast.getTextOfLatestToast());
        assertEquals(STATE_COLLAPSED, BottomSheetBehavior.from(a.findViewById(R.id.feature_paywall_sheet)).getState());
        // A second of looper time lets the blocker finish loading before the next tap.
        idle(1000);
        click(a, R.id.adblock_btn);
        assertPaywall(a, R.string.paywall_adblock_title);
        assertFalse(settings().getBoolean("adblock_state", false));
        assertFalse(ActAPI.enginePrefs().getBoolean("adblock", false));
    }

    /** A licence change turns gated saved boost and ad block off. */
    @Test
    public void licenceChangeTurnsGatedFeaturesOff() {
        MainActivity a = home();
        // commit writes synchronously, so the refresh below sees both features saved as on.
        settings().edit().putBoolean("acceleration_state", true).putBoolean("adblock_state", true).commit();
        // The engine's own state is also turned on, so the test can see the refresh turn it off.
        ActAPI.setAcceleration(true);
        ActAPI.actSetAdBlock(true);
        click(a, R.id.tab_settings);
        click(a, R.id.settings_op_refreshlicense);
        // Still free after the refresh, so every gated value must be off in both stores.
        assertFalse(settings().getBoolean("acceleration_state", true));
        assertFalse(settings().getBoolean("adblock_state", true));
        assertFalse(ActAPI.enginePrefs().getBoolean("acceleration", true));
        assertFalse(ActAPI.enginePrefs().getBoolean("adblock", true));
    }

    /** Filter lists apps; a free user's uncheck: paywall, box springs back. */
    @Test
    public void appFilterUncheckShowsPaywallForFreeUser() {
        // A fake installed package labelled "Mail" gives the filter list a known row.
        PackageInfo p = new PackageInfo();
        p.packageName = "org.example.mail";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        p.applicationInfo.nonLocalizedLabel = "Mail";
        shadowOf(app.getPackageManager()).installPackage(p);
        MainActivity a = home();
        click(a, R.id.icon_filter);
        assertEquals(STATE_EXPANDED, BottomSheetBehavior.from(a.findViewById(R.id.sheet_app_filter)).getState());
        ListView list = a.findViewById(R.id.filterapp_list);
        View row = null;
        // The loop stops at the first row labelled Mail; getView with no recycled view builds a
        // fresh row each time.
        for (int i = 0; i < list.getAdapter().getCount() && row == null; i++) {
            View v = list.getAdapter().getView(i, null, list);
            row = "Mail".equals(((TextView) v.findViewById(R.id.app_name)).getText().toString()) ? v : null;
        }
        CheckBox box = row.findViewById(R.id.app_check);
        // The box starts checked while the bypass list is empty.
        assertTrue(box.isChecked());
        // The box is pressed, then clicked, as a finger would do.
        box.setPressed(true);
        box.performClick();
        idle(1000);
        // The box springs back to checked, and the engine's bypass list stays empty.
        assertTrue(box.isChecked());
        assertPaywall(a, R.string.paywall_filter_title);
        assertTrue(ActAPI.getBypassList().isEmpty());
    }
}
