/*
 * Activity shown as a dialog that renders the bundled changelog HTML in a WebView, under a title
 * and colours set in code. It has an ok button and a review button. Either button finishes the
 * activity, and review first tries to open this app's store page.
 */
package com.zenmevia.android.lib.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.theme.ThemedFontDialogActivity;
import com.zenmevia.android.lib.util.ResourceUtil;

import org.apache.log4j.Logger;

public class ChangelogDialog extends ThemedFontDialogActivity implements View.OnClickListener {

    private static Logger logger = Logger.getLogger(ChangelogDialog.class);

    private TextView titleTextView;
    private View bottomBar;
    private View ok;
    private View review;

    /**
     * Tries the market: scheme first, then retries the same intent with an https store URL. If
     * both fail, only a log entry is written.
     */
    private void openMarket() {
        String packageName = App.getContext().getPackageName();
        String uri = "market://details?id=" + packageName;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            uri = "https://market.android.com/details?id=" + packageName;
            intent.setData(Uri.parse(uri));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                logger.error("unable to open market", e);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The activity finishes on every click; review only adds the store launch before that.
        if (view.equals(review)) {
            openMarket();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this runs before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.changelog_dialog);

        titleTextView = (TextView) findViewById(R.id.alertTitle);
        titleTextView.setText(R.string.changelog_dialog_title);
        bottomBar = findViewById(R.id.bottom_bar);

        // Title divider and title text share one colour, while the bottom bar takes the secondary
        // colour.
        findViewById(R.id.titleDivider).setBackgroundColor(getResources().getColor(R.color.alert_dialog_title_color));
        titleTextView.setTextColor(getResources().getColor(R.color.alert_dialog_title_color));
        bottomBar.setBackgroundColor(getResources().getColor(R.color.secondary_color));

        ok = findViewById(R.id.ok);
        review = findViewById(R.id.review);

        ok.setOnClickListener(this);
        review.setOnClickListener(this);

        WebView content = (WebView) findViewById(R.id.html);
        content.setHorizontalScrollBarEnabled(false);
        // The raw changelog resource is read into a string and loaded as UTF-8 HTML with no base
        // URL.
        content.loadDataWithBaseURL(null, ResourceUtil.getRawResourceAsString(R.raw.changelog, this), "text/html", "utf-8", null);
    }

}
