/*
 * Routes everything the engine and the store report into the visible tabs. onCreate registers this
 * activity as the engine's tunnel-state listener and event target, creates the purchase helper and
 * shows Home. onPostCreate then fills Home and shows the launch paywall, so it needs Home's view
 * from onCreate. Tunnel-state codes become Home updates plus a status notification, and licence
 * and region callbacks are moved onto the UI thread before Home is refreshed. The "settings"
 * preferences file keeps the load count, the notification switch, the intended VPN state and the
 * device id across launches. Other classes reach the live activity through the static instance.
 */
package bralarex.vpn;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.actmobile.common.ads.AdViewManager;
import com.actmobile.common.util.UtilMethods;
import com.actmobile.dash.actclient.ActAPI;
import com.actmobile.dash.actclient.ActConfig;
import com.actmobile.dash.actclient.AppConfig;
import com.actmobile.dash.actclient.IVpnStateListener;
import com.actmobile.iap.PurchaseHandler;
import com.actmobile.iap.PurchaseHelper;
import com.actmobile.services.ServiceHelper;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import bralarex.vpn.ui.EarnTimeFragment;
import bralarex.vpn.ui.HomeFragment;
import bralarex.vpn.ui.PremiumFragment;
import bralarex.vpn.ui.SettingsFragment;

/**
 * Hosts the four tabs, passes the engine's tunnel state to Home, and owns billing, notifications
 * and the registrations the other classes rely on.
 */
public class MainActivity extends BaseActivity implements PurchaseHandler, IVpnStateListener {
    private static final String TAG = "UnicornMain";
    public static final String APP_SETTINGS = VPNApplication.APP_SETTINGS;
    public static final String SKU_WEEKLY = "premium_weekly";
    public static final String SKU_MONTHLY = "premium_monthly";
    public static final String SKU_ANNUAL = "premium_annual";
    /**
     * Index order is the plan number used everywhere: 0 weekly, 1 monthly, 2 annual, matching
     * skuPrices; getPaywallPlanText and the paywall label read index 1.
     */
    private static final String[] SKUS = {SKU_WEEKLY, SKU_MONTHLY, SKU_ANNUAL};
    /**
     * Shown as the price of a plan until the store returns its details, and kept if it never does.
     */
    private static final String NOT_AVAILABLE = "Not Available";
    private static final String CHANNEL_ID = "vpn_status";
    private static final int NOTIFICATION_ID = 1001;
    /** The store's public key. None is made here, so billing runs without one. */
    public static String baseKey = "";
    /**
     * Loaded from preferences in onCreate and checked with the licence on every notification; a
     * later change to the preference takes effect only once this field is set again.
     */
    public static boolean shouldShowNotification;
    public static boolean shouldConnectAfterAds = false;

    /**
     * Set on each create and cleared in onDestroy only while it still points at the activity being
     * destroyed.
     */
    private static MainActivity instance;
    private static AdViewManager adViewManager;
    private PurchaseHelper iapHelper;
    /**
     * Filled asynchronously by iabInitialized, one slot per plan number, so callers may see "Not
     * Available" for some plans and real prices for others.
     */
    private final String[] skuPrices = {NOT_AVAILABLE, NOT_AVAILABLE, NOT_AVAILABLE};
    /**
     * Starts true, so the paywall text offers the trial until toggleFreeTrial turns it off.
     */
    private boolean freeTrial = true;
    private int loadCount;
    private VPNBroadcastReceiver networkReceiver;
    private HomeFragment home = new HomeFragment();
    private EarnTimeFragment earnTime = new EarnTimeFragment();
    private PremiumFragment premium = new PremiumFragment();
    private SettingsFragment settings = new SettingsFragment();
    /**
     * The tab currently shown; it is null only until the first showTab in onCreate.
     */
    private Fragment active;

    public static MainActivity getInstance() {
        return instance;
    }

    public static AdViewManager getAdViewManager() {
        return adViewManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs are created here each time, so no saved fragments are restored on top of them.
        super.onCreate(null);
        instance = this;
        setContentView(R.layout.activity_main);
        SharedPreferences prefs = getApplicationSharedPrefs();
        // Counts every create, including recreation on rotation; on a fresh install the stored 0
        // becomes 1.
        loadCount = prefs.getInt("load_count", 0) + 1;
        prefs.edit().putInt("load_count", loadCount).apply();
        shouldShowNotification = prefs.getBoolean("should_show_notification", false);
        // The id is written only once, so later launches keep the first value even if the engine's
        // id changes.
        if (!prefs.contains("uuid")) {
            // The device id the payment page sends: the engine's, as in the support email.
            ActConfig config = new ActConfig();
            // getActConfig fills the config object passed in; codecID is read from it afterwards.
            ActAPI.getActConfig(config);
            prefs.edit().putString("uuid", config.codecID).apply();
        }
        adViewManager = new AdViewManager(this);
        // The helper must exist before the store's iabInitialized callback, which uses it to ask
        // for prices.
        iapHelper = new PurchaseHelper(this, baseKey, getString(R.string.product_short_code));
        // The listener and event handler are set before any tab exists, so state callbacks can
        // reach Home from the first launch on.
        ActAPI.setVpnStateListener(this);
        ActAPI.setEventHandler(ActEventHandler.getInstance(getApplicationContext()));
        networkReceiver = new VPNBroadcastReceiver();
        // Paired with the unregisterReceiver in onDestroy, so each create and destroy registers
        // and removes exactly one receiver.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        findViewById(R.id.tab_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });
        findViewById(R.id.tab_earn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(earnTime);
            }
        });
        findViewById(R.id.tab_premium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPremium();
            }
        });
        findViewById(R.id.tab_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(settings);
            }
        });
        // showTab commits at once, so Home's view exists when onPostCreate calls into it.
        showTab(home);
    }

    /** Runs after the fragments' views exist, so Home can be filled and launch flags acted on. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Services are loaded before regions, and paywalls are checked before the launch paywall
        // is chosen below.
        home.prepareServiceList();
        home.resetRegions();
        home.checkPaywalls();
        home.setBypassAdapter();
        if (isFreeUser()) {
            // A missing config value defaults to an empty string, which does not match, so the
            // standard launch paywall is shown; the comparison ignores case.
            if (AppConfig.getString("launch_paywall_type", "").equalsIgnoreCase("adventure")) {
                home.showFirstLaunchPaywall();
            } else {
                home.showLaunchPaywall();
            }
            // The showcase is offered to free users on each launch until the
            // "did_see_showcase_view" flag is stored.
            if (!getApplicationSharedPrefs().getBoolean("did_see_showcase_view", false)) {
                home.scheduleShowCaseView();
            }
        }
        // Handled here rather than in onCreate so Home is prepared before a notification action
        // connects.
        handleIntentFlags(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntentFlags(intent);
    }

    /** Acts on the flags a notification action sets when it has to open the app. */
    private void handleIntentFlags(Intent intent) {
        // Each flag acts only when it would change the state, so a connect request while connected
        // does nothing; if both flags are set and the tunnel is down, connect wins.
        if (intent.getBooleanExtra("notif_shouldconnect", false) && !ActAPI.isVpnConnected()) {
            connectVPN();
        } else if (intent.getBooleanExtra("notif_shoulddisconnect", false) && ActAPI.isVpnConnected()) {
            disconnectVPN();
        }
        // Acted on once: an activity created again for this intent (e.g. on rotation) does not repeat it.
        intent.removeExtra("notif_shouldconnect");
        intent.removeExtra("notif_shoulddisconnect");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((VPNApplication) getApplication()).activityResumed();
        // The flag is cleared before goPremium, so the Premium tab is forced only on the first
        // resume after it was set.
        if (getApplicationSharedPrefs().getBoolean("go_premium_adventure", false)) {
            saveBooleanSharedPrefs("go_premium_adventure", false);
            goPremium();
        }
    }

    @Override
    protected void onPause() {
        ((VPNApplication) getApplication()).activityPaused();
        super.onPause();
    }

    @Override
    protected void onStop() {
        ((VPNApplication) getApplication()).activityStopped();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Every instance unregisters its own receiver, even one that is no longer the current
        // instance.
        unregisterReceiver(networkReceiver);
        // An older instance destroyed after a newer one was created must not clear the newer one's
        // pointer or the engine callbacks.
        if (instance == this) {
            instance = null;
            ActAPI.setVpnStateListener(null);
            ActAPI.setEventHandler(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The answer to the engine's VPN consent request.
        if (requestCode == HomeFragment.RC_REQUEST) {
            if (resultCode == RESULT_OK) {
                home.startVPN();
            } else {
                home.setVPNFailed();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first event of a gesture on the Home tab is checked, and super still dispatches
        // it, so the tap that closes the feedback form also reaches the view under it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && active == home && home.isFeedbackShowing()
                && home.isFeedbackTappedFromOutside(ev)) {
            home.closeFeedback();
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Back closes an open paywall or sheet first, then returns to Home from the other tabs. */
    @Override
    public void onBackPressed() {
        // The full paywall is checked on any tab, while the other overlays count only on their own
        // tab; the chain order means one press closes only one overlay.
        if (home.isPaywallShowing()) {
            home.closePaywall();
        } else if (active == home && home.isHalfScreenPaywallShowing()) {
            home.closeLaunchPaywall();
        } else if (active == home && home.isRegionMenuShowing()) {
            home.closeRegionMenu();
        } else if (active == home && home.isServiceSheetShowing()) {
            home.closeServiceSheet();
        } else if (active == home && home.isAppsFilterSheetShowing()) {
            home.closeAppsFilterSheet();
        } else if (active == home && home.isFeedbackShowing()) {
            home.closeFeedback();
        } else if (active == home && home.isMoreInfoIPShowing()) {
            home.closeMoreInfoIP();
        } else if (active == earnTime && earnTime.isMoreInfoTimeOpen()) {
            earnTime.closeMoreInfoTime();
        } else if (active == settings && settings.isContactUsShowing()) {
            settings.closeContactUs();
        } else if (active != home) {
            goHome();
        } else {
            super.onBackPressed();
        }
    }

    /** A tab is added the first time it is shown, then only shown and hidden. */
    private void showTab(Fragment fragment) {
        // Tapping the active tab again does nothing, so its fragment is not shown twice or hidden.
        if (fragment == active) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The first show adds the fragment, which creates its view; later shows only unhide it, so
        // each tab keeps its state between switches.
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.fragment_container, fragment);
        }
        if (active != null) {
            transaction.hide(active);
        }
        active = fragment;
        // commitNow runs the transaction synchronously, so callers such as doShowTutorial can use
        // the tab's views right after switching.
        transaction.commitNow();
    }

    public void goHome() {
        showTab(home);
    }

    public void goPremium() {
        showTab(premium);
    }

    public void goSupport() {
        if (active == settings) {
            settings.openContactUs();
        } else {
            // Settings is not shown yet, so the flag asks it to open the contact form once it
            // appears instead of calling into a view that may not exist.
            settings.shouldOpenSupport = true;
            showTab(settings);
        }
    }

    public void doShowTutorial() {
        goHome();
        // Home is shown first so the showcase runs over visible views.
        home.startShowCaseView();
    }

    public int getLoadCount() {
        return loadCount;
    }

    public SharedPreferences getApplicationSharedPrefs() {
        return getApplicationContext().getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
    }

    public void saveBooleanSharedPrefs(String key, boolean value) {
        getApplicationSharedPrefs().edit().putBoolean(key, value).apply();
    }

    public void saveAppPreference(String key, long value) {
        getApplicationSharedPrefs().edit().putLong(key, value).apply();
    }

    public void closeKeyboard() {
        // The decor view is used when nothing has focus, so a window token is always available.
        View view = getCurrentFocus() != null ? getCurrentFocus() : getWindow().getDecorView();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // VPN

    public void connectVPN() {
        home.connectVPN();
    }

    public void disconnectVPN() {
        home.disconnectVPN();
    }

    public void startVPN() {
        home.startVPN();
    }

    public void stopVPN() {
        home.stopVPN();
    }

    public boolean shouldBeConnected() {
        // The connect or disconnect the user last asked for, kept so it survives restarts; it
        // defaults to disconnected.
        return getApplicationSharedPrefs().getBoolean("vpnShouldBeConnected", false);
    }

    public void saveIntendedVpnState(boolean shouldBeConnected) {
        saveBooleanSharedPrefs("vpnShouldBeConnected", shouldBeConnected);
    }

    @Override
    public void onVpnStateChanged(int state) {
        // Only connected and disconnected post a notification; connecting, retrying and failed
        // only update Home, and any other code is ignored.
        switch (state) {
            case ActAPI.VPN_CONNECTING:
                home.setVPNConnecting();
                break;
            case ActAPI.VPN_RETRYING:
                home.setVPNRetrying();
                break;
            case ActAPI.VPN_CONNECTED:
                home.setVPNConnected();
                createPersistentConnectedVPNNotification(true);
                break;
            case ActAPI.VPN_DISCONNECTED:
                home.setVPNDisconnected();
                createPersistentDisconnectedVPNNotification(true);
                break;
            case ActAPI.VPN_FAILED:
                home.setVPNFailed();
                break;
        }
    }

    // Licence, regions and app filter

    public boolean isFreeUser() {
        // Read from the engine's licence state on each call, so a refreshed licence is seen at
        // once.
        return UtilMethods.isFreeUser(ActAPI.getLicenseState());
    }

    public void onLicenseChanged() {
        // runOnUiThread runs the refresh immediately on the UI thread, or posts it there from any
        // other thread, so Home's views are touched only on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                home.refreshUI();
                home.checkPaywalls();
            }
        });
    }

    public void doRefreshLicense() {
        ActAPI.updateLicenseNow();
    }

    public void updateRegionsList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                home.resetRegions();
            }
        });
    }

    public ArrayList<PackageObject> getAppsInstalledList() {
        // A new PackageInformation is built on each call, so the list reflects the apps installed
        // right now.
        return new PackageInformation(this).getInstalledApps(false);
    }

    public ArrayList<String> getAppsFilterBypassList() {
        return ActAPI.getBypassList();
    }

    /** Free users get the filter paywall and false, so the row springs back. */
    public boolean updateBypassList(String pname, boolean isChecked) {
        // For free users the engine's bypass list is left unchanged.
        if (isFreeUser()) {
            home.showFilterPayWallAlert();
            return false;
        }
        ActAPI.updateBypassList(pname, isChecked);
        return true;
    }

    public void showServiceChangedDialog() {
        UtilMethods.showAlert(this, "Streaming service changed to "
                + ServiceHelper.getInstance().getCurrentService() + ". The region list now fits it.");
    }

    public void showNotificationPaywall() {
        home.showNotificationPayWallAlert();
    }

    // Notifications

    public void createPersistentConnectedVPNNotification(boolean persistent) {
        showVpnNotification(true, persistent);
    }

    public void createPersistentDisconnectedVPNNotification(boolean persistent) {
        showVpnNotification(false, persistent);
    }

    /** Paid users who turned the notification centre on get a connect or disconnect action. */
    private void showVpnNotification(boolean connected, boolean persistent) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification left from a paid session is cancelled when the user turns the switch off
        // or becomes free; both states share NOTIFICATION_ID, so each new one replaces the last.
        if (!shouldShowNotification || isFreeUser()) {
            nm.cancel(NOTIFICATION_ID);
            return;
        }
        // Channels exist only from Android O; creating one again with the same id keeps the
        // existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "VPN status",
                    NotificationManager.IMPORTANCE_LOW));
        }
        // The action always offers the opposite of the current state, for example Disconnect while
        // connected.
        Intent action = new Intent(this, ConnectedVPNBroadcast.class)
                .putExtra("action", connected ? "disconnectVPN" : "connectVPN");
        // FLAG_UPDATE_CURRENT puts the new action extra into the existing broadcast PendingIntent,
        // which keeps request code 1 for both states; FLAG_IMMUTABLE is required by newer Android
        // versions.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.fv_notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(connected ? "VPN connected" : "VPN disconnected")
                .setOngoing(persistent)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), flags))
                .addAction(0, connected ? "Disconnect" : "Connect",
                        PendingIntent.getBroadcast(this, 1, action, flags));
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    // Billing and paywalls

    public boolean isPurchaseInitialized() {
        // False before onCreate has created the helper and until the store reports that billing is
        // ready.
        return iapHelper != null && iapHelper.isBillingInitialized();
    }

    public String getSkuPrice(int plan) {
        // The plan must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
        return skuPrices[plan];
    }

    public void doPurchase(int plan) {
        // If billing is not ready, the attempt is reported as a failed purchase so Premium's
        // loading animation stops.
        if (isPurchaseInitialized()) {
            iapHelper.subscribe(SKUS[plan]);
        } else {
            purchaseFail();
        }
    }

    public void toggleFreeTrial(boolean freeTrial) {
        this.freeTrial = freeTrial;
    }

    public String getPaywallPlanText() {
        if (freeTrial) {
            // With a monthly price of 4.99 this reads "7 days free, then 4.99 a month"; before
            // prices arrive, it shows "Not Available" in place of the price.
            return "7 days free, then " + skuPrices[1] + " a month";
        }
        return skuPrices[1] + " a month, cancel anytime";
    }

    public void doPaywallPurchase(int plan) {
        doPurchase(plan);
    }

    public void doPaywallNoPlan() {
        home.closeLaunchPaywall();
        UtilMethods.showAlert(this, "Purchases are not available right now. Please try again later.");
    }

    @Override
    public void iabInitialized() {
        // One request is made for each SKU; plan is captured per loop pass so each response writes
        // its own slot, whatever order the answers come in.
        for (int i = 0; i < SKUS.length; i++) {
            final int plan = i;
            iapHelper.getSKUDetail(SKUS[i], new BillingProcessor.ISkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(List<SkuDetails> products) {
                    // Only the first returned product's price is used; an empty or null answer,
                    // like an error, leaves "Not Available" in place.
                    if (products != null && products.size() > 0) {
                        skuPrices[plan] = products.get(0).priceText;
                        // The launch paywall may already show the monthly plan without its price.
                        TextView paywallPlan = findViewById(R.id.paywall_plan);
                        if (plan == 1 && paywallPlan != null) {
                            paywallPlan.setText(getPaywallPlanText());
                        }
                    }
                }

                @Override
                public void onSkuDetailsError(String error) {
                }
            });
        }
    }

    @Override
    public void purchaseSuccess() {
        premium.hideLoadingAnim();
        UtilMethods.showAlert(this, "Congratulations! You are now a premium user.");
        // The engine is asked to read the licence again so the app stops treating the user as
        // free.
        doRefreshLicense();
    }

    @Override
    public void purchaseFail() {
        premium.hideLoadingAnim();
        UtilMethods.showAlert(this, "Oops! Error occurred while making the purchase.");
    }

    @Override
    public void validPurchaseFound() {
        premium.hideLoadingAnim();
        UtilMethods.showAlert(this, "Your purchase has been restored!");
        doRefreshLicense();
    }

    @Override
    public void userCancelledPurchase() {
        premium.hideLoadingAnim();
        UtilMethods.showAlert(this, "Oh no! Purchase has been cancelled.");
    }
}
