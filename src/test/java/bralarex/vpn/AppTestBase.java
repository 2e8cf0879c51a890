package bralarex.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieTask;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Does the host's part for the tests: the manifest's providers, VPN consent, running what the app
 * starts, and destroying the activities a test opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
    protected Application app;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUpHost() {
        LottieTask.EXECUTOR = Runnable::run;
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, "bralarex.vpn.com.squareup.picasso");
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDownHost() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> c = opened.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        idle();
    }

    /** Starts the app as the launcher does: the splash screen, then the screen it opens. */
    protected MainActivity launch() {
        return launch(new Intent());
    }

    protected MainActivity launch(Intent launcherExtras) {
        Activity splash = open(SplashActivity.class, launcherExtras);
        MainActivity main = open(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        idle();
        return main;
    }

    /** Opens an activity the way the system does for the given intent. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    private ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> c : opened) {
            if (c.get() == activity) {
                return c;
            }
        }
        throw new IllegalArgumentException("not opened: " + activity);
    }

    /** Creates an opened activity again for the same intent, as the system does on rotation. */
    protected void recreate(Activity activity) {
        controller(activity).recreate();
        idle();
    }

    /** Leaves the activity for another app and comes back to it, as the home key and the recent apps do. */
    protected void leaveAndReturn(Activity activity) {
        controller(activity).pause().stop();
        idle();
        controller(activity).restart().resume();
        idle();
    }

    /** Destroys a finishing activity, as the system does. */
    protected void close(Activity activity) {
        controller(activity).pause().stop().destroy();
        idle();
    }

    /** Runs the VPN service the app asked the system to start, as the host would. */
    protected void runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            Robolectric.buildService(VPNService.class, started).create().startCommand(0, 1);
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets background work (the admin port, Volley) finish and post its answer. */
    protected static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            Thread.sleep(20);
            idle();
        }
        return true;
    }

    /** Launches the app and leaves the launch paywall for Home with the basic-mode button. */
    protected MainActivity home() {
        MainActivity a = launch();
        click(a, R.id.basicmode_button);
        return a;
    }

    /** Taps a view and lets a second of the app's work run. */
    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(1000);
    }

    /** The state of a bottom sheet. */
    protected static int state(Activity a, int id) {
        return BottomSheetBehavior.from(a.findViewById(id)).getState();
    }

    /** The text of a TextView in an activity or a view. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Closes the ad shown before a connect. */
    protected static void closeAd() {
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ad", shadowOf(ad).getMessage().toString());
        ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The app's "settings" preferences. */
    protected SharedPreferences settings() {
        return app.getSharedPreferences(MainActivity.APP_SETTINGS, Context.MODE_PRIVATE);
    }
}
