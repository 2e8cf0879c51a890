/*
 * Tests the Earn tab's rewarded-ad offers. Tapping an offer starts AdSwipeActivity with the number
 * of ads to watch, the count already watched and whether it resumes a sequence. watch opens that
 * intent and clicks the ad placeholder once per ad, and Home then shows the credited time. The
 * field a holds the running test's MainActivity so the small helpers can find views on it, and
 * each test assigns it from launch() before calling them.
 */
package bralarex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.actmobile.common.ads.AdSwipeActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;

public class EarnTimeTest extends AppTestBase {
    private MainActivity a;

    private void earnTab() {
        a.findViewById(R.id.tab_earn).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the next activity the click started, or null if none, so a test can both open and
     * inspect the offer's intent.
     */
    private Intent tap(int id) {
        a.findViewById(id).performClick();
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Each placeholder click counts as one watched ad; the single idle afterwards lets the swipe
     * screen handle all clicks before it is checked for finishing.
     */
    private Activity watch(Intent ads, int count) {
        Activity swipe = open(AdSwipeActivity.class, ads);
        for (int i = 0; i < count; i++) {
            swipe.findViewById(R.id.ad_placeholder).performClick();
        }
        idle();
        return swipe;
    }

    /** An offer's ads, once watched, credit its minutes, stamp the ad view and show as time left on Home. */
    @Test
    public void watchedOfferShowsTimeLeftOnHome() {
        a = launch();
        earnTab();
        assertEquals("30 Mins After 1 Ads", text(R.id.earn_btn_min));
        assertEquals("2 Hours After 3 Ads", text(R.id.earn_btn_mid));
        assertEquals("All Day After 6 Ads", text(R.id.earn_btn_max));
        Intent ads = tap(R.id.earn_btn_min);
        assertEquals(AdSwipeActivity.class.getName(), ads.getComponent().getClassName());
        assertEquals(1, ads.getIntExtra("ads_to_watch", 0));
        assertEquals(0, ads.getIntExtra("ads_watched", -1));
        assertFalse(ads.getBooleanExtra("resuming_sequence", true));
        assertTrue(a.findViewById(R.id.connect_btn).isShown());
        // One ad completes the one-ad offer, so the swipe screen finishes on its own.
        assertTrue(watch(ads, 1).isFinishing());
        assertTrue(app.getSharedPreferences("admanager", Context.MODE_PRIVATE).getLong("ts_last_ad_view", 0) > 0);
        assertEquals("00:30 Time Remaining", text(R.id.ad_free_time_left));
        assertEquals("Basic Mode", text(R.id.mode_text));
    }

    /** Ads of a sequence left early count at once; the Earn tab resumes it, and finishing brings the offer's minutes. */
    @Test
    public void leftSequenceResumesWithItsCounts() {
        a = launch();
        earnTab();
        // Leaving after 2 of the 6 ads still credits them: Home shows 08:00, a third of the full
        // 24:00.
        watch(tap(R.id.earn_btn_max), 2).onBackPressed();
        idle();
        assertEquals("08:00 Time Remaining", text(R.id.ad_free_time_left));
        earnTab();
        // Resume names the next ad to watch, so 2 watched shows "ad 3 of 6", and the intent
        // carries 6 to watch and 2 watched.
        assertEquals("Resume: ad 3 of 6", text(R.id.earn_btn_max));
        Intent resumed = tap(R.id.earn_btn_max);
        assertEquals(6, resumed.getIntExtra("ads_to_watch", 0));
        assertEquals(2, resumed.getIntExtra("ads_watched", 0));
        assertTrue(resumed.getBooleanExtra("resuming_sequence", false));
        // Four more ads complete the six, and the total reaches the offer's full 24 hours.
        assertTrue(watch(resumed, 4).isFinishing());
        assertEquals("24:00 Time Remaining", text(R.id.ad_free_time_left));
    }

    /** The more-info sheet opens, its watch button starts the largest offer, and go premium shows the Premium tab. */
    @Test
    public void moreInfoSheetAndGoPremium() {
        a = launch();
        earnTab();
        a.findViewById(R.id.moreInfoTime).performClick();
        // One second lets the sheet's expand animation settle before its state is read.
        idle(1000);
        BottomSheetBehavior<?> sheet = BottomSheetBehavior.from(a.findViewById(R.id.sheet_moreinfo_time));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        // The sheet's watch button starts the six-ad offer, the largest of the three.
        assertEquals(6, tap(R.id.moreinfo_btn_watch_ads).getIntExtra("ads_to_watch", 0));
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        earnTab();
        a.findViewById(R.id.go_premium_btn).performClick();
        idle();
        assertTrue(a.findViewById(R.id.btn_week).isShown());
    }
}
