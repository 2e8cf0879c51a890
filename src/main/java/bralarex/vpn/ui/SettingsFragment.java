/*
 * Drives the settings screen: each row of the inflated layout is bound to an action, such as an
 * analytics event, an activity launch, a license refresh or the premium upsell. A banner ad is
 * shown for free users or license state 2, and a bottom sheet of support topics is managed here.
 * Choosing a topic builds a support email with app version, device and license details and hands
 * it to a mail app. Two topics first fetch a diagnostic page from a local admin port, poll its
 * progress once a second into a dialog, write the returned HTML to a file and attach it through a
 * FileProvider. Static flags carry the written file's path across lifecycle calls, so onResume
 * deletes the file after the user comes back from the mail app.
 */
package bralarex.vpn.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import com.actmobile.adblock.AdBlockStats;
import com.actmobile.analytics.ActAnalytics;
import com.actmobile.common.GeoIPController;
import com.actmobile.common.ads.AdNetworkManager;
import com.actmobile.common.util.UtilMethods;
import com.actmobile.common.util.WebViewController;
import com.actmobile.dash.actclient.ActAPI;
import com.actmobile.dash.actclient.ActConfig;
import com.actmobile.dash.actclient.ActLicense;
import com.actmobile.dash.actclient.AppConfig;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import bralarex.vpn.MainActivity;
import bralarex.vpn.R;
import bralarex.vpn.UnblockSettings;

/**
 * All views, the sheet behavior and the request queue are looked up or built in onViewCreated, so
 * they stay null until then. The public openContactUs, closeContactUs and isContactUsShowing
 * methods therefore need that call first.
 */
public class SettingsFragment extends ParentFragment {

    /**
     * Static, so every instance shares it. It is true from the start of a diagnostic run until the
     * response, the error or a dialog cancel, and refreshDiagnosticProgress reads it to decide
     * whether to reschedule itself.
     */
    private static boolean generatingDiagnostics;
    private static final String TAG = "SettingsFragment";
    /**
     * Set together with filePath once the diagnostics file is written and attached. onResume reads
     * both, clears this flag and deletes the file. Being static, they survive a recreated fragment
     * instance.
     */
    private static boolean isDiagnosticsSupport;
    private static String filePath;
    /**
     * Request from outside to show the support sheet. onViewCreated and onHiddenChanged each open
     * the sheet and reset this to false, so one request opens the sheet once.
     */
    public boolean shouldOpenSupport;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "called onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
        // Every lookup must come before the listeners below, which read these fields when they
        // fire.
        bannerHolder = view.findViewById(R.id.webbanner);
        mScrollView = view.findViewById(R.id.root_scroll_view);
        goPremium = view.findViewById(R.id.settings_op_goadfree);
        contactSupport = view.findViewById(R.id.settings_op_support);
        rateApp = view.findViewById(R.id.settings_op_rate);
        shareApp = view.findViewById(R.id.settings_op_share);
        aboutUs = view.findViewById(R.id.settings_op_about);
        viewTutorial = view.findViewById(R.id.settings_op_tutorial);
        faq = view.findViewById(R.id.settings_op_faq);
        refreshLicense = view.findViewById(R.id.settings_op_refreshlicense);
        unblockSettings = view.findViewById(R.id.settings_op_unblock);
        unblockSettingsRow = view.findViewById(R.id.settings_op_unblock_row);
        adblockSettings = view.findViewById(R.id.settings_op_adblock);
        geoIPView = view.findViewById(R.id.settings_op_geoip);
        followTwitter = view.findViewById(R.id.settings_op_twitter);
        followFacebook = view.findViewById(R.id.settings_op_facebook);
        notificationCenterSwitch = view.findViewById(R.id.settings_op_notification);

        // Both social rows depend on the social_twitter string alone: if it is empty or reading it
        // throws, both rows are hidden. The Facebook URL is read only when its row is tapped.
        try {
            String tw = getResources().getString(R.string.social_twitter);
            if (tw != null && tw.length() != 0) {
                followTwitter.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(SettingsFragment.this.getResources().getString(R.string.social_twitter)));
                        startActivity(i);
                    }
                });
                followFacebook.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(SettingsFragment.this.getResources().getString(R.string.social_fb)));
                        startActivity(i);
                    }
                });
            } else {
                followTwitter.setVisibility(View.GONE);
                followFacebook.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            followTwitter.setVisibility(View.GONE);
            followFacebook.setVisibility(View.GONE);
        }

        contactSheet = view.findViewById(R.id.contact_sheet);
        // BottomSheetBehavior.from throws IllegalArgumentException unless contactSheet is a child
        // of a CoordinatorLayout and carries a BottomSheetBehavior.
        contactBehavior = BottomSheetBehavior.from(contactSheet);
        ImageView closeButton = contactSheet.findViewById(R.id.action_close);
        contactBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Any drag snaps the sheet back to expanded, so a swipe cannot close it; only the
                // close button or closeContactUs collapses it.
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    contactBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contactBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        goPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActAnalytics.reportEvent("Menu_GoPremium");
                MainActivity.getInstance().goPremium();
            }
        });
        contactSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // contact support
                ActAnalytics.reportEvent("Menu_Support");
                // Expands the sheet that holds the seven support topics wired up further down.
                contactBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        viewTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // view tutorial
                MainActivity.getInstance().doShowTutorial();
            }
        });
        rateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // rate app
                ActAnalytics.reportEvent("Menu_Rate");
                try {
                    // Any exception thrown while rating is turned into a toast instead of ending
                    // the click handler.
                    UtilMethods.rateApp(SettingsFragment.this.getContext(),
                            SettingsFragment.this.getContext().getPackageName());
                } catch (Exception e) {
                    UtilMethods.showToast(SettingsFragment.this.getContext(), "Error occurred, try again later.");
                }
            }
        });
        shareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // share app
                ActAnalytics.reportEvent("Menu_Share");
                String url = getString(R.string.share_text);
                UtilMethods.shareApp(requireActivity(), url);
            }
        });
        aboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WebViewController.class);
                intent.putExtra("layout", R.layout.sheet_webview);
                intent.putExtra("title", "About " + requireActivity().getString(R.string.app_name));
                // The URL resource is found at run time by its name, url_about, within this app's
                // package, and its text is the page the web view is sent to.
                intent.putExtra("url", SettingsFragment.this.getString(UtilMethods.getStringId(SettingsFragment.this.getActivity(), "url_about", SettingsFragment.this.getActivity().getPackageName())));
                startActivity(intent);
            }
        });
        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WebViewController.class);
                intent.putExtra("layout", R.layout.sheet_webview);
                intent.putExtra("title", "Frequently Asked Questions");
                // Same lookup by name as the about row, here for url_faq.
                intent.putExtra("url", SettingsFragment.this.getString(UtilMethods.getStringId(SettingsFragment.this.getActivity(), "url_faq", SettingsFragment.this.getActivity().getPackageName())));
                startActivity(intent);
            }
        });
        refreshLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //refresh license
                ActAnalytics.reportEvent("Menu_RefreshLicense");
                UtilMethods.showToast(getContext(), "Refreshing License");

                // The toast appears before the refresh is asked of MainActivity; this fragment
                // gets no result back from it.
                MainActivity.getInstance().doRefreshLicense();
            }
        });
        unblockSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), UnblockSettings.class);
                startActivity(intent);
            }
        });
        adblockSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AdBlockStats.class);
                // AdBlockStats receives the app's own layout ids for its sheet, its web view and
                // its list rows through these extras.
                intent.putExtra("layout", R.layout.sheet_adblock_stats);
                intent.putExtra("webview_layout", R.layout.sheet_webview);
                intent.putExtra("adlist_item", R.layout.ad_list_item);
                startActivity(intent);
            }
        });
        geoIPView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), GeoIPController.class);
                i.putExtra("layout", R.layout.geoip_layout);
                // GeoIPController gets type "connect" while ActAPI reports the VPN connected, and
                // "disconnect" otherwise.
                String type = "";
                if (ActAPI.isVpnConnected()) {
                    type = "connect";
                } else {
                    type = "disconnect";
                }
                i.putExtra("type", type);
                SettingsFragment.this.startActivity(i);
            }
        });
        troubleConnectingVPN = contactSheet.findViewById(R.id.troubleConnectingVPN);
        slowVPN = contactSheet.findViewById(R.id.slowVPN);
        troubleSites = contactSheet.findViewById(R.id.troubleAccessingVPN);
        purchaseProblem = contactSheet.findViewById(R.id.purchaseProblem);
        featureRequest = contactSheet.findViewById(R.id.featureRequest);
        otherIssue = contactSheet.findViewById(R.id.otherIssue);
        requestRegion = contactSheet.findViewById(R.id.requestRegion);
                /* Volley Request Queue */
        queue = Volley.newRequestQueue(getContext());
        // The first two topics pass true and so run diagnostics before any email. The number only
        // reaches analytics for topics 3 to 7, as the suffix of the plain-email event.
        troubleConnectingVPN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnEmailClick("Trouble Connecting VPN", true, 1);
            }
        });

        slowVPN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnEmailClick("Slow VPN", true, 2);
            }
        });
        troubleSites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnEmailClick("Trouble Accessing Sites", false, 3);
            }
        });
        purchaseProblem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnEmailClick("Problem with Purchasing", false, 4);
            }
        });
        featureRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnEmailClick("Feature Request", false, 5);
            }
        });
        otherIssue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnEmailClick("Other Issue or Feedback", false, 6);
            }
        });
        requestRegion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnEmailClick("Request a Region", false, 7);
            }
        });
        // new Handler() binds to the calling thread's looper, here the main thread, so the poller
        // may update the dialog. Resetting the static flag stops a poller left over from an
        // earlier view at its next tick.
        diagnosticProgressHandler = new Handler();
        generatingDiagnostics = false;
        // Banner ads load only for free users or license state 2; every other license state sees
        // no banner.
        if (UtilMethods.isFreeUser(ActAPI.getLicenseState()) || ActAPI.getLicenseState() == 2) {
            loadBannerAds();
        }
        // A support request made before the view existed is honoured here, after the sheet has
        // been built.
        if (shouldOpenSupport) {
            shouldOpenSupport = false;
            openContactUs();
        }
        // The unblock row and its container are hidden unless UtilMethods counts this package as a
        // direct-download build.
        if(!UtilMethods.isDirectDownload(getContext().getPackageName())){
            unblockSettings.setVisibility(View.GONE);
            unblockSettingsRow.setVisibility(View.GONE);
        }

        Log.d(TAG, "shouldShowNotification: " + MainActivity.shouldShowNotification);
        // The switch starts on only for a non-free user who enabled notifications, so a free user
        // sees it off whatever the stored flag says.
        notificationCenterSwitch.setChecked(MainActivity.shouldShowNotification && !MainActivity.getInstance().isFreeUser());
        notificationCenterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // isPressed separates a user tap from changes made in code, so only a tap saves
                // the preference or shows the paywall.
                if(compoundButton.isPressed()) {
                    if (MainActivity.getInstance().isFreeUser()) {
                        MainActivity.getInstance().showNotificationPaywall();
                        // A free user's tap is reverted after the paywall opens.
                        notificationCenterSwitch.setChecked(false);
                    } else {
                        // Both the stored preference and the static flag on MainActivity are
                        // updated, so the next onViewCreated starts the switch from the new value.
                        MainActivity.getInstance().saveBooleanSharedPrefs("should_show_notification",isChecked);
                        MainActivity.shouldShowNotification = isChecked;
                        UtilMethods.showToast(SettingsFragment.this.requireActivity(),"Preferences Updated");
                    }
                }
            }
        });
    }

    /**
     * Creates at most one AdMob banner per fragment instance, because a non-null admobAdView skips
     * everything. It does nothing while detached from an activity or when the configured vendor is
     * not admob.
     */
    public void loadBannerAds() {
        if (getActivity() != null) {
            if (admobAdView == null) {
                String vendor = AppConfig.getString("primary_banner_ads_vendor", "");
                // A missing or empty primary_banner_ads_vendor means admob. Any other value adds
                // no banner and leaves the holder's visibility as the layout set it.
                if (vendor.equalsIgnoreCase("")) {
                    vendor = "admob";
                }
                if (vendor.equalsIgnoreCase("admob")) {
                    admobAdView = new AdView(getActivity());
                    admobAdView.setAdUnitId(getString(R.string.admob_banner_id));
                    bannerHolder.addView(admobAdView);
                    bannerHolder.setVisibility(View.VISIBLE);
                    // Initialization is not awaited: the empty listener only satisfies the API,
                    // and the ad request goes out straight after.
                    MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                        }
                    });
                    AdRequest adRequest = new AdRequest.Builder().build();
                    // The banner size comes from AdNetworkManager for this activity and is set
                    // before loadAd, which an AdView requires.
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
                        public void onAdFailedToLoad(LoadAdError adError) {
                            super.onAdFailedToLoad(adError);
                            Log.e(TAG, "banner fail code: " + adError.toString());
                            ActAnalytics.reportEvent("admob_banner_ad_failed");
                            // INVISIBLE rather than GONE keeps the holder's space in the layout
                            // after a failed load.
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
    }

    public void openContactUs(){
        contactBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public void closeContactUs() { contactBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);}
    /**
     * Only STATE_EXPANDED counts as showing, so a sheet that is still settling or collapsed
     * reports false.
     */
    public boolean isContactUsShowing(){ return (contactBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED); }

    /**
     * optionNumber only suffixes the analytics event for plain emails. Diagnostic options ignore
     * it, and their email is sent from the request callback instead.
     */
    public void onBtnEmailClick(String messageTitle, boolean generateDiagnostics, int optionNumber) {
        // Diagnostic topics send nothing here; generateDiagnosticInfo opens the email only after
        // the diagnostic request answers.
        if (generateDiagnostics) {
            ActAnalytics.reportEvent("ContactUsScr_GenDiagnostics");
            generateDiagnosticInfo(messageTitle);
        } else {
            ActAnalytics.reportEvent("ContactUsScr_SendEmail");
            ActAnalytics.reportEvent("ContactUsScr_SendEmail_Option_" + optionNumber);
            // The version stays Unknown when the package lookup fails, and the email still goes
            // out.
            String appVer = "Unknown";
            try {
                appVer = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            // For example, title Feature Request with short code xy and version 2.1 gives the
            // subject Feature Request - (XY)(2.1).
            String subjLine = messageTitle +
                    " - (" + getString(R.string.product_short_code).toUpperCase() + ")(" + appVer + ")";

            String body = getGenericEmailBody(appVer);

            // With no html and no attachment, sendEmail has no fallback and shows a toast if the
            // send fails.
            sendEmail(subjLine, body, null, null, false);
        }
    }

    /**
     * ActAPI fills the config and license objects passed in. The config's codecID is reported as
     * the device ID, and the license line is whatever currentLicenseState returns.
     */
    private String getGenericEmailBody(String appVer) {
        ActConfig actConfig = new ActConfig();
        ActAPI.getActConfig(actConfig);
        String deviceType = Build.MANUFACTURER + " " + Build.MODEL;
        ActLicense activeLicense = new ActLicense();
        ActAPI.getLicense(activeLicense);

        String bodyTemplate =
                "----------------------------------\n" +
                        "App Version: %s\n" +
                        "Device ID: %s\n" +
                        "Device: %s\n" +
                        "Android: %s\n" +
                        "License: %s\n" +
                        "----------------------------------\n\nEnter Your Message Here:\n\n";
        // The five %s slots take, in order, the app version, the device ID, the manufacturer and
        // model, the Android version and the license state.
        return String.format(bodyTemplate, appVer, actConfig.codecID, deviceType, getAndroidVersion(), activeLicense.currentLicenseState());
    }

    /**
     * Walks the public constants of Build.VERSION_CODES and uses the first one, in reflection
     * order, whose value equals SDK_INT; on SDK 30 with release 11 it returns 11 R sdk-30. If none
     * match, only the release string comes back.
     */
    private String getAndroidVersion() {
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            String name = field.getName();
            int apiVer = -1;
            try {
                // getInt ignores its object argument for static fields. A failed read leaves
                // apiVer at -1, which never equals SDK_INT, so that field is passed over.
                apiVer = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            if (apiVer == Build.VERSION.SDK_INT) {
                return Build.VERSION.RELEASE + " " + name + " sdk-" + apiVer;
            }
        }
        return Build.VERSION.RELEASE;
    }

    /**
     * Builds an ACTION_SEND intent. The plain emailBody goes in the text unless htmlInBody is set;
     * in that case htmlBody is rendered through Html.fromHtml. A non-null attachmentPath is added
     * as EXTRA_STREAM.
     */
    private void sendEmail(String subjLine, String emailBody, String htmlBody, Uri attachmentPath, boolean htmlInBody) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setData(Uri.parse("mailto:" + "support@mailhost.example"));
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mailhost.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjLine);
            emailIntent.putExtra(Intent.EXTRA_CC, "");

            if (htmlInBody) {
                // Put the html itself in the body instead of attaching it
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From API 24 the flags overload of fromHtml is used, since older releases
                    // only have the one-argument form.
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody));
                }
            } else {
                // body won't include attachment
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            }

            if (attachmentPath != null) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentPath);
                // The grant flags let the receiving mail app open the FileProvider content URI;
                // without them it cannot read the attachment.
                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // startActivity throws ActivityNotFoundException when no app handles the intent, and
            // that lands in the catch below.
            startActivity(emailIntent);

        } catch (Exception e) {
            Log.e(TAG, "Failed to send email. Exception:" + e.getMessage());
            // The retry passes a null attachment, so the recursion goes at most one level deep.
            // Plain emails have no htmlBody and go straight to the toast.
            if (attachmentPath != null && htmlBody != null) {
                // Failed to send email with the attachment.
                // Try again without the attachment, putting the html in the body of the email.
                sendEmail(subjLine, emailBody, htmlBody, null, true);
            } else {
                Toast.makeText(getContext(), "Failed to send email. Error:" + e.getMessage(), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Shows a progress dialog, starts the once-a-second poller and sends one GET to the local
     * admin port. The subject is finished and the email sent only in the response callback, which
     * Volley delivers on the main thread.
     */
    private void generateDiagnosticInfo(String subjLine) {
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(0);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back presses and outside taps cannot close the dialog, so only the Cancel button,
        // onPause or a request callback ends it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.cancel();
                    // A request cancelled by tag gets neither Volley callback, so nothing more
                    // happens for this run once the dialog closes.
                    queue.cancelAll("Diagnostics");
                }
            }
        });
        // However the dialog closes (Cancel, leaving the screen, the answer), the poller stops.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                generatingDiagnostics = false;
                diagnosticProgressHandler.removeCallbacks(refreshDiagnosticProgress);
            }
        });
        mProgressDialog.show();
        generatingDiagnostics = true;
        // Removing pending callbacks first keeps a second run from leaving two poller chains
        // going. The first tick comes one second after the dialog appears.
        diagnosticProgressHandler.removeCallbacks(refreshDiagnosticProgress);
        diagnosticProgressHandler.postDelayed(refreshDiagnosticProgress, 1000);
        // The diagnostic page is fetched over plain HTTP from localhost, on the port ActAPI
        // reports, and the whole HTML body becomes the response string.
        String url = "http://localhost:" + ActAPI.getAdminPort() + "/html/accel_mgr_test?diagnose";
        stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "DIAGNOSTICS COMPLETE");
                        diagnosticProgressHandler.removeCallbacks(refreshDiagnosticProgress);
                        // cancel also fires the OnCancelListener, which repeats the flag reset and
                        // callback removal done here.
                        mProgressDialog.setProgress(100);
                        mProgressDialog.cancel();
                        generatingDiagnostics = false;
                        String appVer = "Unknown";
                        try {
                            appVer = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        // Same subject format as onBtnEmailClick, built here from the title
                        // captured when the run started.
                        String passedSubjectLine = subjLine + " - (" + getString(R.string.product_short_code).toUpperCase() + ")(" + appVer + ")";
                        String body = "(Diagnostic info is attached)\n\n" + getGenericEmailBody(appVer);
                        try {
                            // The file lives in a diagnostics folder under the app's private files
                            // directory. The result of mkdir is not checked, so a failure there
                            // shows up when the writer opens the file, and control falls to the
                            // catch.
                            File diagnosticFolder = new File(getContext().getFilesDir().getAbsolutePath() + "/diagnostics/");
                            if (!diagnosticFolder.exists())
                                diagnosticFolder.mkdir();
                            File diagnosticFile = new File(getContext().getFilesDir().getAbsolutePath() + "/diagnostics/diagnostics.html");
                            // A file left by an earlier run is truncated to zero length before it
                            // is written again.
                            if (diagnosticFile.exists()) {
                                RandomAccessFile raf = new RandomAccessFile(diagnosticFile, "rw");
                                raf.setLength(0);
                                raf.close();
                            }
                            FileWriter writer = new FileWriter(diagnosticFile);
                            writer.write(response);
                            writer.close();
                            
                            // These statics let onResume delete the file once the user is back
                            // from the mail app.
                            isDiagnosticsSupport = true;
                            filePath = diagnosticFile.getAbsolutePath();

                            // getUriForFile throws IllegalArgumentException unless a provider with
                            // this authority exists and its paths cover the diagnostics folder;
                            // the catch then sends the html in the body. If the send itself fails
                            // with the attachment, sendEmail retries that way on its own, because
                            // htmlBody is non-null.
                            sendEmail(passedSubjectLine, body, response,
                                    FileProvider.getUriForFile(getContext(), "bralarex.vpn.fileprovider", diagnosticFile), false);
                        } catch (Exception e) {
                            // Writing the file failed, send the html in the email body instead
                            Log.e(TAG, "Failed to write diagnostic info to disk, will attach as body");
                            sendEmail(passedSubjectLine, body, response, null, true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error while trying to retrieve diagnostic information: " + error);
                // The dialog is closed before its progress is reset, and the toast carries
                // Volley's error text.
                mProgressDialog.cancel();
                diagnosticProgressHandler.removeCallbacks(refreshDiagnosticProgress);
                mProgressDialog.setProgress(0);
                generatingDiagnostics = false;
                Toast.makeText(getContext(), "Failed to generate diagnostic info. Error:" + error, Toast.LENGTH_LONG).show();
            }
        });
        // Seconds: 180 plus ActAPI's maximum diagnose time. If that maximum is 60, the request
        // times out after 240 s, which is 240000 ms, and with zero retries the error callback then
        // runs once.
        int timeoutSec = 180 + ActAPI.getMaxTimeToDiagnose();

        // no retries for the diagnostics request
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeoutSec * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The Cancel button and onPause use this tag to cancel the request.
        stringRequest.setTag("Diagnostics");
        queue.add(stringRequest);
        Log.e(TAG, "Kicked off diagnostics generation.");
    }

    /**
     * Copies ActAPI's percentage into the dialog and reschedules itself one second later while
     * generatingDiagnostics is true; once the flag drops, the chain ends at its next tick.
     */
    private Runnable refreshDiagnosticProgress = new Runnable() {
        @Override
        public void run() {
            if (generatingDiagnostics) {
                Log.d("Progress:", "" + ActAPI.getDiagnosePercentComplete());
                mProgressDialog.setProgress(ActAPI.getDiagnosePercentComplete());
                if (diagnosticProgressHandler != null) {
                    diagnosticProgressHandler.removeCallbacks(refreshDiagnosticProgress);
                    diagnosticProgressHandler.postDelayed(refreshDiagnosticProgress, 1000);
                }
            }
        }
    };

    /**
     * Holds the latest diagnostic request; cancelling goes through the queue tag, not through this
     * field.
     */
    private StringRequest stringRequest;
    /**
     * Made in onViewCreated for each view and stopped in onDestroyView; generateDiagnosticInfo and
     * onPause use it in between.
     */
    private RequestQueue queue;
    private LinearLayout bannerHolder;
    /**
     * Non-null after the first loadBannerAds call on this fragment instance, and any later call
     * then skips loading.
     */
    private AdView admobAdView;
    ScrollView mScrollView;
    TextView goPremium;
    TextView contactSupport;
    TextView rateApp;
    TextView shareApp;
    TextView viewTutorial;
    TextView faq;
    TextView aboutUs;
    TextView refreshLicense;
    TextView unblockSettings;
    TextView geoIPView;
    LinearLayout troubleConnectingVPN, slowVPN, troubleSites, purchaseProblem, featureRequest, otherIssue, requestRegion, followTwitter, followFacebook;
    LinearLayout unblockSettingsRow;
    LinearLayout adblockSettings;
    SwitchCompat notificationCenterSwitch;
    LinearLayout contactSheet;

    /**
     * Controls the support sheet; it is set in onViewCreated, so openContactUs, closeContactUs and
     * isContactUsShowing need the view to exist.
     */
    private BottomSheetBehavior contactBehavior;
    private Handler diagnosticProgressHandler;
    private View.OnTouchListener scrollTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Tell the parent scroll view that if this gets touched,
            // that we are going to handle it ourselves
            mScrollView.requestDisallowInterceptTouchEvent(true);
            // Don't consume the event (return false)
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP) {
                // allow the scroll view to get touches again
                mScrollView.requestDisallowInterceptTouchEvent(false);
            }
            return false;
        }
    };
    /**
     * A new dialog is made on each diagnostic run; the poller and both request callbacks act on
     * whichever dialog is current.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onPause() {
        if (queue != null) {queue.cancelAll("Diagnostics");}
        // The cancelled request never answers, so its progress dialog closes with it.
        if (mProgressDialog != null) {mProgressDialog.cancel();}
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The queue made in onViewCreated stops its threads with the view.
        queue.stop();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "called onResume");

        // Runs on return from the mail app once an attachment was written. The flag is cleared
        // before the delete, so the deletion is tried once.
        if(isDiagnosticsSupport) {
            isDiagnosticsSupport = false;
            try {
                if(filePath != null && filePath.length() > 0)
                    new File(filePath).delete();
            }
            catch (Exception e){
                Log.e("Diagnostics error","exception in deleting file");
            }
        }

        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // A fragment switched by show and hide gets this call instead of a new onViewCreated, so a
        // pending support request is handled here as well.
        super.onHiddenChanged(hidden);
        Log.d(TAG, "called onHiddenChanged: " + hidden);
        //if it's opened again, and we are supposed to open the contact us screen immediately
        if (shouldOpenSupport) {
            shouldOpenSupport = false;
            openContactUs();
        }
    }
}
