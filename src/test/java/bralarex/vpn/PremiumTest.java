/*
 * Covers the Premium tab, WebviewPaymentActivity and the AdventureActivity upsell for a free user.
 * The helpers find the Premium tab's view, read the latest alert's message, and build the
 * purchase_code and price extras the payment page reads. Store purchases run with no store able to
 * complete them, so they end in the failure alert. Direct payment is checked through the URL the
 * WebView loads and the intents it starts. The fields a and tab are set within each test, by
 * launch() and then premiumTab(), before any assertion reads them.
 */
package bralarex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.actmobile.common.ads.RewardManager;
import com.actmobile.dash.actclient.ActAPI;
import com.actmobile.dash.actclient.ActConfig;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import bralarex.vpn.ui.PremiumFragment;

public class PremiumTest extends AppTestBase {
    private MainActivity a;
    private View tab;

    /**
     * Must run after a is set. It keeps the view of the last PremiumFragment attached after the
     * tab click.
     */
    private void premiumTab() {
        a.findViewById(R.id.tab_premium).performClick();
        idle();
        for (Object f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof PremiumFragment) tab = ((PremiumFragment) f).getView();
        }
    }

    /**
     * Reads the message of the most recent alert dialog, whichever screen showed it.
     */
    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The price is put as a double, so the payment page and the assertions read it with
     * getDoubleExtra.
     */
    private static Intent plan(String code, double price) {
        return new Intent().putExtra("purchase_code", code).putExtra("price", price);
    }

    private WebView page(String code, double price) {
        return open(WebviewPaymentActivity.class, plan(code, price)).findViewById(R.id.webView);
    }

    /** From the fourth launch the direct option shows plan prices and a plan opens the payment page with its code and price. */
    @Test
    public void directOptionOpensPaymentPageForThePlan() {
        // a keeps only the last of the four activities. The earlier launches only bring the count
        // up to four.
        for (int i = 0; i < 4; i++) a = launch();
        premiumTab();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.payment_options_holder).getVisibility());
        tab.findViewById(R.id.option_direct).performClick();
        assertEquals("$6.99/month", text(tab, R.id.month_label));
        assertTrue(tab.findViewById(R.id.btn_month).isEnabled());
        tab.findViewById(R.id.btn_month).performClick();
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(WebviewPaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("vpn_days_30", pay.getStringExtra("purchase_code"));
        // A delta of 0 means the price must arrive as exactly 6.99.
        assertEquals(6.99, pay.getDoubleExtra("price", 0), 0);
        ActConfig device = new ActConfig();
        // getActConfig fills device with the codecID that must end the loaded URL as device_id.
        ActAPI.getActConfig(device);
        assertTrue(shadowOf((WebView) open(WebviewPaymentActivity.class, pay).findViewById(R.id.webView))
                .getLastLoadedUrl().endsWith("&device_id=" + device.codecID));
    }

    /** The Premium tab shows the carousel and the store's prices; a tap on a plan registers the user on the admin port and, with no store to pay, ends in the failure alert. */
    @Test
    public void storePlanShowsPriceRegistersAndFails() throws InterruptedException {
        a = launch();
        premiumTab();
        assertTrue(tab.isShown());
        assertEquals(a.getString(R.string.paywall_general_title), text(tab, R.id.premium_banner_title));
        assertEquals("$2.49", text(tab, R.id.week_label));
        assertEquals("$7.99", text(tab, R.id.month_label));
        assertEquals("$49.99", text(tab, R.id.year_label));
        // INVISIBLE rather than GONE: on the first launch the direct options are hidden but still
        // take up their space.
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.payment_options_holder).getVisibility());
        assertFalse(ActAPI.isRegistered());
        assertTrue(tab.findViewById(R.id.btn_week).isEnabled());
        tab.findViewById(R.id.btn_week).performClick();
        idle();
        assertEquals("Oops! Error occurred while making the purchase.", alert());
        assertEquals(View.GONE, tab.findViewById(R.id.processing_anim).getVisibility());
        // Registration is checked only after the alert, with a 10000 limit, so it may complete
        // after the click has already failed.
        assertTrue(waitFor(ActAPI::isRegistered, 10000));
    }

    /** The payment page loads the purchase URL with the app, plan code, price and plan name (days_365 annual, else weekly). */
    @Test
    public void paymentPageLoadsThePlanUrl() {
        String url = shadowOf(page("vpn_days_30", 6.99)).getLastLoadedUrl();
        // The URL is passed as the failure message so a mismatch prints it. The prefix fixes the
        // parameter order, and its trailing & means more parameters follow.
        assertTrue(url, url.startsWith("https://pay.vendor.example/checkout?appId=brx&platform=android"
                + "&plan_id=vpn_days_30&price_usd=6.99&plan_name=Monthly+Subscription&"));
        // Worked mapping: vpn_days_30 gives Monthly (checked above), vpn_days_365 gives Annual,
        // and vpn_days_7 gives Weekly.
        assertTrue(shadowOf(page("vpn_days_365", 39.99)).getLastLoadedUrl().contains("&plan_name=Annual+Subscription&"));
        assertTrue(shadowOf(page("vpn_days_7", 2.99)).getLastLoadedUrl().contains("&plan_name=Weekly+Subscription&"));
    }

    /** The vendor's success page shows the alert, and a bitcoin: link opens outside without loading. */
    @Test
    public void paymentSuccessAlertAndBitcoinLinkOutside() {
        WebView web = page("vpn_days_30", 6.99);
        String loaded = shadowOf(web).getLastLoadedUrl();
        // Calls the client's onPageFinished directly with the success URL, as the WebView would
        // after loading that page.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://pay.vendor.example/success.html");
        assertEquals("Congratulations, your premium account should be active shortly!", alert());
        Uri coin = Uri.parse("bitcoin:?amount=0.001");
        // Only getUrl matters to the check, so the other request fields are fixed. A true return
        // means the WebView does not load the link itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return coin; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }));
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(coin, out.getData());
        // The last loaded URL is unchanged, so the bitcoin link never went into the WebView.
        assertEquals(loaded, shadowOf(web).getLastLoadedUrl());
    }

    /** Leaving the payment page checks the licence again, and Home shows what the check found. */
    @Test
    public void leavingPaymentPageRefreshesTheLicence() {
        a = launch();
        // The 30 rewarded minutes are added after Home is built, so Home shows nothing until a
        // licence check runs.
        RewardManager.getInstance(app).addRewardedMinutes(30);
        ActivityController<WebviewPaymentActivity> pay =
                Robolectric.buildActivity(WebviewPaymentActivity.class, plan("vpn_days_30", 6.99)).setup();
        assertEquals("", text(a.getWindow().getDecorView(), R.id.ad_free_time_left));
        pay.pause();
        idle();
        // 00:30 is the 30 minutes added above, shown once the payment page pauses.
        assertEquals("00:30 Time Remaining", text(a.getWindow().getDecorView(), R.id.ad_free_time_left));
        pay.stop().destroy();
    }

    /** The upsell shows the monthly store price, its premium button subscribes (no store: failure alert, still open), and its free button closes it. */
    @Test
    public void adventureShowsPriceSubscribesAndFreeCloses() {
        AdventureActivity adventure = open(AdventureActivity.class, new Intent());
        idle();
        assertEquals("1 week for free, $7.99/month later", text(adventure.getWindow().getDecorView(), R.id.labelPlan));
        adventure.findViewById(R.id.adventure_op_premium).performClick();
        idle();
        assertEquals("Oops! Error occurred while making the purchase.", alert());
        assertFalse(adventure.isFinishing());
        adventure.findViewById(R.id.adventure_op_free).performClick();
        assertTrue(adventure.isFinishing());
    }

    /** Before the store's prices arrive, the upsell's premium button closes it and the resumed main screen shows the Premium tab once. */
    @Test
    public void adventurePremiumWithoutStoreOpensPremiumTab() {
        a = launch();
        AdventureActivity adventure = open(AdventureActivity.class, new Intent());
        // With monthlySKU cleared, the upsell behaves as if no store price has arrived.
        adventure.monthlySKU = null;
        adventure.findViewById(R.id.adventure_op_premium).performClick();
        assertTrue(adventure.isFinishing());
        SharedPreferences prefs = a.getApplicationSharedPrefs();
        // The upsell leaves this flag in the app's shared prefs for MainActivity to read.
        assertTrue(prefs.getBoolean("go_premium_adventure", false));
        Instrumentation host = ShadowInstrumentation.getInstrumentation();
        // Pause and resume go through Instrumentation so that MainActivity's onResume runs and
        // reads the flag.
        host.callActivityOnPause(a);
        host.callActivityOnResume(a);
        idle();
        assertTrue(a.findViewById(R.id.btn_week).isShown());
        // The default is true, so this passes only if resume wrote the flag back to false, which
        // keeps a later resume from opening the tab again.
        assertFalse(prefs.getBoolean("go_premium_adventure", true));
    }

    /** A successful purchase alerts and closes the upsell. */
    @Test
    public void adventurePurchaseSuccessAlerts() {
        AdventureActivity adventure = open(AdventureActivity.class, new Intent());
        // purchaseSuccess is called directly; no store purchase takes place.
        adventure.purchaseSuccess();
        assertEquals("Congratulations! You are now a premium user.", alert());
        assertTrue(adventure.isFinishing());
    }
}
