/*
 * Asks the user for a store review once per scheduled time. The static show opens it only when a
 * positive display time is stored and has passed. The constructor then resets that time to 0, so
 * later show calls do nothing until a new time is stored. The review button opens the app's store
 * page, falling back to the web page, and either button closes the dialog.
 */
package com.zenmevia.android.sms.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.ThemedBaseDialog;

public class PlayStoreReviewDialog extends ThemedBaseDialog implements View.OnClickListener {

    private Button marketReview;
    private Button close;

    public static void show(Context context) {
        long time = App.getAccountPreferences().getReviewDialogDisplayTime();
        // A stored time of 0 or less disables the prompt; a time one hour ahead waits until that
        // hour has passed.
        if (time > 0 && System.currentTimeMillis() > time) {
            new PlayStoreReviewDialog(context).show();
        }
    }

    public PlayStoreReviewDialog(Context context) {
        super(context);

        setContentView(R.layout.play_store_review_dialog);
        setTitle(context.getString(R.string.play_store_review_dialog_title));

        marketReview = (Button) findViewById(R.id.marketReview);
        close = (Button) findViewById(R.id.close);
        marketReview.setOnClickListener(this);
        close.setOnClickListener(this);

        App.getAccountPreferences().setReviewDialogDisplayTime(0);
    }

    public void onClick(View v) {
        if (v.equals(marketReview)) {
            openMarket();
        }

        dismiss();
    }

    private void openMarket() {
        String packageName = App.getContext().getPackageName();

        Intent intent =
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        try {
            getContext().startActivity(intent);
            // Returns once the store app accepts the intent; only a missing handler reaches the
            // fallback below.
            return;
        }
        catch (ActivityNotFoundException e) {
        }

        // no market app installed, fall back to the web page
        intent.setData(Uri.parse("https://market.android.com/details?id=" + packageName));
        try {
            getContext().startActivity(intent);
            return;
        }
        catch (ActivityNotFoundException e) {
            // When neither target can be opened, the failure is logged and the dialog still closes
            // via onClick.
            App.error("unable to open market", e);
        }
    }

    @Override
    public void applyTheme(MysmsTheme theme) {

    }
}
