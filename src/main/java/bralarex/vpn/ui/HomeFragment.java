/*
 * Runs the VPN home screen. It binds the connect, speed-boost and ad-block buttons and the region,
 * service, app-filter, feedback, more-info and launch-paywall bottom sheets, and turns ActAPI
 * connection states into button text, logo art and slow-connect dialogs. initializeViews wires the
 * views and listeners once the layout exists. onActivityCreated must supply the shared preferences
 * before any handler reads or writes toggle or region state, and resetRegions must run before
 * region taps, since they compare against the saved region name. The public setVPN state methods
 * share a static connecting flag with three delayed runnables that show progress dialogs and stop
 * the VPN on time-out. Many flags and the region arrays are static, so they outlive a single
 * fragment instance, while banners and handlers belong to each instance.
 */
package bralarex.vpn.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.actmobile.adblock.AdBlocker;
import com.actmobile.analytics.ActAnalytics;
import com.actmobile.common.ads.AdNetworkManager;
import com.actmobile.common.ads.RewardManager;
import com.actmobile.common.util.UtilMethods;
import com.actmobile.common.util.WebViewController;
import com.actmobile.dash.actclient.ActAPI;
import com.actmobile.dash.actclient.AppConfig;
import com.actmobile.iap.Paywall;
import com.actmobile.services.ServiceHelper;
import com.airbnb.lottie.LottieAnimationView;
import com.github.hariprasanths.bounceview.BounceView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.squareup.picasso.Picasso;
import com.zhpan.bannerview.BannerViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import bralarex.vpn.AdventureActivity;
import bralarex.vpn.MainActivity;
import bralarex.vpn.R;
import bralarex.vpn.UnblockSettings;
import bralarex.vpn.VPNService;
import bralarex.vpn.adapter.AppAdapter;
import bralarex.vpn.adapter.RegionAdapter;
import bralarex.vpn.adapter.ServiceAdapter;
import bralarex.vpn.banner.PremiumBannerAdapter;
import bralarex.vpn.banner.PremiumBannerHolder;
import bralarex.vpn.banner.PremiumBannerItem;

public class HomeFragment extends ParentFragment {
    /**
     * Multiplier from seconds to the milliseconds that Handler.postDelayed expects.
     */
    private static final int S_SECONDS_CONVERTER = 1000;
    /**
     * Seconds to wait before each slow-connect step; with the converter this gives 5 * 1000 = 5000
     * ms for the first check and again for the follow-up message.
     */
    private static final int S_SHOTGUN_WAIT_TIME = 5;
    public static final int RC_REQUEST = 10001;
    private static final String DEFAULT_ACCEL_HOSTNAME = "accel.closest.cdn.example";
    private static final String DEFAULT_REGION_NAME = "Closest";
    private static final String PREF_SELECTED_ACCEL_HOSTNAME = "pref_sel_server_region";
    /**
     * Preference key holding the label of the chosen region; changeRegion and the region list
     * write it, and resetRegions reads it back.
     */
    private static final String PREF_SELECTED_ACCEL_NAME = "pref_sel_server_name";
    private final static String TAG = "UnicornHome";

    /**
     * Tutorial queue built by startShowCaseView; stopShowCaseView can only cancel it after that
     * method has created it.
     */
    FancyShowCaseQueue mQueue;
    private Paywall paywall;
    /**
     * Static, so it is shared by every instance of this fragment; it is assigned in
     * onActivityCreated, and the toggle, region and showcase code all depend on it being set by
     * then.
     */
    private static SharedPreferences appSharedPrefs;
    //Paywall
    private LinearLayout halfScreenPaywall_sheet;
    /**
     * Behaviour of the launch paywall sheet; its collapse is the trigger for a showcase tour that
     * scheduleShowCaseView has deferred.
     */
    private BottomSheetBehavior halfScreenPaywall_behavior;
    private BannerViewPager<PremiumBannerItem, PremiumBannerHolder> mBannerViewPager;
    private CheckBox paywallSwitch;
    private Button paywallButton, basicModeButton;
    private TextView paywallPlan, paywallTrialHeader, paywallTrialDescription;

    /**
     * Per instance, so a newly created fragment loads its own banners instead of trusting the
     * state of an earlier one.
     */
    boolean isBannerAdLoaded = false;
    /**
     * Three banner views, one each for the home screen, the region sheet and the app-filter sheet;
     * a non-null admobAdView is what stops loadBannerAds from building them twice.
     */
    private AdView admobAdView, admobAdViewRegions, admobAdViewAppFilter;
    private LinearLayout bannerHolder, bannerHolderRegions, bannerHolderAppFilter;
    private ConstraintLayout sheetAppsList;
    private BottomSheetBehavior appsListBehavior;
    private ImageView closeAppsList;
    private ListView appsListView;
    private AppAdapter appAdapter;
    /**
     * Cleared when a connect or disconnect starts and set by setVPNFailed.
     */
    boolean isVpnFailed;
    private TextView currentRegionView, currentServiceName;
    private ImageView currentRegionFlag, currentServiceImage;
    private LinearLayout changeRegionBtn, changeServiceBtn;
    ImageView logo;
    ImageView iconFilter, iconShare;
    LottieAnimationView logoAnimation;
    Button connectBtn, adblockBtn, accelerateBtn;
    ProgressBar animProcessing;
    CoordinatorLayout rootbg;
    TextView modeText;
    private ServiceAdapter serviceAdapter;
    private ConstraintLayout regionSheet, serviceSheet, sheetMoreInfoIP;
    private BottomSheetBehavior regionSheetBehavior, serviceSheetBehavior, moreInfoIPBehavior;
    private ImageView closeRegionSheet, closeServiceSheet, closeMoreInfoIP;
    private ListView regionsList, servicesList;
    private LinearLayout feedbackSheet;
    private BottomSheetBehavior feedbackBehavior;
    private View dummyFBClickView;
    private ImageView positiveFeedbackBtn, negativeFeedbackBtn;
    private Button altServerBtn, altIpBtn, altIpInfoBtn;
    private TextView adFreeTimeLeft;
    private EditText searchText;

    /**
     * Limits the post-disconnect feedback sheet to once per connection; setVPNConnected clears it
     * and showFeedbackPopup sets it.
     */
    private static boolean s_feedbackShown = false;
    private static boolean isShowCaseViewShowing = false;
    /**
     * Set by scheduleShowCaseView so the tour starts only when the launch paywall sheet collapses,
     * not on top of it.
     */
    private static boolean isShowCaseViewPending = false;
    /**
     * Static, so the first-launch paywall activity opens at most once per process.
     */
    private static boolean isLaunchPaywallShown = false;
    /**
     * Seconds that ActAPI reports are left for the current connect attempt; checkShotgunState
     * turns it into the time-out delay.
     */
    private static int s_maxTimeForShotgunConnect = 0;
    /**
     * True while a connect or retry is in progress; the three slow-connect runnables check it, so
     * clearing it in any final state makes pending steps do nothing.
     */
    private static boolean s_isShotgunConnectingState = false;
    private AlertDialog shotgunProgressDialog;
    private Handler shotgunProgressHandler;

    private RegionAdapter regionsAdapter;
    /**
     * Parallel to accelRegionHosts: label i belongs to host i. The search box replaces both with
     * filtered copies, so list positions always index the arrays currently shown.
     */
    private static String[] accelRegionLabels;
    private static String[] accelRegionHosts;
    static boolean isAccelerated = false;
    static boolean isAdblockEnabled = false;

    private static String currentRegionName;
    /**
     * Index of the current region inside the arrays currently shown; it becomes -1 when a search
     * filters that region out.
     */
    private static int currentRegionSelIndex = 0;
    /**
     * Marks a connect the user started, so setVPNConnected plays the logo animation once and then
     * clears it.
     */
    static boolean didPressConnect = false;
    /**
     * Marks a disconnect the user started, so setVPNDisconnected may offer the feedback sheet;
     * that method clears it.
     */
    static boolean didPressDisconnect = false;
    /**
     * Service names shown in the service sheet, kept in step with ServiceHelper by
     * prepareServiceList; empty until then.
     */
    private static String[] servicesArr;
    private static String currentService;


    /**
     * Only inflates the layout; all view lookups wait for onViewCreated, when the hierarchy
     * exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Hands the freshly inflated view to initializeViews so every lookup and listener is bound
     * before the fragment resumes.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
        initializeViews(view);
    }


    /**
     * Looks up every view, builds the region and service adapters and attaches every listener. It
     * reads ActAPI region arrays and MainActivity at once, so both must be ready when the view is
     * created; the shared preferences are only read later, inside listeners.
     */
    public void initializeViews(View view) {
        // The paywall sheet used by the show…PayWallAlert methods, tied to the feature paywall
        // view id in the activity.
        paywall = new Paywall(MainActivity.getInstance(), R.id.feature_paywall_sheet, MainActivity.baseKey);
        logo = view.findViewById(R.id.logo);
        logoAnimation = view.findViewById(R.id.logo_animation);
        // Enable merge paths for the Lottie animation
        logoAnimation.enableMergePathsForKitKatAndAbove(true);
        connectBtn = view.findViewById(R.id.connect_btn);
        accelerateBtn = view.findViewById(R.id.accelerate_btn);
        adblockBtn = view.findViewById(R.id.adblock_btn);
        iconFilter = view.findViewById(R.id.icon_filter);
        iconShare = view.findViewById(R.id.icon_share);
        animProcessing = view.findViewById(R.id.processing_anim);
        rootbg = view.findViewById(R.id.rootbg);
        BounceView.addAnimTo(connectBtn);
        BounceView.addAnimTo(accelerateBtn);
        BounceView.addAnimTo(adblockBtn);

        modeText = view.findViewById(R.id.mode_text);

        //For launch paywall
        halfScreenPaywall_sheet = view.findViewById(R.id.half_screen_paywall);
        halfScreenPaywall_behavior = BottomSheetBehavior.from(halfScreenPaywall_sheet);
        // When the launch paywall collapses, any tour deferred by scheduleShowCaseView starts now,
        // and the free-trial choice in MainActivity is reset to off.
        halfScreenPaywall_behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    if (isShowCaseViewPending) {
                        // Cleared before starting so a later collapse does not run the tour a
                        // second time.
                        isShowCaseViewPending = false;
                        startShowCaseView();
                    }
                    MainActivity.getInstance().toggleFreeTrial(false);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        mBannerViewPager = halfScreenPaywall_sheet.findViewById(R.id.banner_view);
        paywallButton = halfScreenPaywall_sheet.findViewById(R.id.paywall_btn);
        paywallSwitch = halfScreenPaywall_sheet.findViewById(R.id.freetrial_switch);
        paywallTrialHeader = halfScreenPaywall_sheet.findViewById(R.id.freetrial_header);
        paywallTrialDescription = halfScreenPaywall_sheet.findViewById(R.id.freetrial_text);
        basicModeButton = halfScreenPaywall_sheet.findViewById(R.id.basicmode_button);
        paywallPlan = halfScreenPaywall_sheet.findViewById(R.id.paywall_plan);

        feedbackSheet = view.findViewById(R.id.sheet_feedback);
        positiveFeedbackBtn = feedbackSheet.findViewById(R.id.positive_feedback_btn);
        negativeFeedbackBtn = feedbackSheet.findViewById(R.id.negative_feedback_btn);
        dummyFBClickView = feedbackSheet.findViewById(R.id.dummy_fb_click_view);
        feedbackBehavior = BottomSheetBehavior.from(feedbackSheet);

        altServerBtn = feedbackSheet.findViewById(R.id.alt_server_btn);
        regionSheet = view.findViewById(R.id.sheet_regions);
        changeRegionBtn = view.findViewById(R.id.region_picker);
        currentRegionFlag = view.findViewById(R.id.current_region_flag);
        currentRegionView = view.findViewById(R.id.current_region_name);
        regionSheetBehavior = BottomSheetBehavior.from(regionSheet);
        closeRegionSheet = regionSheet.findViewById(R.id.action_close_regions);
        regionsList = regionSheet.findViewById(R.id.regions_list);
        searchText = regionSheet.findViewById(R.id.search_text);
        // Region labels and hosts come as two arrays from ActAPI; the adapter starts with the full
        // list and whatever index is stored from an earlier instance.
        accelRegionLabels = ActAPI.getAcceleratorLabels();
        accelRegionHosts = ActAPI.getAccelerators();
        regionsAdapter = new RegionAdapter(accelRegionLabels, accelRegionHosts, currentRegionSelIndex, requireActivity());
        regionsList.setAdapter(regionsAdapter);
        altIpBtn = regionSheet.findViewById(R.id.alt_ip_btn);
        altIpInfoBtn = regionSheet.findViewById(R.id.alt_ip_info_btn);

        serviceSheet = view.findViewById(R.id.sheet_services);
        changeServiceBtn = view.findViewById(R.id.service_picker);
        currentServiceImage = view.findViewById(R.id.current_service_img);
        currentServiceName = view.findViewById(R.id.current_service_name);
        serviceSheetBehavior = BottomSheetBehavior.from(serviceSheet);
        closeServiceSheet = serviceSheet.findViewById(R.id.action_close_services);
        servicesList = serviceSheet.findViewById(R.id.services_list);
        // Starts empty; prepareServiceList fills it once ServiceHelper has services, so taps on an
        // empty list cannot happen.
        servicesArr = new String[0];
        serviceAdapter = new ServiceAdapter(servicesArr, currentService, MainActivity.getInstance().getApplicationContext());
        servicesList.setAdapter(serviceAdapter);

        sheetMoreInfoIP = view.findViewById(R.id.sheet_moreinfo_ip);
        moreInfoIPBehavior = BottomSheetBehavior.from(sheetMoreInfoIP);
        closeMoreInfoIP = sheetMoreInfoIP.findViewById(R.id.action_close_moreinfo);
        moreInfoAltIP = sheetMoreInfoIP.findViewById(R.id.moreinfo_btn_alt_ip);
        moreInfoCheckIP = sheetMoreInfoIP.findViewById(R.id.moreinfo_btn_check_ip);
        moreInfoSupport = sheetMoreInfoIP.findViewById(R.id.moreinfo_btn_support);

        sheetAppsList = view.findViewById(R.id.sheet_app_filter);
        appsListBehavior = BottomSheetBehavior.from(sheetAppsList);
        // Not draggable, so the app filter sheet is closed only through its close icon or
        // closeAppsFilterSheet.
        appsListBehavior.setDraggable(false);
        closeAppsList = sheetAppsList.findViewById(R.id.action_close_applist);
        closeAppsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAppsFilterSheet();
            }
        });
        appsListView = sheetAppsList.findViewById(R.id.filterapp_list);
        adFreeTimeLeft = view.findViewById(R.id.ad_free_time_left);
        bannerHolder = view.findViewById(R.id.webbanner);
        bannerHolderRegions = regionSheet.findViewById(R.id.webbanner_regions);
        bannerHolderAppFilter = sheetAppsList.findViewById(R.id.webbanner_appfilter);

        // A drag on the region sheet is snapped back to expanded, so only the close icon or
        // closeRegionMenu can collapse it.
        regionSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    regionSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    // If the list was hidden, it is shown 50 ms after the sheet settles as
                    // expanded.
                    if (regionsList.getVisibility() == View.INVISIBLE) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "set regionsList to Visible");
                                regionsList.setVisibility(View.VISIBLE);
                            }
                        }, 50);
                    }
                }else if(newState == BottomSheetBehavior.STATE_COLLAPSED){
                    // Collapsing also dismisses the keyboard that the search field may have
                    // opened.
                    MainActivity.getInstance().closeKeyboard();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        // Same snapping as the region sheet: dragging is turned back into expanded, and a hidden
        // service list is revealed 50 ms after expansion.
        serviceSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    serviceSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    if (servicesList.getVisibility() == View.INVISIBLE) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                servicesList.setVisibility(View.VISIBLE);
                            }
                        }, 50);
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        // The feedback sheet cannot be dragged away; a tap on the dummy view or a feedback button
        // closes it.
        feedbackBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    feedbackBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        // Keeps the more-info sheet expanded while dragged, so it closes only through its own
        // buttons.
        moreInfoIPBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    moreInfoIPBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        // The logo and the connect button share one action; toggleVPN picks connect or disconnect
        // from the button's current text.
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVPN();
            }
        });
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVPN();
            }
        });

        accelerateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning boost on first checks the paywall and returns without touching any state
                // when it applies.
                if (!isAccelerated) {
                    if (UtilMethods.isAcceleratePaywall()) {
                        showPayWallAlert();
                        return;
                    } else {
                        // The preference is written before formatAccelerateArea runs, because that
                        // method styles the button from the stored preference, not from
                        // isAccelerated.
                        appSharedPrefs.edit().putBoolean("acceleration_state", true).apply();
                        ActAPI.setAcceleration(true);
                        isAccelerated = true;
                        UtilMethods.showToast(MainActivity.getInstance(),"Acceleration Turned On");
                    }
                } else {
                    // Turning off needs no paywall check; the engine, the field and the preference
                    // are all set to false.
                    ActAPI.setAcceleration(false);
                    isAccelerated = false;
                    UtilMethods.showToast(MainActivity.getInstance(),"Acceleration Turned Off");
                    appSharedPrefs.edit().putBoolean("acceleration_state", false).apply();
                }
                formatAccelerateArea();
            }
        });

        adblockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neither turning on nor off is allowed until the ad blocker reports it has
                // finished initialising.
                if (!AdBlocker.getInstance().isAdBlockInit()) {
                    UtilMethods.showToast(MainActivity.getInstance(),"Ad Block not ready");
                    return;
                }
                if (!isAdblockEnabled) {
                    // As with boost, a paywalled user sees the ad-block paywall and no state
                    // changes.
                    if (UtilMethods.isAdBlockPaywall()) {
                        showAdBlockAlert();
                        return;
                    } else {
                        ActAPI.actSetAdBlock(true);
                        appSharedPrefs.edit().putBoolean("adblock_state", true).apply();
                        isAdblockEnabled = true;
                        UtilMethods.showToast(MainActivity.getInstance(),"Ad Block Turned On");

                    }
                } else {
                    ActAPI.actSetAdBlock(false);
                    isAdblockEnabled = false;
                    UtilMethods.showToast(MainActivity.getInstance(),"Ad Block Turned Off");
                    appSharedPrefs.edit().putBoolean("adblock_state", false).apply();
                }
                // Styles the button from the stored adblock_state preference, which both branches
                // have just written.
                formatAdBlockArea();
            }
        });

        changeRegionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActAnalytics.reportEvent("VpnScr_ChangeLocation");
                // The sheet is made non-hideable while open so it cannot be swiped fully off
                // screen.
                regionSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                regionSheetBehavior.setHideable(false);
                // If a search has filtered out the current region the index is -1, the array
                // access throws, and the button keeps its old text.
                try {
                    altIpBtn.setText("Alternate IP in " + accelRegionLabels[currentRegionSelIndex]);
                } catch (Exception e) {
                }
            }
        });

        changeServiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                serviceSheetBehavior.setHideable(false);
            }
        });

        closeRegionSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hideable is turned back on before collapsing, undoing what the picker button set
                // when it opened the sheet.
                regionSheetBehavior.setHideable(true);
                regionSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        closeServiceSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceSheetBehavior.setHideable(true);
                serviceSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        // Three cases: tapping the current service (any letter case) only closes the sheet, a
        // paywalled service shows the streaming paywall, and any other service becomes current.
        servicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, final int position, long id) {
                if(servicesArr[position].equalsIgnoreCase(currentService)){
                    //Tapped on same service
                    closeServiceSheet();
                }else if(UtilMethods.isServicePaywall(servicesArr[position])){
                    showServicePaywallAlert();
                }else{
                    currentService = servicesArr[position];
                    //Connect to it
                    boolean currentVpnState = false;
                    if(ActAPI.isVpnConnected()){
                        didPressConnect = true;
                        stopVPN();
                        currentVpnState = true;
                    }

                    // The service is first reset to General and then set to the chosen one, so
                    // picking General leaves only the reset.
                    ServiceHelper.getInstance().setCurrentService("General");
                    if(!currentService.equalsIgnoreCase("General")){
                        ServiceHelper.getInstance().setCurrentService(currentService);
                    }
                    updateServiceListAdapter(currentService);
                    // The region list is reloaded after a service switch; if the saved region is
                    // missing or paywalled in the new list, resetRegions falls back to the first
                    // region.
                    resetRegions();
                    if (currentVpnState == true) {
                        startVPN();
                    }
                    // This toast appears on every switch, whether or not a tunnel was running.
                    UtilMethods.showToast(MainActivity.getInstance(), "Connected to " + currentService);
                    closeServiceSheet();
                    if(MainActivity.getInstance() != null) {
                        MainActivity.getInstance().showServiceChangedDialog();
                    }
                }
            }
        });
        // Positions index the arrays currently shown, which may be a search-filtered subset.
        regionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, final int position, long id) {
                Log.d(TAG, "tapped on region list index " + position);
                // Tapping the region already in use does nothing; the comparison ignores letter
                // case.
                if (currentRegionName.equalsIgnoreCase(accelRegionLabels[position])) {
                    return;
                }
                String selectedRegionName = accelRegionLabels[position];
                String selectedRegionHostName = accelRegionHosts[position];

                // The paywall check uses the host, not the label, and a paywalled tap changes no
                // stored state.
                if (UtilMethods.isRegionPaywall(selectedRegionHostName)) {
                    showRegionPaywallAlert();
                    ActAnalytics.reportEvent("Region_Change_Paywall");
                } else {
                    // Index, name and preference are set here, and changeRegion sets them again
                    // together with the engine's accelerator host.
                    currentRegionSelIndex = position;
                    currentRegionName = selectedRegionName;
                    appSharedPrefs.edit().putString(PREF_SELECTED_ACCEL_NAME, currentRegionName).apply();
                    Log.d(TAG, "Selected region:" + selectedRegionName + "[" + selectedRegionHostName + "]");
                    ActAnalytics.reportEvent("Region_ChangeLocation_" + selectedRegionName);
                    ActAnalytics.reportEvent("Region_ChangeLocation_" + selectedRegionName + "_" + ActAPI.getLicenseState());
                    boolean currentVpnState = false;
                    // A running tunnel is stopped before the host changes and restarted after,
                    // with didPressConnect set so the reconnect shows the connect animation.
                    if(ActAPI.isVpnConnected()){
                        didPressConnect = true;
                        stopVPN();
                        currentVpnState = true;
                    }
                    changeRegion(selectedRegionName);
                    if (currentVpnState == true) {
                        startVPN();
                    }
                    UtilMethods.showToast(MainActivity.getInstance(), "Connected to " + selectedRegionName);
                    closeRegionMenu();
                }
            }
        });
        // Refilters on every keystroke from the full ActAPI list, not from the previous result, so
        // deleting characters widens the list again.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: labels Closest, Germany and Georgia with search text "ge" give Germany
                // and Georgia; an empty search matches every label.
                LinkedHashMap<String, String> filteredMap = getFilteredRegionsList(s.toString().trim());
                int indexOfCurrentRegion = -1;
                // If the current region survives the filter, its position in the filtered order
                // becomes the selection; otherwise the selection is -1 and no row is marked.
                if (filteredMap.containsKey(currentRegionName)) {
                    indexOfCurrentRegion = new ArrayList<>(filteredMap.keySet()).indexOf(currentRegionName);
                }
                Log.d(TAG, filteredMap.toString());
                Set<String> filteredLabelSet = filteredMap.keySet();
                Collection<String> filteredHostsSet = filteredMap.values();
                String[] filteredLabels = new String[filteredLabelSet.size()];
                filteredLabels = filteredLabelSet.toArray(filteredLabels);
                String[] filteredHosts = new String[filteredHostsSet.size()];
                filteredHosts = filteredHostsSet.toArray(filteredHosts);
                // The shared label and host arrays are replaced, so click handlers and the
                // alternate IP button work on the filtered list until the search is cleared.
                accelRegionLabels = filteredLabels;
                accelRegionHosts = filteredHosts;
                currentRegionSelIndex = indexOfCurrentRegion;
                regionsAdapter.updateRegionsList(accelRegionLabels, accelRegionHosts, indexOfCurrentRegion);
                regionsAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        iconFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appsListBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        iconShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActAnalytics.reportEvent("VpnScr_Share");
                UtilMethods.shareApp(requireActivity(), getString(R.string.share_text));
            }
        });

        // A full-area view inside the feedback sheet, so tapping it closes the sheet without
        // giving feedback.
        dummyFBClickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFeedback();
            }
        });

        positiveFeedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                givePositiveFeedback();
            }
        });

        negativeFeedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                giveNegativeFeedback();
            }
        });

        // The alternate server button in the feedback sheet runs the same reconnect as the region
        // sheet's alternate IP button.
        altServerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectAlternateServer();
            }
        });

        // Opens the more-info sheet non-hideable, so only its buttons close it.
        altIpInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActAnalytics.reportEvent("MoreInfoIP_Seen", "MoreInfo", "MoreInfo");
                moreInfoIPBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                moreInfoIPBehavior.setHideable(false);
            }
        });
        // Requests a new IP in the current region and then closes the region sheet, clearing any
        // search.
        altIpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectAlternateServer();
                closeRegionMenu();
            }
        });
        // Same reconnect as the alternate IP button, but it also closes the more-info sheet; the
        // toast falls back to a generic text when the index is out of range.
        moreInfoAltIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActAnalytics.reportEvent("MoreInfoIP_Btn_AltIP", "MoreInfo", "MoreInfo");
                connectAlternateServer();
                try {
                    UtilMethods.showToast(MainActivity.getInstance(), "Alternating IP in " + accelRegionLabels[currentRegionSelIndex]);
                } catch (Exception e) {
                    UtilMethods.showToast(MainActivity.getInstance(), "Requesting Alternate IP");
                }
                closeMoreInfoIP();
                closeRegionMenu();
            }
        });
        // Opens WebViewController with the sheet layout, a title and a page address built from the
        // product code string.
        moreInfoCheckIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActAnalytics.reportEvent("MoreInfoIP_Btn_CheckIP", "MoreInfo", "MoreInfo");
                Intent intent = new Intent(getActivity(), WebViewController.class);
                intent.putExtra("layout", R.layout.sheet_webview);
                intent.putExtra("title", "Your IP Address");
                intent.putExtra("url", "https://geoip.example?app=" + getString(R.string.product_short_code));
                startActivity(intent);
            }
        });

        // Closes both sheets before handing over to the activity's support screen, so they are not
        // left open behind it.
        moreInfoSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActAnalytics.reportEvent("MoreInfoIP_Btn_Support", "MoreInfo", "MoreInfo");
                closeMoreInfoIP();
                closeRegionMenu();
                MainActivity.getInstance().goSupport();
            }
        });


        closeMoreInfoIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMoreInfoIP();
            }
        });
    }
    private Button moreInfoAltIP, moreInfoCheckIP, moreInfoSupport;

    /**
     * Builds the app filter list from MainActivity's installed apps and bypass list; it must run
     * after initializeViews, which looks up appsListView.
     */
    public void setBypassAdapter() {
        appAdapter = new AppAdapter(MainActivity.getInstance().getAppsInstalledList(), MainActivity.getInstance().getAppsFilterBypassList(), MainActivity.getInstance());
        appsListView.setAdapter(appAdapter);
    }

    /**
     * Defers the tour; the launch paywall collapse callback starts it and clears the flag.
     */
    public void scheduleShowCaseView() {
        isShowCaseViewPending = true;
    }

    public boolean isShowcaseViewShowing() {
        return isShowCaseViewShowing;
    }

    /**
     * Requires startShowCaseView to have run first, since only it creates mQueue.
     */
    public void stopShowCaseView(){
        mQueue.cancel(true);
    }


    /**
     * Marks the tour as seen before showing it, then queues five steps in this order: connect,
     * region, boost, ad block and app filter. Each step needs its target view laid out, so it runs
     * after initializeViews.
     */
    public void startShowCaseView() {
        appSharedPrefs.edit().putBoolean("did_see_showcase_view", true).apply();
        FancyShowCaseView connectBtn_show = new FancyShowCaseView.Builder(requireActivity())
                .title("Easy, One Tap to Connect VPN")
                .focusOn(this.connectBtn)
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .build();

        FancyShowCaseView regionBtn_show = new FancyShowCaseView.Builder(requireActivity())
                .title("Change your region - connect VPN to a region of your choice.")
                .focusOn(currentRegionView)
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .build();

        FancyShowCaseView accelerateBtn_show = new FancyShowCaseView.Builder(requireActivity())
                .title("Increase VPN speeds by upto 10x using our superior technology.")
                .focusOn(this.accelerateBtn)
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .build();

        FancyShowCaseView adblockBtn_show = new FancyShowCaseView.Builder(requireActivity())
                .title("Block Ads, Trackers & Analytics from ALL apps for extra protection.")
                .focusOn(this.adblockBtn)
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .build();

        FancyShowCaseView iconFilter_show = new FancyShowCaseView.Builder(requireActivity())
                .title("Want to exclude apps from VPN? Filter apps you want to use directly.")
                .focusOn(iconFilter)
                .build();

        mQueue = new FancyShowCaseQueue()
                .add(connectBtn_show)
                .add(regionBtn_show)
                .add(accelerateBtn_show)
                .add(adblockBtn_show)
                .add(iconFilter_show);

        // The queue shows the steps one after another; the showing flag is set as the tour starts.
        mQueue.show();
        isShowCaseViewShowing = true;
    }

    /**
     * Case-insensitive substring match over the full ActAPI list, keeping the original order.
     * Labels are map keys, so a repeated label keeps its first position but the host of its last
     * occurrence.
     */
    private LinkedHashMap<String, String> getFilteredRegionsList(String searchText) {
        LinkedHashMap<String, String> filteredRegionsMap = new LinkedHashMap<>();
        String[] tempLabels = ActAPI.getAcceleratorLabels();
        String[] tempHosts = ActAPI.getAccelerators();
        for (int index = 0; index < tempLabels.length; index++) {
            if (tempLabels[index].toLowerCase().contains(searchText.toLowerCase())) {
                filteredRegionsMap.put(tempLabels[index], tempHosts[index]);
            }
        }
        return filteredRegionsMap;
    }

    /**
     * Starts the 30-second label and banner timer and redraws connection, mode and banner state
     * from ActAPI each time the screen returns.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        startToggleHandler();
        refreshUI();
        super.onResume();
    }

    /**
     * Stops the timer so it does not run while the screen is hidden.
     */
    @Override
    public void onPause() {
        stopToggleHandler();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The slow-connect checks and time-out need this fragment attached.
        if (shotgunProgressHandler != null) {
            shotgunProgressHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Shared preferences are taken from MainActivity here; this is the earliest point the shown
     * code assigns them.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
        appSharedPrefs = MainActivity.getInstance().getApplicationSharedPrefs();
    }

    /**
     * Reloads both stored toggles, then forces off any feature that is now behind a paywall, in
     * the field, the engine and the preference, so a lapsed plan cannot keep boost or ad block.
     * Button styling runs last, from the corrected preferences.
     */
    public void checkPaywalls() {
        isAccelerated = appSharedPrefs.getBoolean("acceleration_state", false);
        isAdblockEnabled = appSharedPrefs.getBoolean("adblock_state", false);

        if (UtilMethods.isAcceleratePaywall() && isAccelerated) {
            isAccelerated = false;
            ActAPI.setAcceleration(false);
            appSharedPrefs.edit().putBoolean("acceleration_state", false).apply();
        }
        if (UtilMethods.isAdBlockPaywall() && isAdblockEnabled) {
            isAdblockEnabled = false;
            ActAPI.actSetAdBlock(false);
            appSharedPrefs.edit().putBoolean("adblock_state", false).apply();
        }
        formatAccelerateArea();
        formatAdBlockArea();
    }

    /**
     * Redraws the connect state, then chooses a mode: free users and trial users (license state 2)
     * see the time label and banners, paid users get banners hidden and Premium Mode.
     */
    public void refreshUI() {
        boolean isFreeLicense = false;
        String modeStatus = "";

        if (ActAPI.isVpnConnected()) {
            setVPNConnected();
        } else {
            setVPNDisconnected();
        }

        // license state 2 is the trial
        if (UtilMethods.isFreeUser(ActAPI.getLicenseState()) || ActAPI.getLicenseState() == 2) {
            isFreeLicense = true;
            adFreeTimeLeft.setText(getTimeLabelText());
            // Banners already loaded are only made visible again; otherwise loadBannerAds tries
            // once more.
            if (isBannerAdLoaded == true) {
                if (bannerHolder.getVisibility() != View.VISIBLE) {
                    bannerHolder.setVisibility(View.VISIBLE);
                }
                if (bannerHolderRegions.getVisibility() != View.VISIBLE) {
                    bannerHolderRegions.setVisibility(View.VISIBLE);
                }
                if (bannerHolderAppFilter.getVisibility() != View.VISIBLE) {
                    bannerHolderAppFilter.setVisibility(View.VISIBLE);
                }
            } else {
                loadBannerAds();
            }
        }

        // Trial users count as free for ads but are labelled Trial Mode; every other free license
        // reads Basic Mode.
        if (isFreeLicense) {
            if (ActAPI.getLicenseState() == 2) {
                modeStatus = "Trial Mode";
            } else {
                modeStatus = "Basic Mode";
            }
        } else {
            bannerHolder.setVisibility(View.GONE);
            bannerHolderRegions.setVisibility(View.GONE);
            bannerHolderAppFilter.setVisibility(View.GONE);
            modeStatus = "Premium Mode";
        }
        modeText.setText(modeStatus);
    }

    /**
     * Created with the fragment; stopToggleHandler sets it to null and startToggleHandler makes a
     * new one when needed.
     */
    private Handler toggleHandler = new Handler();

    /**
     * Clears any queued run before posting, so repeated resumes never stack several timers.
     */
    public void startToggleHandler() {
        Log.d(TAG, "Starting Toggle Handler");
        if (toggleHandler == null) {
            toggleHandler = new Handler();
        }
        toggleHandler.removeCallbacksAndMessages(null);
        toggleHandler.post(uiToggler);
    }

    public void stopToggleHandler() {
        Log.d(TAG, "Stopping Toggle Handler");
        if (toggleHandler != null) {
            toggleHandler.removeCallbacksAndMessages(null);
            toggleHandler = null;
        }
    }

    // refresh timer label and banner every 30 seconds
    private Runnable uiToggler = new Runnable() {
        // Refreshes the time label, then reposts itself every 30 s (30 * 1000 ms) only for free or
        // trial users, retrying banners while none has loaded. For a paid license it drops the
        // handler and the loop ends.
        @Override
        public void run() {
            adFreeTimeLeft.setText( getTimeLabelText());
            if (UtilMethods.isFreeUser(ActAPI.getLicenseState()) || ActAPI.getLicenseState() == 2) {
                toggleHandler.postDelayed(uiToggler, 30 * 1000);
                if (isBannerAdLoaded == false) {
                    loadBannerAds();
                }
            } else if (toggleHandler != null) {
                toggleHandler.removeCallbacksAndMessages(null);
                toggleHandler = null;
            }
        }
    };

    /**
     * Each paywall shows a title, a description and a Lottie animation file, and offers the
     * monthly SKU.
     */
    public void showFilterPayWallAlert() {
        paywall.showAnimatedPaywall(getString(R.string.paywall_filter_title), getString(R.string.paywall_filter), "paywall_bypass.json", MainActivity.SKU_MONTHLY);
    }

    public void showNotificationPayWallAlert() {
        paywall.showAnimatedPaywall(getString(R.string.paywall_notification_title), getString(R.string.paywall_notification), "paywall_toggle_panel.json", MainActivity.SKU_MONTHLY);
    }

    private void showPayWallAlert() {
        paywall.showAnimatedPaywall(getString(R.string.paywall_accelerate_title), getString(R.string.paywall_accelerate), "paywall_accelerate.json", MainActivity.SKU_MONTHLY);
    }

    private void showAdBlockAlert() {
        paywall.showAnimatedPaywall(getString(R.string.paywall_adblock_title), getString(R.string.paywall_adblock), "paywall_adblock.json", MainActivity.SKU_MONTHLY);
    }

    private void showRegionPaywallAlert() {
        paywall.showAnimatedPaywall(getString(R.string.paywall_region_title), getString(R.string.paywall_region), "paywall_regions.json", MainActivity.SKU_MONTHLY);
    }

    private void showServicePaywallAlert() {
        paywall.showAnimatedPaywall(getString(R.string.paywall_service_title), getString(R.string.paywall_service), "paywall_streaming.json", MainActivity.SKU_MONTHLY);
    }

    public boolean isPaywallShowing() {
        return paywall.isPaywallShowing();
    }

    public void closePaywall() {
        paywall.closePaywall();
    }

    /**
     * Styles from the stored acceleration_state preference, not isAccelerated, so callers must
     * write the preference first.
     */
    private void formatAccelerateArea() {
        if (appSharedPrefs.getBoolean("acceleration_state", false)) {
            accelerateBtn.setBackgroundResource(R.drawable.accent_btn);
            accelerateBtn.setText("Boost Speed On");
            accelerateBtn.setTextColor(getResources().getColor(R.color.vpn_connected_text_color));
        } else {
            accelerateBtn.setBackgroundResource(R.drawable.primary_btn);
            accelerateBtn.setText("Boost Speed Off");
            accelerateBtn.setTextColor(getResources().getColor(R.color.vpn_disconnected_text_color));
        }


    }

    /**
     * Styled from the stored adblock_state preference, like the boost button.
     */
    private void formatAdBlockArea() {
        if (appSharedPrefs.getBoolean("adblock_state", false)) {
            adblockBtn.setBackgroundResource(R.drawable.accent_btn);
            adblockBtn.setText("Super Ad Block On");
            adblockBtn.setTextColor(getResources().getColor(R.color.vpn_connected_text_color));
        } else {
            adblockBtn.setBackgroundResource(R.drawable.primary_btn);
            adblockBtn.setText("Super Ad Block Off");
            adblockBtn.setTextColor(getResources().getColor(R.color.vpn_disconnected_text_color));
        }


    }


    /**
     * Any button text other than the connect string counts as a disconnect, including connecting,
     * retrying and failed, so a tap there stops the VPN.
     */
    private void toggleVPN() {
        if (connectBtn.getText().toString().equalsIgnoreCase(getString(R.string.vpn_connect))) {
            HomeFragment.didPressConnect = true;
            connectVPN();
            ActAnalytics.reportEvent("VpnScr_Btn_" + HomeFragment.didPressConnect);
        } else {
            HomeFragment.didPressDisconnect = true;
            disconnectVPN();
            ActAnalytics.reportEvent("VpnScr_Btn_" + HomeFragment.didPressDisconnect);
        }
    }

    /**
     * The number of ads to show comes from remote config, 0 by default, and the VPN starts from
     * the callback passed to showAdsIfRequired rather than right away.
     */
    public void connectVPN() {
        int vpnMaxAds = AppConfig.getInt("vpn_max_ads_on_connect", 0);
        MainActivity.getAdViewManager().showAdsIfRequired(vpnMaxAds, true, new Runnable() {
            @Override
            public void run() {
                isVpnFailed = false;
                startVPN();
            }
        });
    }

    public void disconnectVPN() {
        isVpnFailed = false;
        stopVPN();
    }

    /**
     * The spinner is hidden through runOnUiThread so the method also works when called from a
     * background thread; the intended state is saved as off before ActAPI stops the tunnel.
     */
    public void stopVPN() {
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animProcessing.setVisibility(View.INVISIBLE);
            }
        });
        MainActivity.getInstance().saveIntendedVpnState(false);
        ActAPI.stopVPN();
    }

    /**
     * Touches the spinner directly, so it must run on the UI thread. The start time is stored in
     * whole seconds: 12,345,678 ms is saved as 12,345.
     */
    public void startVPN() {
        animProcessing.setVisibility(View.VISIBLE);
        MainActivity.getInstance().saveIntendedVpnState(true);
        MainActivity.getInstance().saveAppPreference("vpn_connect_start_time", System.currentTimeMillis() / 1000L);
        ActAPI.startVpn(getContext(), MainActivity.getInstance(), VPNService.class);
    }

    /**
     * Builds a non-cancellable dialog that only its buttons dismiss; OK just closes it, and the
     * settings button, shown only in direct-download builds, closes it and opens UnblockSettings.
     */
    private AlertDialog getShotgunDialog(String msg) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.CustomWideDialog);
        View dialogView = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.alert_loading, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        TextView msgView = dialogView.findViewById(R.id.msg);
        Button settingsBtn = dialogView.findViewById(R.id.settings_btn);
        Button okBtn = dialogView.findViewById(R.id.ok_btn);
        msgView.setText(msg);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                startActivity(new Intent(MainActivity.getInstance(), UnblockSettings.class));
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        if (!UtilMethods.isDirectDownload(getContext().getPackageName())) {
            settingsBtn.setVisibility(View.GONE);
        }

        return alertDialog;
    }

    /**
     * Free users get the sponsored animation; every other license gets the subscriber one.
     */
    private String getLogoAnimation() {
        if (UtilMethods.isFreeUser(ActAPI.getLicenseState())) {
            return "logo_anim_spon.json";
        } else {
            return "logo_anim_subs.json";
        }
    }

    /**
     * Picks one of four drawables from two inputs: free or paid license, and whether ActAPI
     * reports the tunnel as connected.
     */
    private int getLogoImage() {
        if (UtilMethods.isFreeUser(ActAPI.getLicenseState())) {
            if (ActAPI.isVpnConnected()) {
                return R.drawable.logo_spon_connected;
            } else {
                return R.drawable.logo_spon_disconnected;
            }
        } else {
            if (ActAPI.isVpnConnected()) {
                return R.drawable.logo_subs_connected;
            } else {
                return R.drawable.logo_subs_disconnected;
            }
        }
    }

    /**
     * Skipped when the fragment is detached, since resources and views are unavailable then. It
     * resets the feedback flag so the next manual disconnect may ask again and ends any
     * slow-connect dialog.
     */
    public void setVPNConnected() {
        if (!isAdded()){
            return;
        }
        s_feedbackShown = false;
        s_isShotgunConnectingState = false;

        if (shotgunProgressDialog != null && shotgunProgressDialog.isShowing()) {
            Log.d(TAG, "SHOTGUNALERT: shutting down shotgun dialog");
            shotgunProgressDialog.cancel();
        } else {
            Log.d(TAG, "SHOTGUNALERT: shotgundialog is empty");
        }
        connectBtn.setText(getString(R.string.vpn_disconnect));
        connectBtn.setTextColor(getResources().getColor(R.color.vpn_connected_text_color));
        connectBtn.setBackgroundResource(R.drawable.accent_btn);
        if(MainActivity.getInstance().getPackageName().equalsIgnoreCase("org.freevpn")){
            rootbg.setBackgroundResource(UtilMethods.getImageResource(MainActivity.getInstance(),"bg_connected", MainActivity.getInstance().getPackageName()));
        }
        animProcessing.setVisibility(View.INVISIBLE);

        // The logo animates only for a connect the user started; other connections just swap the
        // static image.
        if (HomeFragment.didPressConnect) {
            HomeFragment.didPressConnect = false;
            //play lottie
            logo.setVisibility(View.GONE);
            logoAnimation.setAnimation(getLogoAnimation());
            logoAnimation.setVisibility(View.VISIBLE);
            // Old listeners are removed first so repeated connects do not each add another end
            // handler.
            logoAnimation.removeAllAnimatorListeners();
            logoAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // When the animation ends, the static logo matching the current connection
                    // state replaces it.
                    logo.setImageResource(getLogoImage());
                    logoAnimation.setVisibility(View.GONE);
                    logo.setVisibility(View.VISIBLE);
                }
            });
            logoAnimation.playAnimation();
        } else {
            logo.setImageResource(getLogoImage());
        }
    }

    /**
     * Offers feedback only after a disconnect the user started and only once per connection;
     * automatic disconnects never show it.
     */
    public void setVPNDisconnected() {
        if (!isAdded()){
            return;
        }
        if (s_feedbackShown == false && HomeFragment.didPressDisconnect == true) {
            showFeedbackPopup();
        }
        connectBtn.setText(getString(R.string.vpn_connect));
        connectBtn.setTextColor(getResources().getColor(R.color.vpn_disconnected_text_color));
        connectBtn.setBackgroundResource(R.drawable.primary_btn);
        logo.setImageResource(getLogoImage());
        if(MainActivity.getInstance().getPackageName().equalsIgnoreCase("org.freevpn")){
            rootbg.setBackgroundResource(UtilMethods.getImageResource(MainActivity.getInstance(),"bg", MainActivity.getInstance().getPackageName()));
        }
        animProcessing.setVisibility(View.INVISIBLE);

        // Both flags are cleared so a later automatic disconnect neither asks for feedback nor
        // counts as a pending connect.
        HomeFragment.didPressDisconnect = false;
        s_isShotgunConnectingState = false;

        if (shotgunProgressDialog != null && shotgunProgressDialog.isShowing()) {
            Log.d(TAG, "SHOTGUNALERT: shutting down shotgun dialog");
            shotgunProgressDialog.cancel();
        } else {
            Log.d(TAG, "SHOTGUNALERT: shotgundialog is empty");
        }
    }

    /**
     * Sets the connecting flag and schedules checkShotgunState after 5000 ms; if the connection
     * finishes first, the final state clears the flag and the check does nothing.
     */
    public void setVPNConnecting() {
        if (!isAdded()){
            return;
        }
        connectBtn.setText(getString(R.string.vpn_connecting));
        logo.setImageResource(getLogoImage());
        animProcessing.setVisibility(View.VISIBLE);
        s_isShotgunConnectingState = true;
        if (shotgunProgressHandler == null) {
            shotgunProgressHandler = new Handler();
        }
        // A new attempt drops the checks and time-out still pending from an earlier one.
        shotgunProgressHandler.removeCallbacksAndMessages(null);
        shotgunProgressHandler.postDelayed(checkShotgunState, S_SHOTGUN_WAIT_TIME * S_SECONDS_CONVERTER);
    }

    /**
     * Like setVPNConnecting, but only the first-check runnable is removed and reposted, so a
     * progress update or time-out already queued keeps its schedule.
     */
    public void setVPNRetrying(){
        if (!isAdded()){
            return;
        }
        connectBtn.setText(getString(R.string.vpn_retrying));
        logo.setImageResource(getLogoImage());
        animProcessing.setVisibility(View.VISIBLE);
        s_isShotgunConnectingState = true;
        if (shotgunProgressHandler == null) {
            shotgunProgressHandler = new Handler();
        }
        shotgunProgressHandler.removeCallbacks(checkShotgunState);
        shotgunProgressHandler.postDelayed(checkShotgunState, S_SHOTGUN_WAIT_TIME * S_SECONDS_CONVERTER);
    }

    /**
     * Clears the intended state so the VPN is not brought back automatically, shows a restart
     * alert, and ends the slow-connect flow.
     */
    public void setVPNFailed(){
        if (!isAdded()){
            return;
        }
        isVpnFailed = true;
        MainActivity.getInstance().saveIntendedVpnState(false);
        UtilMethods.showAlert(MainActivity.getInstance(), getString(R.string.vpn_failed_needs_restart));
        connectBtn.setText(getString(R.string.vpn_failed));
        logo.setImageResource(getLogoImage());
        animProcessing.setVisibility(View.INVISIBLE);
        s_isShotgunConnectingState = false;
        if (shotgunProgressDialog != null && shotgunProgressDialog.isShowing()) {
            shotgunProgressDialog.cancel();
        }
    }


    /**
     * Builds the banners once per fragment: a non-null admobAdView returns at once. An empty
     * vendor config means admob, and any other vendor value loads nothing here.
     */
    public void loadBannerAds() {
        if (MainActivity.getInstance() != null && admobAdView == null) {
            String vendor =  AppConfig.getString("primary_banner_ads_vendor","");
            if(vendor.equalsIgnoreCase("")){
                vendor = "admob";
            }
            if(vendor.equalsIgnoreCase("admob")){
                // One AdView per holder, all with the same unit id, so each of the three places
                // shows its own banner.
                admobAdView = new AdView(MainActivity.getInstance());
                admobAdView.setAdUnitId(getString(R.string.admob_banner_id));
                bannerHolder.addView(admobAdView);

                admobAdViewRegions = new AdView(MainActivity.getInstance());
                admobAdViewRegions.setAdUnitId(getString(R.string.admob_banner_id));
                bannerHolderRegions.addView(admobAdViewRegions);

                admobAdViewAppFilter = new AdView(MainActivity.getInstance());
                admobAdViewAppFilter.setAdUnitId(getString(R.string.admob_banner_id));
                bannerHolderAppFilter.addView(admobAdViewAppFilter);

                bannerHolderAppFilter.setVisibility(View.VISIBLE);
                bannerHolderRegions.setVisibility(View.VISIBLE);
                bannerHolder.setVisibility(View.VISIBLE);

                MobileAds.initialize(MainActivity.getInstance(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });

                // One request and one ad size from AdNetworkManager are shared by all three
                // banners.
                AdRequest admobAdRequest = new AdRequest.Builder().build();
                AdSize adSize = AdNetworkManager.getAdSize(MainActivity.getInstance());

                admobAdView.setAdSize(adSize);
                admobAdView.loadAd(admobAdRequest);

                admobAdViewRegions.setAdSize(adSize);
                admobAdViewRegions.loadAd(admobAdRequest);

                admobAdViewAppFilter.setAdSize(adSize);
                admobAdViewAppFilter.loadAd(admobAdRequest);

                // The listener is set only on the home banner, so its result alone decides
                // isBannerAdLoaded; the other two holders are not hidden when their loads fail.
                admobAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        ActAnalytics.reportEvent("admob_banner_ad_loaded");
                        // Banner visibility in refreshUI depends on this flag, kept per fragment
                        // so that a new one loads its own banners.
                        isBannerAdLoaded = true;
                        bannerHolder.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.e(TAG, "banner fail code: " + loadAdError.toString());
                        ActAnalytics.reportEvent("admob_banner_ad_failed");
                        // Clearing the flag lets refreshUI and the timer call loadBannerAds again,
                        // though that call returns at once while admobAdView exists.
                        isBannerAdLoaded = false;
                        bannerHolder.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        ActAnalytics.reportEvent("admob_banner_ad_clicked");
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                    }
                });
            }
        }
    }

    /**
     * Does nothing while ServiceHelper has no services, so the service picker keeps its layout
     * visibility; otherwise it shows the picker and copies the current service and the list.
     */
    public void prepareServiceList() {
        Log.d(TAG, "prepareServiceList()");
        if (ServiceHelper.getInstance().getServicesArray().length > 0) {
            Log.d(TAG, "Found Services Array");
            changeServiceBtn.setVisibility(View.VISIBLE);
            currentService = ServiceHelper.getInstance().getCurrentService();
            servicesArr = ServiceHelper.getInstance().getServicesArray();
            updateServiceListAdapter(currentService);
        }
    }

    /**
     * The parameter shadows the field of the same name. The label and image are set through
     * runOnUiThread, with a default icon shown while loading and on error.
     */
    private void updateServiceListAdapter(final String currentService) {
        try {
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentServiceName.setText(currentService);
                    String imageURL = "http://content.vendor.example/services/" + UtilMethods.getServiceImgName(currentService) + ".png";
                    Picasso.get().load(imageURL).error(R.drawable.ic_service_default).placeholder(R.drawable.ic_service_default).into(currentServiceImage);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "BralaRex: SetRegion: " + e.toString());
            Log.e(TAG, "BralaRex: exception in region: " + e.toString());
            currentServiceImage.setImageResource(R.drawable.ic_service_default);
        }
        try {
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter receives the shared servicesArr and the chosen service, so
                        // it can mark the selected row.
                        serviceAdapter.updateData(servicesArr, currentService);
                        serviceAdapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * First slow-connect step, run 5 s after connecting starts. If still connecting, it shows the
     * first message and schedules the second message after another 5 s and the time-out after the
     * seconds ActAPI reports, for example 30 s gives 30000 ms.
     */
    private Runnable checkShotgunState = new Runnable() {
        @Override
        public void run() {
            if (s_isShotgunConnectingState == true) {
                s_maxTimeForShotgunConnect = ActAPI.getTimeRemainingForShotgunConnect();
                String msg = getString(R.string.shotgun_time_message_1);
                shotgunProgressDialog = getShotgunDialog(msg);
                shotgunProgressDialog.show();
                Log.d(TAG, "SHOTGUNALERT: show first shotgun dialog");
                // Pending copies of the next steps are removed before reposting, so each is queued
                // at most once.
                shotgunProgressHandler.removeCallbacks(checkShotgunState);
                shotgunProgressHandler.postDelayed(shotgunProgressUpdate, S_SHOTGUN_WAIT_TIME * S_SECONDS_CONVERTER);
                shotgunProgressHandler.removeCallbacks(shotgunTimeOut);
                shotgunProgressHandler.postDelayed(shotgunTimeOut, (s_maxTimeForShotgunConnect * S_SECONDS_CONVERTER));
            }
        }
    };

    /**
     * Runs once, not on a loop. While still connecting, it replaces a showing dialog with the
     * second message; once connected, it dismisses it.
     */
    private Runnable shotgunProgressUpdate = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "SHOTGUNALERT: shotgun progress update");
            try {
                if (s_isShotgunConnectingState == true) {
                    if (shotgunProgressDialog != null && shotgunProgressDialog.isShowing()) {
                        String msg = getString(R.string.shotgun_time_message_2);
                        shotgunProgressDialog.dismiss();
                        shotgunProgressDialog = getShotgunDialog(msg);
                        shotgunProgressDialog.show();
                    }
                } else {
                    Log.d(TAG, "SHOTGUNALERT: shotgun is connected, dismiss popup");
                    if (shotgunProgressDialog != null && shotgunProgressDialog.isShowing()) {
                        shotgunProgressDialog.dismiss();
                        shotgunProgressDialog = null;
                    }
                }
            } catch (Exception e) {
                // On any error the dialog is dismissed and the reference dropped, so a later final
                // state does not cancel a broken dialog.
                if (shotgunProgressDialog != null) {
                    shotgunProgressDialog.dismiss();
                    shotgunProgressDialog = null;
                }
            }
        }
    };

    /**
     * Stops the tunnel only if the attempt is still connecting when the allowed time runs out; a
     * connection that has finished by then is left alone.
     */
    private Runnable shotgunTimeOut = new Runnable() {
        @Override
        public void run() {
            if (s_isShotgunConnectingState == true) {
                stopVPN();
            }
        }
    };

    /**
     * Label-to-host lookup used by resetRegions for the paywall check; entries accumulate across
     * resets and are never removed.
     */
    private Map<String, String> regionsMap = new HashMap<>();

    /**
     * Reloads the full region list from ActAPI and keeps the saved region only if it is still
     * listed and not paywalled; otherwise it switches to the first label. The list must not be
     * empty, since index 0 is read.
     */
    public void resetRegions() {
        currentRegionName = appSharedPrefs.getString(PREF_SELECTED_ACCEL_NAME, "Fastest");
        accelRegionLabels = ActAPI.getAcceleratorLabels();
        accelRegionHosts = ActAPI.getAccelerators();
        for (int index = 0; index < accelRegionLabels.length; index++) {
            regionsMap.put(accelRegionLabels[index], accelRegionHosts[index]);
        }

        Log.d(TAG, "reset regions called");
        Log.d(TAG, "new regions list size is " + accelRegionLabels.length);
        // The paywall check uses the host of the saved label, taken from regionsMap.
        if (Arrays.asList(accelRegionLabels).contains(currentRegionName) && !UtilMethods.isRegionPaywall(regionsMap.get(currentRegionName))) {
            updateRegionUI(currentRegionName);
        } else {
            currentRegionName = accelRegionLabels[0];
            changeRegion(currentRegionName);
        }
        // The selection is recomputed from the full list, because a search may have left
        // currentRegionSelIndex at -1.
        currentRegionSelIndex = Arrays.asList(accelRegionLabels).indexOf(currentRegionName);
        regionsAdapter.updateRegionsList(accelRegionLabels, accelRegionHosts, currentRegionSelIndex);
        regionsAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the region name and fetches a flag image named after the label under the app's flag
     * code, with a default flag while loading and on error.
     */
    private void updateRegionUI(final String currentRegion) {
        try {
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentRegionView.setText(currentRegion);
                    String imageURL = "http://content.vendor.example/Flags/" + requireActivity().getString(R.string.flag_short_code) + "/" + currentRegion + ".png";
                    Picasso.get().load(imageURL).error(R.drawable.ic_flag_default).placeholder(R.drawable.ic_flag_default).into(currentRegionFlag);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "BralaRex: SetRegion: " + e.toString());
            Log.e(TAG, "BralaRex: exception in region: " + e.toString());
            currentRegionFlag.setImageResource(R.drawable.ic_flag_default);
        }
    }

    /**
     * The label must be present in accelRegionLabels; otherwise the index is -1 and reading the
     * host throws. The engine switches to the host at the same index, and the adapter marks that
     * row.
     */
    private void changeRegion(String selectedRegionName) {
        updateRegionUI(selectedRegionName);
        currentRegionSelIndex = Arrays.asList(accelRegionLabels).indexOf(selectedRegionName);
        currentRegionName = selectedRegionName;
        appSharedPrefs.edit().putString(PREF_SELECTED_ACCEL_NAME, currentRegionName).apply();
        ActAPI.changeAccelerator(accelRegionHosts[currentRegionSelIndex]);
        regionsAdapter.updateSelectedIndex(currentRegionSelIndex);
        regionsAdapter.notifyDataSetChanged();
    }

    /**
     * Only the fully expanded state counts as showing.
     */
    public boolean isRegionMenuShowing() {
        return regionSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /**
     * A non-empty search field means the list on screen is filtered.
     */
    public boolean isRegionSearching() {
        return searchText.getText().toString().length() > 0;
    }

    /**
     * Clearing the text fires the TextWatcher, which restores the full region list.
     */
    public void clearRegionSearching() {
        searchText.setText("");
    }

    /**
     * Clearing a non-empty search first restores the full list through the TextWatcher, so the
     * next opening shows every region.
     */
    public void closeRegionMenu() {
        if (searchText.getText().toString().length() > 0) {
            searchText.setText("");
            searchText.clearFocus();
            regionsAdapter.notifyDataSetChanged();
        }
        regionSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public boolean isServiceSheetShowing() {
        return serviceSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public void closeServiceSheet() {
        serviceSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public boolean isAppsFilterSheetShowing() {
        return appsListBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public void closeAppsFilterSheet() {
        appsListBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public boolean isFeedbackShowing() {
        return feedbackBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public void closeFeedback() {
        feedbackBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Uses raw screen coordinates because getGlobalVisibleRect returns the sheet's bounds in
     * screen space.
     */
    public boolean isFeedbackTappedFromOutside(MotionEvent ev) {
        // true when the tap lies outside the visible bounds of the feedback sheet
        boolean isOutside = false;
        Rect outBounds = new Rect();
        feedbackSheet.getGlobalVisibleRect(outBounds);
        if (!outBounds.contains((int) ev.getRawX(), (int) ev.getRawY())) {
            isOutside = true;
        }
        return isOutside;
    }

    public boolean isMoreInfoIPShowing(){
        return moreInfoIPBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public void closeMoreInfoIP(){
        moreInfoIPBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Builds the countdown label for the license state; any state not handled below returns an
     * empty string. Example: 90 rewarded minutes are passed as 90 * 60 = 5400 seconds.
     */
    private String getTimeLabelText() {
        String timeLabelStr = "";
        int state = ActAPI.getLicenseState();
        // license states: 8 rewarded, 2 trial, 3..7 premium
        if (state == 8) {
            int minutesRemaining = 0;
            // If the reward count cannot be read, the label shows zero time rather than failing.
            try {
                minutesRemaining = RewardManager.getInstance(getContext()).getRewardedMinutesRemaining();
            } catch (Exception e) {
                Log.e(TAG, "Exception while getting reward remaining:" + e.getLocalizedMessage());
            }
            timeLabelStr = UtilMethods.secondsToHHMMFormat(minutesRemaining * 60) + " Time Remaining";
        } else if (state == 2) {
            // With one day or less left, the trial shows hours and minutes from secondsRemaining
            // instead of a day count.
            if (ActAPI.daysRemaining() <= 1) {
                timeLabelStr = "Trial Time Remaining: " + UtilMethods.secondsToHHMMFormat(ActAPI.secondsRemaining());
            } else {
                timeLabelStr = "Trial Days Remaining: " + ActAPI.daysRemaining();
            }
        } else if (state >= 3 && state <= 7) {
            timeLabelStr = "Premium Days Remaining: " + ActAPI.daysRemaining();
        }
        return timeLabelStr;
    }

    /**
     * Expands the sheet only from collapsed, but marks feedback as shown either way, so it is not
     * offered again this connection.
     */
    private void showFeedbackPopup() {
        if (feedbackBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            feedbackBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        s_feedbackShown = true;
    }

    /**
     * A thumbs-up is logged, the sheet closes, and the rating flow opens for this package.
     */
    private void givePositiveFeedback() {
        ActAnalytics.reportEvent("manual_disconnect_thumbs_up");
        closeFeedback();
        String currPkgName = getContext().getPackageName();
        UtilMethods.rateApp(getContext(), currPkgName);

    }


    /**
     * A thumbs-down offers the reasons from the feedback_reasons array.
     */
    private void giveNegativeFeedback() {
        ActAnalytics.reportEvent("manual_disconnect_thumbs_down");
        closeFeedback();
        String[] reasonsArray = getResources().getStringArray(R.array.feedback_reasons);
        UtilMethods.takeFeedbackForPoorSession(getContext(), MainActivity.getInstance(), reasonsArray, null);
    }


    /**
     * Stops a running tunnel, asks ActAPI for an alternate server in the same region, and
     * reconnects through connectVPN, so the ad step runs again. didPressConnect makes the
     * reconnect animate, and any error aborts the rest silently.
     */
    private void connectAlternateServer() {
        try{
            if (ActAPI.isVpnConnected()) {
                stopVPN();
            }
            ActAPI.actTryAlternateServer();
            ActAnalytics.reportEvent("AlternateServer_Click");
            if(isFeedbackShowing()){
                closeFeedback();
            }
            try {
                UtilMethods.showToast(MainActivity.getInstance(), "Alternating IP in " + accelRegionLabels[currentRegionSelIndex]);
            } catch (Exception e) {
                UtilMethods.showToast(MainActivity.getInstance(), "Requesting Alternate IP");
            }
            HomeFragment.didPressConnect = true;
            connectVPN();
        }catch (Exception e){
        }
    }

    //Paywall in HALF SCREEN
    public boolean isHalfScreenPaywallShowing(){
        // Expanded, half-expanded and dragging all count as showing, so back handling treats a
        // paywall in motion as open.
        if(halfScreenPaywall_behavior.getState() == BottomSheetBehavior.STATE_EXPANDED
            || halfScreenPaywall_behavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED
            || halfScreenPaywall_behavior.getState() == BottomSheetBehavior.STATE_DRAGGING){
            return true;
        }
        return false;
    }

    /**
     * Collapsing fires the paywall callback, which starts any deferred tour and resets the
     * free-trial choice.
     */
    public void closeLaunchPaywall(){
        halfScreenPaywall_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }


    /**
     * Runs only for free users and at most once per process, because the flag is static; it opens
     * AdventureActivity rather than the half-screen sheet.
     */
    public void showFirstLaunchPaywall(){
        if (!isLaunchPaywallShown && MainActivity.getInstance().isFreeUser()) {
            Log.d(TAG, "showLaunchPaywall called");
            Intent startAdventureIntent = new Intent(requireActivity(), AdventureActivity.class);
            requireActivity().startActivity(startAdventureIntent);
            isLaunchPaywallShown = true;
        }
    }

    /**
     * Rebinds the paywall buttons and carousel on each call, then opens the sheet locked: not
     * hideable and not draggable, so only the basic-mode button or closeLaunchPaywall collapses
     * it.
     */
    public void showLaunchPaywall(){
        basicModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isHalfScreenPaywallShowing()) {
                    halfScreenPaywall_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        // The switch passes the inverse of its checked state to toggleFreeTrial, then rereads the
        // plan text, which depends on that choice, and swaps the trial header and description.
        paywallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                MainActivity.getInstance().toggleFreeTrial(!isChecked);
                String plan = MainActivity.getInstance().getPaywallPlanText();
                paywallPlan.setText(plan);
                if(isChecked){
                    paywallTrialHeader.setText(getString(R.string.paywall_trialtext_header_on));
                    paywallTrialDescription.setVisibility(View.GONE);
                }else{
                    paywallTrialHeader.setText(getString(R.string.paywall_trialtext_header));
                    paywallTrialDescription.setVisibility(View.VISIBLE);
                }

            }
        });

        // Purchases the monthly plan when billing is ready; otherwise the activity handles the tap
        // without a plan.
        paywallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.getInstance().isPurchaseInitialized()) {
                    MainActivity.getInstance().doPaywallPurchase(UtilMethods.getWhichPlan(MainActivity.SKU_MONTHLY));
                }else{
                    MainActivity.getInstance().doPaywallNoPlan();
                }
            }
        });
        // Sets the plan text once on opening, before any switch change.
        String plan = MainActivity.getInstance().getPaywallPlanText();
        paywallPlan.setText(plan);

        // Six slides, one per paid feature, reusing the same animation files and strings as the
        // individual paywalls.
        List<PremiumBannerItem> mBannerList = new ArrayList<>();
        mBannerList.add(new PremiumBannerItem( "paywall_unlimited.json", requireActivity().getString(R.string.paywall_general_title), requireActivity().getString(R.string.paywall_general)));
        mBannerList.add(new PremiumBannerItem( "paywall_accelerate.json", requireActivity().getString(R.string.paywall_accelerate_title), requireActivity().getString(R.string.paywall_accelerate)));
        mBannerList.add(new PremiumBannerItem( "paywall_adblock.json", requireActivity().getString(R.string.paywall_adblock_title), requireActivity().getString(R.string.paywall_adblock)));
        mBannerList.add(new PremiumBannerItem( "paywall_streaming.json", requireActivity().getString(R.string.paywall_service_title), requireActivity().getString(R.string.paywall_service)));
        mBannerList.add(new PremiumBannerItem( "paywall_bypass.json", requireActivity().getString(R.string.paywall_filter_title), requireActivity().getString(R.string.paywall_filter)));
        mBannerList.add(new PremiumBannerItem( "paywall_toggle_panel.json", requireActivity().getString(R.string.paywall_notification_title), requireActivity().getString(R.string.paywall_notification)));
        // Slides advance every 4000 ms and loop; the adapter builds each slide from its animation
        // file, title and text.
        mBannerViewPager
                .setInterval(4000)
                .setCanLoop(true)
                .setAutoPlay(true)
                .setPageStyle(8)
                .setIndicatorStyle(4)
                .setIndicatorSlideMode(3)
                .setIndicatorSliderColor(Color.parseColor("#999999"), Color.parseColor("#EEEEEE"))
                .setIndicatorGravity(0)
                .setAdapter(new PremiumBannerAdapter(requireActivity()))
                .create(mBannerList);

        // Locking comes before expanding, so the sheet cannot be swiped away once it is open.
        halfScreenPaywall_behavior.setHideable(false);
        halfScreenPaywall_behavior.setDraggable(false);
        halfScreenPaywall_behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }


}
