/*
 * Shows the changelog, loaded from a raw HTML resource into a web view, with an OK button and a
 * review button. Both buttons close the dialog. The review button first tries to open the app's
 * page in the market app and falls back to the web store address.
 */
package com.zenmevia.android.sms.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.util.ResourceUtil;
import com.zenmevia.android.sms.util.ics.IcsUtil;

public class ChangelogDialog extends Dialog implements View.OnClickListener {

	private View ok;
	private View review;

	public ChangelogDialog(Context context) {
		super(context, R.style.Mysms_Dialog);

		// Without the action bar, the window title is dropped in favour of the layout's own title
		// bar; with it, the layout's title bar is hidden instead.
		if (!IcsUtil.useActionBar()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.changelog_dialog);
		setTitle(context.getString(R.string.changelog_dialog_title));

		if (IcsUtil.useActionBar()) {
			findViewById(R.id.titleBar).setVisibility(View.GONE);
		}

		ok = findViewById(R.id.ok);
		review = findViewById(R.id.review);
		ok.setOnClickListener(this);
		review.setOnClickListener(this);

		WebView webview = (WebView) findViewById(R.id.html);
		webview.setHorizontalScrollBarEnabled(false);
		String htmlString = ResourceUtil.getRawResourceAsString(R.raw.changelog, context);
		// With a null base URL, the HTML string is loaded directly as UTF-8 text.
		webview.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(review)) {
			openMarket();
		}

		dismiss();
	}

	private void openMarket() {
		String packageName = App.getContext().getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
				+ packageName));
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// If no app handles the market scheme, the same intent is retried with an https
			// address; a second failure is only logged.
			intent.setData(Uri.parse("https://market.android.com/details?id=" + packageName));
			try {
				getContext().startActivity(intent);
			} catch (ActivityNotFoundException e2) {
				App.error("unable to open market", e2);
			}
		}
	}
}
