/*
 * Tests what a new launch shows: the half-screen paywall sheet with its free-trial switch, the
 * feature paywall for gated buttons, and the showcase tour. tapThroughTour clicks the showcase
 * overlays in the window's decor view until none is left and counts the steps. The first-launch
 * test clears the static isLaunchPaywallShown flag by reflection, because a static field keeps its
 * value across activities in the process.
 */
package bralarex.vpn;

import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED;
import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;

import java.lang.reflect.Field;

import me.toptas.fancyshowcase.FancyShowCaseView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import bralarex.vpn.ui.HomeFragment;

public class LaunchPaywallTest extends AppTestBase {
    /**
     * Each click dismisses one overlay and may add the next, so setting i to -1 restarts the scan
     * at the first child; the cap of 10 stops a tour that never ends, and no overlay gives 0.
     */
    private static int tapThroughTour(MainActivity a) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        int steps = 0;
        for (int i = 0; i < decor.getChildCount() && steps < 10; i++) {
            if (decor.getChildAt(i) instanceof FancyShowCaseView) {
                decor.getChildAt(i).performClick();
                steps++;
                i = -1;
            }
        }
        return steps;
    }

    /** Launch paywall: the monthly store price with and without the trial, as the switch changes plan and header; buy fails with alert. */
    @Test
    public void halfScreenPaywallSwitchAndBuy() {
        MainActivity a = launch();
        assertEquals(STATE_EXPANDED, state(a, R.id.half_screen_paywall));
        // At the switch's default the plan text includes the 7 free days; one toggle drops them,
        // and toggling back restores both texts.
        assertEquals("7 days free, then $7.99 a month", text(a, R.id.paywall_plan));
        click(a, R.id.freetrial_switch);
        assertEquals("$7.99 a month, cancel anytime", text(a, R.id.paywall_plan));
        assertEquals(a.getString(R.string.paywall_trialtext_header_on), text(a, R.id.freetrial_header));
        click(a, R.id.freetrial_switch);
        assertEquals("7 days free, then $7.99 a month", text(a, R.id.paywall_plan));
        assertEquals(a.getString(R.string.paywall_trialtext_header), text(a, R.id.freetrial_header));
        // Buying fails in the test environment, so the error alert is expected.
        click(a, R.id.paywall_btn);
        assertEquals("Oops! Error occurred while making the purchase.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** showFirstLaunchPaywall opens AdventureActivity once per process. */
    @Test
    public void firstLaunchPaywallOpensAdventureOnce() throws Exception {
        Field shown = HomeFragment.class.getDeclaredField("isLaunchPaywallShown");
        shown.setAccessible(true);
        // Because the flag is static, an earlier test in the same process may have set it;
        // clearing it lets the first call below open AdventureActivity.
        shown.setBoolean(null, false);
        MainActivity a = launch();
        HomeFragment home = null;
        // The loop keeps the last HomeFragment found among the activity's fragments.
        for (Object f : a.getSupportFragmentManager().getFragments()) {
            home = f instanceof HomeFragment ? (HomeFragment) f : home;
        }
        home.showFirstLaunchPaywall();
        assertEquals(AdventureActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The second call starts nothing because the first set the flag.
        home.showFirstLaunchPaywall();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** A gated feature fills and opens the paywall sheet; back closes it. */
    @Test
    public void featurePaywallShowsContentAndBackClosesIt() {
        MainActivity a = launch();
        click(a, R.id.basicmode_button);
        // In Basic Mode the accelerate button is gated, so it opens the feature paywall with the
        // accelerate text and a loaded animation.
        click(a, R.id.accelerate_btn);
        assertEquals(STATE_EXPANDED, state(a, R.id.feature_paywall_sheet));
        assertEquals(a.getString(R.string.paywall_accelerate), text(a, R.id.paywall_text));
        assertNotNull(((LottieAnimationView) a.findViewById(R.id.paywall_animation)).getComposition());
        a.onBackPressed();
        // One second lets the collapse animation finish before the state is read.
        idle(1000);
        assertEquals(STATE_COLLAPSED, state(a, R.id.feature_paywall_sheet));
    }

    /** Five-step tour after the launch paywall and from Settings; once seen, none. */
    @Test
    public void showcaseTourAfterLaunchPaywallAndFromSettings() {
        MainActivity a = launch();
        click(a, R.id.basicmode_button);
        // Leaving the launch paywall through Basic Mode starts the five-step tour and sets
        // "did_see_showcase_view".
        assertEquals(5, tapThroughTour(a));
        assertTrue(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("did_see_showcase_view", false));
        click(a, R.id.tab_settings);
        click(a, R.id.settings_op_tutorial);
        assertTrue(a.findViewById(R.id.connect_btn).isShown());
        assertEquals(5, tapThroughTour(a));
        // A fresh launch after the tour has been seen shows no overlays, so the count is 0.
        MainActivity again = launch();
        click(again, R.id.basicmode_button);
        assertEquals(0, tapThroughTour(again));
    }
}
