/*
 * Shows three earn-time options, each a row of UtilMethods.getSliderValues() holding minutes and
 * an ad count, as HTML button labels. When shared preferences record an unfinished ad sequence and
 * rewarded minutes remain, the row whose ad count matches the stored total is relabelled and
 * marked for resuming. Tapping an option reports an analytics event, updates the sequence flags in
 * preferences, launches AdSwipeActivity with the ad counts, and sends MainActivity home. A bottom
 * sheet offers the same max-ads and premium actions. Free users and license state 2 also get one
 * banner ad.
 */
package bralarex.vpn.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.actmobile.analytics.ActAnalytics;
import com.actmobile.common.ads.AdNetworkManager;
import com.actmobile.common.ads.AdSwipeActivity;
import com.actmobile.common.ads.RewardManager;
import com.actmobile.common.util.UtilMethods;
import com.actmobile.dash.actclient.ActAPI;
import com.actmobile.dash.actclient.AppConfig;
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

import bralarex.vpn.MainActivity;
import bralarex.vpn.R;

public class EarnTimeFragment extends ParentFragment {

	private static final String TAG = "UnicornTime";
	Button earnBtnMin, earnBtnMid, earnBtnMax;
	Button goPremium;
	private LinearLayout bannerHolder;
	private Button moreInfoGoPremium;
	private Button moreInfoStartAds;
	private ImageView closeMoreInfoTime;
	private BottomSheetBehavior moreInfoTimeBehavior;
	private ConstraintLayout sheetMoreInfoTime;
	private Button btnMoreInfoTime;
	private static SharedPreferences appSharedPrefs;
	/**
	 * Row 0, 1 and 2 feed the min, mid and max buttons; column 0 is minutes and column 1 is the ad
	 * count.
	 */
	static int[][] sliderValues;
	/**
	 * -1 means nothing is being resumed; 0 to 2 names the row to resume. These static fields are
	 * set by setButtonsText and read by the click handlers.
	 */
	static int resumingAdSequence = -1;
	/**
	 * Ads already watched in the unfinished sequence, loaded from preferences in setButtonsText.
	 */
	static int adsWatched;

	private AdView admobAdView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG,"onCreateView");
		return inflater.inflate(R.layout.fragment_earntime,container,false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Log.d(TAG,"onViewCreated");
		// Preferences must be loaded before setButtonsText below reads them.
		appSharedPrefs = MainActivity.getInstance().getApplicationSharedPrefs();

		earnBtnMin = view.findViewById(R.id.earn_btn_min);
		earnBtnMid = view.findViewById(R.id.earn_btn_mid);
		earnBtnMax = view.findViewById(R.id.earn_btn_max);
		goPremium = view.findViewById(R.id.go_premium_btn);
		BounceView.addAnimTo(earnBtnMin);
		BounceView.addAnimTo(earnBtnMid);
		BounceView.addAnimTo(earnBtnMax);
		BounceView.addAnimTo(goPremium);
		bannerHolder = view.findViewById(R.id.webbanner);

		//More Info time bottom sheet
		btnMoreInfoTime = view.findViewById(R.id.moreInfoTime);
		sheetMoreInfoTime = view.findViewById(R.id.sheet_moreinfo_time);
		moreInfoTimeBehavior = BottomSheetBehavior.from(sheetMoreInfoTime);
		moreInfoGoPremium = sheetMoreInfoTime.findViewById(R.id.moreinfo_btn_go_premium);
		moreInfoStartAds = sheetMoreInfoTime.findViewById(R.id.moreinfo_btn_watch_ads);
		closeMoreInfoTime = sheetMoreInfoTime.findViewById(R.id.action_close_moreinfo);

		// Loaded before setButtonsText and the click handlers index into it.
		sliderValues = UtilMethods.getSliderValues();

		setButtonsText();

		earnBtnMin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When resuming, only the remaining ads are passed. For example, with row {30, 4}
				// and 1 ad watched, the call is reportAndStartSlider(30, 3, 4).
				if ( resumingAdSequence == 0 ) {
					reportAndStartSlider(
							sliderValues[0][0], sliderValues[0][1] - adsWatched, sliderValues[0][1]
					);
				} else {
					reportAndStartSlider(sliderValues[0][0], sliderValues[0][1], sliderValues[0][1]);
				}

			}
		});

		earnBtnMid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if ( resumingAdSequence == 1 ) {
					reportAndStartSlider(
							sliderValues[1][0], sliderValues[1][1] - adsWatched, sliderValues[1][1]
					);
				} else {
					reportAndStartSlider(sliderValues[1][0], sliderValues[1][1], sliderValues[1][1]);
				}
			}
		});
		earnBtnMax.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if ( resumingAdSequence == 2 ) {
					reportAndStartSlider(
							sliderValues[2][0], sliderValues[2][1] - adsWatched, sliderValues[2][1]
					);
				} else {
					reportAndStartSlider(sliderValues[2][0], sliderValues[2][1], sliderValues[2][1]);
				}
			}
		});

		goPremium.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.getInstance().goPremium();
			}
		});

		moreInfoTimeBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(@NonNull View bottomSheet, int newState) {
				// A drag immediately snaps the sheet back to expanded, so it can only be closed
				// through closeMoreInfoTime.
				if (newState == BottomSheetBehavior.STATE_DRAGGING) {
					moreInfoTimeBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				}
			}

			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset) {

			}
		});
		
		btnMoreInfoTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActAnalytics.reportEvent("MoreInfoTime_Seen","MoreInfo","MoreInfo");
				moreInfoTimeBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			}
		});

		closeMoreInfoTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMoreInfoTime();
			}
		});

		moreInfoStartAds.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				ActAnalytics.reportEvent("MoreInfoTime_Btn_WatchAds","MoreInfo","MoreInfo");
				closeMoreInfoTime();
				// Reuses the max button's handler, so its resume logic still applies if row 2 is
				// the one pending.
				earnBtnMax.performClick();
			}
		});

		moreInfoGoPremium.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ActAnalytics.reportEvent("MoreInfoTime_Btn_GoPremium","MoreInfo","MoreInfo");
				closeMoreInfoTime();
				goPremium.performClick();



			}
		});

		// The banner is shown only to free users or when the license state is 2.
		if (UtilMethods.isFreeUser(ActAPI.getLicenseState()) || ActAPI.getLicenseState() == 2) {
			loadBannerAds();
		}

	}

	private void setButtonsText(){
		try {
			// Returns early until onViewCreated has bound the buttons, since onHiddenChanged also
			// calls this method. Any exception below is caught and ignored, leaving the labels as
			// far as they got.
			if(earnBtnMin==null || earnBtnMid == null || earnBtnMax == null)
				return;
			earnBtnMin.setText(Html.fromHtml(getBtnText(sliderValues[0][0], sliderValues[0][1])));
			earnBtnMid.setText(Html.fromHtml(getBtnText(sliderValues[1][0], sliderValues[1][1])));
			earnBtnMax.setText(Html.fromHtml(getBtnText(sliderValues[2][0], sliderValues[2][1])));

			adsWatched = appSharedPrefs.getInt("incomplete_ad_sequence_watched", 0);

			boolean incompleteAds = appSharedPrefs.getBoolean("incomplete_ad_sequence", false);

			// Reset first so a resume chosen on an earlier call does not carry over.
			resumingAdSequence = -1;
			// Resuming needs both the stored flag and a nonzero count of rewarded minutes
			// remaining.
			if (incompleteAds && RewardManager.getInstance(MainActivity.getInstance()).getRewardedMinutesRemaining() != 0) {

				// If no total was stored, it defaults to 4. The first row whose ad count equals
				// the total is picked; if none match, nothing is resumed.
				int totalAds = appSharedPrefs.getInt("incomplete_ad_sequence_total", 4);

				if ( sliderValues[0][1] == totalAds ) {

					resumingAdSequence = 0;
					// Shows the next ad's number: with 1 watched of 4, the format receives 2 and
					// 4.
					earnBtnMin.setText(String.format(getString(R.string.slider_incomplete), adsWatched + 1, totalAds));

				} else if ( sliderValues[1][1] == totalAds ) {

					resumingAdSequence = 1;
					earnBtnMid.setText(String.format(getString(R.string.slider_incomplete), adsWatched + 1, totalAds));

				} else if ( sliderValues[2][1] == totalAds ) {

					resumingAdSequence = 2;
					earnBtnMax.setText(String.format(getString(R.string.slider_incomplete), adsWatched + 1, totalAds));

				}

			}
		} catch (Exception ex){}
	}

	public void closeMoreInfoTime(){
		if(isMoreInfoTimeOpen()) {
			moreInfoTimeBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}
	}
	public boolean isMoreInfoTimeOpen(){
		if(moreInfoTimeBehavior==null)return false;
		return moreInfoTimeBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
	}

	/**
	 * Builds an event name such as "CO_Earn_Minutes_30_Ads_4", using "Connect" instead when
	 * MainActivity.shouldConnectAfterAds is set. When resuming, numAds is the remaining count.
	 */
	private void reportSliderOption(int minutes_reward, int numAds){

		String value = MainActivity.shouldConnectAfterAds? "Connect" : "Earn";

		ActAnalytics.reportEvent(
				String.format(
						"CO_%1$s_Minutes_%2$d_Ads_%3$d",
						value,
						minutes_reward,
						numAds
				), "ConnectOptions", "ConnectOptions"
		);

	}

	/**
	 * ads is the number still to watch and total is the full sequence length; they are equal for a
	 * fresh start.
	 */
	private void reportAndStartSlider(int minutes, int ads, int total){
		reportSliderOption(minutes, ads);

		// A resumed sequence is marked as started. A fresh full sequence clears that mark, and the
		// incomplete flag is cleared in either case.
		if ( resumingAdSequence != -1 ) {
			appSharedPrefs.edit().putBoolean("incomplete_ad_sequence_started", true ).apply();
		} else if ( ads == total ) {
			appSharedPrefs.edit().putBoolean("incomplete_ad_sequence_started", false ).apply();
		}

		appSharedPrefs.edit().putBoolean("incomplete_ad_sequence", false ).apply();

		boolean resuming_sequence = resumingAdSequence != -1;

		Intent intent = new Intent(getContext(), AdSwipeActivity.class);
		intent.putExtra("layout", R.layout.activity_ad_swipe);
		intent.putExtra("ads_to_watch", total);
		intent.putExtra("resuming_sequence", resuming_sequence);
		// For example, 4 - 3 = 1 when resuming after one ad, and 0 for a fresh sequence.
		intent.putExtra("ads_watched", total-ads);
		// Cleared before the activity launches; setButtonsText recomputes it the next time the
		// fragment is shown.
		resumingAdSequence = -1;
		startActivity(intent);
		MainActivity.getInstance().goHome();
	}

	/**
	 * For example, (30, 4) gives "<b>30 Mins</b> After 4 Ads", which Html.fromHtml turns into bold
	 * minutes.
	 */
	private String getBtnText(int min,int ads){
		String txt = "<b>xx</b> After yy Ads";
		txt = txt.replace("xx", formatMinutes(min));
		txt = txt.replace("yy", String.valueOf(ads));

		return txt;
	}

	/**
	 * Hours use integer division, so 90 gives "1 Hours", 120 gives "2 Hours", 1440 gives "All Day"
	 * and 2880 gives "48 Hours".
	 */
	private String formatMinutes(int min){
		if(min<60){
			return min+" Mins";
		}else{
			if(min==60){
				return "An Hour";
			}else if(min<1440){
				return min / 60 + " Hours";
			}else if(min == 1440){
				return "All Day";
			}else {
				return min / 60 + " Hours";
			}
		}
	}

	public void loadBannerAds() {
		// Creates the banner at most once per fragment instance, and only while it is attached to
		// an activity.
		if (getActivity() == null || admobAdView != null)
			return;

		String bannerAdVendor = AppConfig.getString("primary_banner_ads_vendor", "");

		// An empty config value falls back to admob; any other vendor name loads no banner.
		if (bannerAdVendor.equalsIgnoreCase(""))
			bannerAdVendor = "admob";

		if (bannerAdVendor.equalsIgnoreCase("admob")) {
			admobAdView = new AdView(getActivity());
			admobAdView.setAdUnitId(getString(R.string.admob_banner_id));
			bannerHolder.addView(admobAdView);
			// The holder is shown before the ad loads. A failed load later hides it as INVISIBLE,
			// which keeps its space in the layout.
			bannerHolder.setVisibility(View.VISIBLE);
			// Initialize the Mobile Ads SDK.
			MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
				}
			});
			AdRequest adRequest = new AdRequest.Builder().build();

			// The size is set before loadAd, because the AdMob SDK requires an ad size before an
			// ad view can load.
			AdSize adSize = AdNetworkManager.getAdSize(getActivity());
			admobAdView.setAdSize(adSize);
			admobAdView.loadAd(adRequest);

			admobAdView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					ActAnalytics.reportEvent("admob_banner_ad_loaded");
					bannerHolder.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAdFailedToLoad(@NonNull LoadAdError adError) {
					super.onAdFailedToLoad(adError);
					Log.e(TAG,"banner fail code: " + adError.toString());
					ActAnalytics.reportEvent("admob_banner_ad_failed");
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

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Labels are rebuilt each time the fragment is shown again, since the ad activity may have
		// changed the stored sequence state.
		if (!hidden) {
			setButtonsText();
		}
	}

}
