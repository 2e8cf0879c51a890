/*
 * Builds the premium paywall screen: a looping carousel of feature pages, three plan buttons
 * (weekly, monthly, yearly) with price labels, an optional choice between store billing and a
 * direct payment route, and a banner ad for some license states. onViewCreated binds every view
 * and listener, then fills the labels through toggleButtonPrices from either in-app store SKU
 * prices or the plan array from UtilMethods.getExternalPaymentPlan. Index 0, 1 and 2 mean week,
 * month and year throughout: in the plan array, in getSkuPrice and in doPurchase. The static
 * paymentOptionDirect flag, set by the option tabs, decides at click time whether a purchase opens
 * WebviewPaymentActivity or goes through MainActivity's store purchase after an optional quick
 * registration.
 */
package bralarex.vpn.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.actmobile.analytics.ActAnalytics;
import com.actmobile.common.ads.AdNetworkManager;
import com.actmobile.common.util.UtilMethods;
import com.actmobile.dash.actclient.ActAPI;
import com.actmobile.dash.actclient.AppConfig;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.hariprasanths.bounceview.BounceView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.zhpan.bannerview.BannerViewPager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import bralarex.vpn.MainActivity;
import bralarex.vpn.R;
import bralarex.vpn.WebviewPaymentActivity;
import bralarex.vpn.banner.PremiumBannerAdapter;
import bralarex.vpn.banner.PremiumBannerHolder;
import bralarex.vpn.banner.PremiumBannerItem;

public class PremiumFragment extends ParentFragment {
  private static final String TAG = "UnicornPurchase";
  /**
   * User name captured when the view is created; the purchase methods compare it with the current
   * ActAPI name to decide whether to register again. Being static, it is shared by all instances
   * of this fragment.
   */
  private static String userName;
  private AdView admobAdView;
  private LinearLayout bannerHolder;
  Button btnMonth, btnWeek, btnYear;
  TextView labelMonth, labelWeek, labelYear;
  ImageView yearDiscount, weekDiscount, monthDiscount;
  LinearLayout paymentOptionsHolder;
  TextView optionStore, optionDirect;
  /**
   * Plan array whose entries 0, 1 and 2 are read for "price" (double) and "code" (string). It is
   * only assigned when the external payment branch in onViewCreated runs.
   */
  JSONArray externalPaymentPlanDict;
  RelativeLayout processingAnim;
  private BannerViewPager<PremiumBannerItem, PremiumBannerHolder> mBannerViewPager;
  /**
   * Static, so the last tab chosen is shared across instances; onViewCreated resets it to false so
   * every new view starts on the store route.
   */
  static boolean paymentOptionDirect;

  /**
   * Inflates without attaching to container, because the fragment manager adds the returned view
   * itself.
   */
  @Override public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container,
      Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView");
    return inflater.inflate(R.layout.fragment_premium, container, false);
  }

  @Override public void onViewCreated(@NonNull View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Log.d(TAG, "onViewCreated");
    bannerHolder = view.findViewById(R.id.webbanner);
    // Must be read before any purchase button can be clicked, since the purchase methods
    // dereference userName.
    userName = ActAPI.getUserName();
    btnWeek = view.findViewById(R.id.btn_week);
    btnMonth = view.findViewById(R.id.btn_month);
    btnYear = view.findViewById(R.id.btn_year);
    labelWeek = view.findViewById(R.id.week_label);
    labelMonth = view.findViewById(R.id.month_label);
    labelYear = view.findViewById(R.id.year_label);
    BounceView.addAnimTo(btnWeek);
    BounceView.addAnimTo(btnMonth);
    BounceView.addAnimTo(btnYear);

    yearDiscount = view.findViewById(R.id.year_discount_img);
    monthDiscount = view.findViewById(R.id.monthly_discount_img);
    weekDiscount = view.findViewById(R.id.week_discount_img);
    paymentOptionsHolder = view.findViewById(R.id.payment_options_holder);
    optionStore = view.findViewById(R.id.option_store);
    optionDirect = view.findViewById(R.id.option_direct);
    processingAnim = view.findViewById(R.id.processing_anim);
    btnWeek.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        makeWeeklyPurchase();
      }
    });

    btnMonth.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        makeMonthlyPurchase();
      }
    });

    btnYear.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        makeYearlyPurchase();
      }
    });
    // Matches the store prices shown by the toggleButtonPrices(false) call at the end of this
    // method.
    paymentOptionDirect = false;

    // Six carousel pages, each built from a .json asset name plus a title and body string
    // resource.
    List<PremiumBannerItem> mData = new ArrayList<>();
    mData.add(new PremiumBannerItem("paywall_unlimited.json",
        requireActivity().getString(R.string.paywall_general_title),
        requireActivity().getString(R.string.paywall_general)));
    mData.add(new PremiumBannerItem("paywall_accelerate.json",
        requireActivity().getString(R.string.paywall_accelerate_title),
        requireActivity().getString(R.string.paywall_accelerate)));
    mData.add(new PremiumBannerItem("paywall_adblock.json",
        requireActivity().getString(R.string.paywall_adblock_title),
        requireActivity().getString(R.string.paywall_adblock)
    ));
    mData.add(new PremiumBannerItem("paywall_streaming.json",
        requireActivity().getString(R.string.paywall_service_title),
        requireActivity().getString(R.string.paywall_service)
    ));

    mData.add(new PremiumBannerItem("paywall_bypass.json",
        requireActivity().getString(R.string.paywall_filter_title),
        requireActivity().getString(R.string.paywall_filter)
    ));
    mData.add(new PremiumBannerItem("paywall_toggle_panel.json",
        requireActivity().getString(R.string.paywall_notification_title),
        requireActivity().getString(R.string.paywall_notification)
    ));
    mBannerViewPager = view.findViewById(R.id.banner_view);
    // Pages advance every 4000 ms and wrap around; the numeric style, indicator and gravity
    // arguments are passed to the carousel library unchanged.
    mBannerViewPager.setInterval(4000)
        .setCanLoop(true)
        .setAutoPlay(true)
        .setPageStyle(8)
        .setIndicatorStyle(4)
        .setIndicatorSlideMode(3)
        .setIndicatorSliderColor(Color.parseColor("#999999"), Color.parseColor("#EEEEEE"))
        .setIndicatorGravity(0)
        .setAdapter(new PremiumBannerAdapter(MainActivity.getInstance())).create(mData);
    // Returning true consumes the long press, so no other long-click handling runs for this view.
    view.findViewById(R.id.textView2).setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        return true;
      }
    });
    // Banner ads load for free users and also for license state 2.
    if (UtilMethods.isFreeUser(ActAPI.getLicenseState())
        || ActAPI.getLicenseState() == 2) {
      loadBannerAds();
    }

    // The external payment section only applies when the feature is enabled and the load count
    // from MainActivity exceeds 3. The store/direct tabs are made visible only for builds that are
    // not direct downloads; for direct-download builds their visibility is left unchanged.
    if (UtilMethods.isExternalPaymentsEnabled() && MainActivity.getInstance().getLoadCount() > 3) {
      Log.d(TAG, "external payments is available");
      if (!UtilMethods.isDirectDownload(getContext().getPackageName())) {
        paymentOptionsHolder.setVisibility(View.VISIBLE);
      }
      externalPaymentPlanDict = UtilMethods.getExternalPaymentPlan();
      Log.d("BTC Plans", externalPaymentPlanDict.toString());
    } else {
      paymentOptionsHolder.setVisibility(View.INVISIBLE);
    }
    // Direct-download builds show external prices right away, because setStorePriceText returns
    // early for them.
    if (UtilMethods.isExternalPaymentsEnabled() && UtilMethods.isDirectDownload(
        getContext().getPackageName())) {
      setExternalPriceText();
    }
    // Switching tabs swaps prices and the highlighted background and bold face; padding is reset
    // to zero on both tabs after the backgrounds change.
    optionDirect.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        toggleButtonPrices(true);
        optionDirect.setBackgroundResource(R.drawable.accent_btn);
        optionDirect.setTypeface(optionDirect.getTypeface(), Typeface.BOLD);
        optionStore.setBackgroundResource(0);
        optionStore.setTypeface(optionStore.getTypeface(), Typeface.NORMAL);
        optionDirect.setPadding(0, 0, 0, 0);
        optionStore.setPadding(0, 0, 0, 0);
        paymentOptionDirect = true;
      }
    });
    optionStore.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        toggleButtonPrices(false);
        optionStore.setBackgroundResource(R.drawable.accent_btn);
        optionStore.setTypeface(optionStore.getTypeface(), Typeface.BOLD);
        optionDirect.setBackgroundResource(0);
        optionDirect.setTypeface(optionDirect.getTypeface(), Typeface.NORMAL);
        optionDirect.setPadding(0, 0, 0, 0);
        optionStore.setPadding(0, 0, 0, 0);
        paymentOptionDirect = false;
      }
    });
    toggleButtonPrices(false);
  }

  /**
   * Routes to one of the two label fillers; only the prices change here, while tab styling is
   * handled by the click listeners.
   */
  private void toggleButtonPrices(boolean showBtcPrice) {
    if (showBtcPrice) {
      setExternalPriceText();
    } else {
      setStorePriceText();
    }
  }

  /**
   * Fills the labels from store SKU prices, or leaves the sentinel text "Not Available" while the
   * purchase client in MainActivity is not initialized.
   */
  private void setStorePriceText() {
    if (UtilMethods.isDirectDownload(getContext().getPackageName())) {
      return;
    }
    Log.e(TAG, "calling set price text");
    String weekly = "Not Available";
    String monthly = "Not Available";
    String annual = "Not Available";

    if (MainActivity.getInstance().isPurchaseInitialized()) {
      Log.e(TAG, "purchase initialized");
      weekly = MainActivity.getInstance().getSkuPrice(0);
      monthly = MainActivity.getInstance().getSkuPrice(1);
      annual = MainActivity.getInstance().getSkuPrice(2);
    }

    // Only the weekly price is checked, yet all three buttons are disabled. This method never
    // re-enables them; setExternalPriceText is the place where that happens.
    if (weekly.equalsIgnoreCase("Not Available")) {
      btnWeek.setEnabled(false);
      btnMonth.setEnabled(false);
      btnYear.setEnabled(false);
    }
    labelWeek.setText(weekly);
    labelMonth.setText(monthly);
    labelYear.setText(annual);
    // Discount badges belong to the external prices, so they are hidden on the store route.
    yearDiscount.setVisibility(View.GONE);
    monthDiscount.setVisibility(View.GONE);
    weekDiscount.setVisibility(View.GONE);
  }

  /**
   * Rewrites each label resource by replacing the text between the first "$" and the first "/"
   * with the plan price. For example, a label "$9.99/week" with price 4.5 gives "$4.5/week", since
   * String.valueOf prints the double without padding. If "$" is absent, indexOf returns -1, so the
   * replaced span starts at index 0.
   */
  private void setExternalPriceText() {
    try {
      String weekLabel = getString(R.string.iap_subs_details_week_price);
      String resWeek = weekLabel.replace(
          weekLabel.substring(weekLabel.indexOf("$") + 1, weekLabel.indexOf("/")),
          String.valueOf(externalPaymentPlanDict.getJSONObject(0).getDouble("price")));

      String monthLabel = getString(R.string.iap_subs_details_month_price);
      String resMonth = monthLabel.replace(
          monthLabel.substring(monthLabel.indexOf("$") + 1, monthLabel.indexOf("/")),
          String.valueOf(externalPaymentPlanDict.getJSONObject(1).getDouble("price")));

      String yearLabel = getString(R.string.iap_subs_details_year_price);

      String resYear = yearLabel.replace(
          yearLabel.substring(yearLabel.indexOf("$") + 1, yearLabel.indexOf("/")),
          String.valueOf(externalPaymentPlanDict.getJSONObject(2).getDouble("price")));

      labelWeek.setText(resWeek);
      labelMonth.setText(resMonth);
      labelYear.setText(resYear);
      btnMonth.setEnabled(true);
      btnWeek.setEnabled(true);
      btnYear.setEnabled(true);
      yearDiscount.setVisibility(View.VISIBLE);
      monthDiscount.setVisibility(View.VISIBLE);
      weekDiscount.setVisibility(View.VISIBLE);
    } catch (Exception e) {
      UtilMethods.showToast(getContext(), "Error with BTC, Contact Support");
    }
  }

  /**
   * Creates at most one banner per fragment instance, guarded by admobAdView, and only while
   * attached to an activity.
   */
  public void loadBannerAds() {
    if (getActivity() != null) {
      if (admobAdView == null) {
        // An empty configured vendor falls back to "admob"; any other vendor value adds no banner.
        String vendor = AppConfig.getString("primary_banner_ads_vendor", "");
        if (vendor.equalsIgnoreCase("")) {
          vendor = "admob";
        }
        /* Admob Code */
        if (vendor.equalsIgnoreCase("admob")) {
          admobAdView = new AdView(getActivity());
          admobAdView.setAdUnitId(getString(R.string.admob_banner_id));
          // The holder is shown before the ad loads. The listener below hides it again (INVISIBLE,
          // keeping its space) if loading fails.
          bannerHolder.addView(admobAdView);
          bannerHolder.setVisibility(View.VISIBLE);
          MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
            @Override public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
          });
          AdRequest adRequest = new AdRequest.Builder().build();
          // The banner size comes from AdNetworkManager for this activity and must be set before
          // loadAd.
          AdSize adSize = AdNetworkManager.getAdSize(getActivity());
          admobAdView.setAdSize(adSize);
          admobAdView.loadAd(adRequest);
          admobAdView.setAdListener(new AdListener() {
            @Override public void onAdLoaded() {
              ActAnalytics.reportEvent("admob_banner_ad_loaded");
              bannerHolder.setVisibility(View.VISIBLE);
            }

            @Override public void onAdFailedToLoad(LoadAdError adError) {
              super.onAdFailedToLoad(adError);
              Log.e(TAG, "banner fail code: " + adError.toString());
              ActAnalytics.reportEvent("admob_banner_ad_failed");
              bannerHolder.setVisibility(View.INVISIBLE);
            }

            @Override public void onAdClicked() {
              super.onAdClicked();
              ActAnalytics.reportEvent("admob_banner_ad_clicked");
            }

            @Override public void onAdImpression() {
              super.onAdImpression();
            }
          });
        }
      }
    }
  }

  /**
   * Weekly plan at index 0. The direct route opens the web payment screen with the plan's price
   * and code, then returns. Otherwise it shows the processing overlay, registers again if needed,
   * and starts the store purchase for SKU 0.
   */
  private void makeWeeklyPurchase() {
    Log.d(TAG, "onButtonBuyPlan");
    ActAnalytics.reportEvent("PurchaseScr_BuyWeekly");
    try {

      // The direct route is used when the user picked the direct tab, or always for
      // direct-download builds with external payments enabled.
      if (paymentOptionDirect || (UtilMethods.isExternalPaymentsEnabled()
          && UtilMethods.isDirectDownload(getContext().getPackageName()))) {
        String purchaseCode = externalPaymentPlanDict.getJSONObject(0).getString("code");
        Intent intent = new Intent(getContext(), WebviewPaymentActivity.class);
        intent.putExtra("price", externalPaymentPlanDict.getJSONObject(0).getDouble("price"));
        intent.putExtra("purchase_code", purchaseCode);
        startActivity(intent);
        return;
      }
    } catch (Exception e) {
      UtilMethods.showAlert(getActivity(), "Error in proceeding, please inform support");
    }
    processingAnim.setVisibility(View.VISIBLE);
    // Registration happens when ActAPI reports no registration or when the current name differs
    // from the one captured in onViewCreated, compared case-insensitively.
    if (!ActAPI.isRegistered() || !userName.equalsIgnoreCase(ActAPI.getUserName())) {
      quickRegister(userName);
    }
    // quickRegister only queues a network request, so doPurchase runs without waiting for its
    // response.
    MainActivity.getInstance().doPurchase(0);
  }

  /**
   * Same flow as makeWeeklyPurchase, using plan entry 1 and SKU index 1.
   */
  private void makeMonthlyPurchase() {
    Log.d(TAG, "onButtonBuyPlan");
    ActAnalytics.reportEvent("PurchaseScr_BuyMonthly");
    try {

      if (paymentOptionDirect || (UtilMethods.isExternalPaymentsEnabled()
          && UtilMethods.isDirectDownload(getContext().getPackageName()))) {
        String purchaseCode = externalPaymentPlanDict.getJSONObject(1).getString("code");
        Intent intent = new Intent(getContext(), WebviewPaymentActivity.class);
        intent.putExtra("price", externalPaymentPlanDict.getJSONObject(1).getDouble("price"));
        intent.putExtra("purchase_code", purchaseCode);
        startActivity(intent);
        return;
      }
    } catch (Exception e) {
      UtilMethods.showAlert(getActivity(), "Error in proceeding, please inform support");
    }
    processingAnim.setVisibility(View.VISIBLE);

    if (!ActAPI.isRegistered() || !userName.equalsIgnoreCase(ActAPI.getUserName())) {
      quickRegister(userName);
    }
    MainActivity.getInstance().doPurchase(1);
  }

  /**
   * Same flow as makeWeeklyPurchase, using plan entry 2 and SKU index 2.
   */
  private void makeYearlyPurchase() {
    Log.d(TAG, "onButtonBuyPlan");
    ActAnalytics.reportEvent("PurchaseScr_BuyYearly");
    try {

      if (paymentOptionDirect || (UtilMethods.isExternalPaymentsEnabled()
          && UtilMethods.isDirectDownload(getContext().getPackageName()))) {
        String purchaseCode = externalPaymentPlanDict.getJSONObject(2).getString("code");
        Intent intent = new Intent(getContext(), WebviewPaymentActivity.class);
        intent.putExtra("price", externalPaymentPlanDict.getJSONObject(2).getDouble("price"));
        intent.putExtra("purchase_code", purchaseCode);
        startActivity(intent);
        return;
      }
    } catch (Exception e) {
      UtilMethods.showAlert(getActivity(), "Error in proceeding, please inform support");
    }
    processingAnim.setVisibility(View.VISIBLE);
    if (!ActAPI.isRegistered() || !userName.equalsIgnoreCase(ActAPI.getUserName())) {
      quickRegister(userName);
    }
    MainActivity.getInstance().doPurchase(2);
  }
  /**
   * The null check covers calls made before onViewCreated has bound the overlay or after no view
   * was created.
   */
  public void hideLoadingAnim(){
    if(processingAnim != null){
      processingAnim.setVisibility(View.GONE);
    }
  }
  /**
   * Stores the name in ActAPI first, then sends a GET to the local admin API on ActAPI's admin
   * port with the user and iap=recur. The response and any error are only logged.
   */
  public void quickRegister(String userName) {
    ActAPI.setUserName(userName);
    // Encode the user name so it cannot add or alter query parameters
    String encodedUser = userName;
    try {
      encodedUser = URLEncoder.encode(userName, "UTF-8");
    } catch (Exception e) {
      // keep the name as given if it cannot be encoded
    }
    String url =
        "http://localhost:" + ActAPI.getAdminPort() + "/api/register?user=" + encodedUser + "&iap=recur";
    // A new Volley queue is created on every call, using the fragment's context.
    RequestQueue queue = Volley.newRequestQueue(getContext());
    StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
        new Response.Listener<String>() {
          @Override public void onResponse(String response) {
            Log.d(TAG, "Register response:" + response);
          }
        }, new Response.ErrorListener() {
      @Override public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error while trying to register user: " + error.getMessage());
      }
    });
    // Add the request to the RequestQueue.
    queue.add(stringRequest);
  }
}
