// Stand-in for the vendor SDK's web page screen: loads the given URL in the layout's web view; the ad blocker may drop requests.
package com.actmobile.common.util;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actmobile.adblock.AdBlocker;

import java.io.ByteArrayInputStream;

public class WebViewController extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getIntent().getIntExtra("layout", 0));
        ((TextView) findViewById(id("webview_title"))).setText(getIntent().getStringExtra("title"));
        findViewById(id("webview_close")).setOnClickListener(v -> finish());
        WebView web = findViewById(id("webview"));
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (AdBlocker.getInstance().shouldBlock(request.getUrl().getHost())) {
                    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
                }
                return null;
            }
        });
        String url = getIntent().getStringExtra("url");
        if (url != null) web.loadUrl(url);
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }
}
