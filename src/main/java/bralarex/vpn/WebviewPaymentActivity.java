/*
 * Opens an external purchase page in a WebView. onCreate sets up the WebView and a client that
 * hands bitcoin: links to another app and shows an alert on the payment success page. It then
 * builds the page URL from the intent's extras, the product short code and the stored uuid. Each
 * pause asks for a license update and a forced app-config refresh.
 */
package bralarex.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.actmobile.common.util.UtilMethods;
import com.actmobile.dash.actclient.ActAPI;
import com.actmobile.dash.actclient.AppConfig;

public class WebviewPaymentActivity extends AppCompatActivity {
    private static SharedPreferences appSharedPrefs;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview_payment);
        // This is a static field, so it is reassigned on every onCreate and shared by all
        // instances.
        appSharedPrefs = getApplicationContext().getSharedPreferences(
                MainActivity.APP_SETTINGS, Context.MODE_PRIVATE);

        webView = findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);

        // ENABLE JAVASCRIPT
        webSettings.setJavaScriptEnabled(true);

        // ENABLE APP CACHE
        // Set cache size to 10 mb
        webSettings.setAppCacheEnabled(true);

        webSettings.setAppCacheMaxSize(1024 * 1024 * 10);

        // Set cache path
        String appCachePath = "";
        webSettings.setAppCachePath(appCachePath);

        // Enable Database
        webSettings.setDatabaseEnabled(true);

        // Enable DOM storage
        webSettings.setDomStorageEnabled(true);

        // Enable Geolocation
        webSettings.setGeolocationEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setGeolocationEnabled(true);

        webSettings.setGeolocationDatabasePath("/data/data/selendroid");

        webSettings
                .setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 9_3 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13E233 Safari/601.1");

        // The client intercepts navigation and watches for the success page; launchInExternal is
        // shared by both shouldOverrideUrlLoading overloads.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("WEBVIEW_LOAD", url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                // Both substrings must be present, and the alert shows every time a matching page
                // finishes loading, including reloads.
                if (url.contains("success.html") && url.contains("vendor.example")) {
                    // payment success page reached
                    UtilMethods.showAlert(WebviewPaymentActivity.this, "Congratulations, your premium account should be active shortly!");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the bitcoin: URI itself; an
                // ACTION_VIEW intent hands it to whatever app is registered.
                if (url.startsWith("bitcoin:?")) {
                    // bitcoin tx url exception
                    launchInExternal(Uri.parse(url));
                    return true;
                }

                // Such links are opened externally, but the method still returns the default
                // handling's result rather than true.
                if (url.contains("play.google.com")) {
                    launchInExternal(Uri.parse(url));
                }

                // else return normal url loading
                return super.shouldOverrideUrlLoading(view, url);


            }


            // This request-based overload checks only for bitcoin: URIs.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request.getUrl().toString().startsWith("bitcoin:?")) {
                    // bitcoin tx url exception
                    launchInExternal(request.getUrl());
                    return true;
                }
                // else return normal url loading
                return super.shouldOverrideUrlLoading(view, request);
            }

            // startActivity throws ActivityNotFoundException if no installed app handles the URI.
            private void launchInExternal(Uri url) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        url);
                startActivity(intent);

            }
        });

        String purchaseURL = UtilMethods.getExternalPurchaseURL();

        // The return is needed because finish() does not stop execution, and without it the extras
        // would still be read and the URL loaded.
        if (purchaseURL == null || purchaseURL.equalsIgnoreCase("")) {
            // show alert
            UtilMethods.showToast(getApplicationContext(), "Error, contact support");
            finish();
            return;
        }

        // The extras must be present and carry purchase_code, or contains() below throws; a
        // missing price reads as 0.0.
        Double price = getIntent().getExtras().getDouble("price");
        String shortCode = getString(R.string.product_short_code).toLowerCase();
        String uuid = appSharedPrefs.getString("uuid", null);
        String purchaseCode = getIntent().getExtras().getString("purchase_code");

        // The plan is picked by substring: a code containing days_30 gives the monthly plan,
        // days_365 gives the annual plan, and anything else gives the weekly plan.
        String planName = "Weekly+Subscription"; // default
        if (purchaseCode.contains("days_30")) {
            planName = "Monthly+Subscription"; //monthly plan
        } else if (purchaseCode.contains("days_365")) {
            planName = "Annual+Subscription"; //annual plan
        }

        // With price 4.99 and plan code X, this appends "?appId=<short
        // code>&platform=android&plan_id=X&price_usd=4.99&plan_name=..." to the base URL.
        purchaseURL += "?appId=" + shortCode + "&platform=android" + "&plan_id=" + purchaseCode + "&price_usd=" + price + "&plan_name=" + planName + "&plan_desc=7Day&device_id=" + uuid;
        webView.loadUrl(purchaseURL);

    }


    @Override
    protected void onPause() {

        // Runs on every pause, including when a bitcoin or store link sends the user to another
        // app.
        ActAPI.updateLicenseNow();
        AppConfig.refreshAppConfig(getApplicationContext(), true);
        super.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Goes back as the back key does, then returns the default up-navigation result.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
