package com.zenmevia.android.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.theme.activity.ThemedActivity;

/**
 * The app's own browser: shows the extra html, or else the page of the intent's data, titled with
 * the extra Intent.EXTRA_TITLE. Links stay in it. When it closes it broadcasts
 * com.zenmevia.android.lib.activity.BROWSER_CLOSED (ShopDialog then checks the payment).
 */
public class BrowserActivity extends ThemedActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.browser_activity);
        initToolbar();
        String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }

        webView = (WebView) findViewById(R.id.webView);
        // with a client, links open in this view
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        String html = getIntent().getStringExtra("html");
        if (html != null) {
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } else {
            webView.loadUrl(getIntent().getDataString());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the page history.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // not when it is only recreated
        if (isFinishing()) {
            Intent intent = new Intent("com.zenmevia.android.lib.activity.BROWSER_CLOSED");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        super.onDestroy();
    }
}
