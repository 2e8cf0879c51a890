/*
 * Tests start-up: the launcher intent opens SplashActivity, which starts MainActivity and
 * finishes. Home is then shown in Basic Mode with a launch counter, and a recreated Home is
 * checked to load its own banner.
 */
package bralarex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import bralarex.vpn.ui.HomeFragment;

public class LaunchTest extends AppTestBase {
    /** The launcher's splash opens MainActivity and finishes; Home shows Basic Mode; each launch is counted. */
    @Test
    public void splashOpensHomeInBasicModeAndCountsLaunches() {
        assertTrue(app instanceof VPNApplication);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = open(SplashActivity.class, launcher);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity first = open(MainActivity.class, next);
        idle();
        // Home is the fragment placed in fragment_container, and it must be visible once the
        // activity has idled.
        HomeFragment home = (HomeFragment) first.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(home.isVisible());
        assertEquals("Basic Mode", ((TextView) first.findViewById(R.id.mode_text)).getText().toString());
        // Each new launch adds one to getLoadCount, so a second launch reads one more than the
        // first.
        assertEquals(first.getLoadCount() + 1, launch().getLoadCount());
    }

    /** Home created again (e.g. on rotation) after a banner loaded shows a banner of its own. */
    @Test
    public void recreatedHomeLoadsItsBanner() {
        recreate(launch());
        HomeFragment home = (HomeFragment) MainActivity.getInstance().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // After recreation the webbanner container holds exactly one child, the new fragment's own
        // banner.
        assertEquals(1, ((ViewGroup) home.requireView().findViewById(R.id.webbanner)).getChildCount());
    }
}
