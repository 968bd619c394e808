/*
 * Shows the help page, whose address comes from a string resource, in a WebView with JavaScript
 * enabled, under a title styled by the active theme. The private WebViewClient keeps each followed
 * link inside the same view and shows the progress bar while a page loads. The back key steps
 * through that page history before it leaves the activity.
 */
package com.zenmevia.android.lib.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.theme.ThemedActivity;

public class FaqActivity extends ThemedActivity {
	
	private WebView webView;
	private TextView titleTextView;
	private ProgressBar progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set; calling this after
		// setContentView throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.faq_activity);
		
		titleTextView = (TextView) findViewById(R.id.alertTitle);
		titleTextView.setText(R.string.faq_title);

		progress = (ProgressBar) findViewById(R.id.progress);
		webView = (WebView) findViewById(R.id.html);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getString(R.string.faq_url));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while the view has history, so on the first page the default
		// handling runs and the activity closes.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void applyTheme(MysmsTheme theme) {
		theme.applyStyle(titleTextView, R.attr.alertDialogTitleStyle, R.styleable.alertDialogTitle);
		theme.applyStyle(findViewById(R.id.titleDivider), R.attr.alertDialogDividerStyle, R.styleable.contentDivider);
	}
	
	private class WebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The bar appears on every page start, including followed links, and onPageFinished
			// hides it again.
			progress.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			progress.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
