/*
 * Checks that the application object keeps its update flags in the same settings file the main
 * screen reads, and that it tracks visibility and the current activity from activity lifecycle
 * calls.
 */
package bralarex.vpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AppSettingsTest extends AppTestBase {
    /** Update-check flags default to off/on and are kept in the app's "settings" file, the one MainActivity reads. */
    @Test
    public void updateFlagsLiveInTheSettingsFile() {
        VPNApplication v = (VPNApplication) app;
        MainActivity a = launch();
        // The static accessor returns the same application object the test environment created.
        assertSame(v, v.getInstance());
        assertFalse(v.isCheckUpdateEnabled());
        assertTrue(v.isNotifyUpdateEnabled());
        v.setCheckUpdateEnabled(true);
        v.setNotifyUpdateEnabled(false);
        assertTrue(a.getApplicationSharedPrefs().getBoolean(VPNApplication.CHECK_FOR_UPDATE_KEY, false));
        assertFalse(a.getApplicationSharedPrefs().getBoolean(VPNApplication.NOTIFY_UPDATE_KEY, true));
        assertTrue(v.isCheckUpdateEnabled());
        assertFalse(v.isNotifyUpdateEnabled());
        // The same object is expected because Android hands out one cached SharedPreferences per
        // file name in a process.
        assertSame(a.getApplicationSharedPrefs(), VPNApplication.prefs());
    }

    /** Visibility follows MainActivity's resume and pause; the current activity is the last one started, even once stopped. */
    @Test
    public void visibilityAndCurrentActivityFollowTheLifecycle() {
        VPNApplication v = (VPNApplication) app;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        assertTrue(v.isActivityVisible());
        assertSame(main.get(), v.getCurrentActivity());
        main.pause();
        assertFalse(v.isActivityVisible());
        main.resume();
        assertTrue(v.isActivityVisible());
        // Opening a second activity while Main is resumed makes it the current activity.
        PremiumBenefits next = open(PremiumBenefits.class, new Intent());
        // Stopping Main afterwards clears visibility but leaves the later activity as current.
        main.pause().stop();
        assertFalse(v.isActivityVisible());
        assertSame(next, v.getCurrentActivity());
        main.destroy();
    }
}
