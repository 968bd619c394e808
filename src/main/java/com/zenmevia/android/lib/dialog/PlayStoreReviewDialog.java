/*
 * Prompts the user to review the app in the store, and throttles the prompt through a display time
 * kept in account preferences. show only posts the dialog once that time is set and past. Building
 * the dialog moves the time 180 days ahead, so each display schedules the next one. The review
 * button opens the store listing, falling back to a web page, and either button closes the dialog.
 */
package com.zenmevia.android.lib.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;

import org.apache.log4j.Logger;

public class PlayStoreReviewDialog extends BaseDialog implements View.OnClickListener {
    
    private static Logger logger = Logger.getLogger(PlayStoreReviewDialog.class);
    
    private Button marketReview;
    private Button close;
    
    private TextView text;

    public PlayStoreReviewDialog(Context context) {
        super(context);
        
        setContentView(R.layout.play_store_review_dialog);
        setTitle(context.getString(R.string.play_store_review_dialog_title));
        
        marketReview = (Button) findViewById(R.id.marketReview);
        close = (Button) findViewById(R.id.close);
        text = (TextView) findViewById(R.id.textView);
        
        int textColorId = context.getResources().getColor(R.color.secondary_text_color);
        
        marketReview.setOnClickListener(this);
        close.setOnClickListener(this);

        // 15552000000 ms is 180 × 86400000 ms per day; the new time is stored while the dialog is
        // built, before it is shown.
        long reviewDialogTime = System.currentTimeMillis();
        reviewDialogTime += 15552000000L; // 180 days
        
        App.getAccountPreferences().setReviewDialogDisplayTime(reviewDialogTime);
    }
    
    private void openMarket() {
        String packageName = App.getContext().getPackageName();
        // First try the store app's market scheme; if no activity handles it, the same intent is
        // retried with a web URL, and a second failure is only logged.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        try {
            getContext().startActivity(intent);
        } catch(ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://market.android.com/details?id="+packageName));
            try {
                getContext().startActivity(intent);
            } catch(ActivityNotFoundException f) {
                logger.error("unable to open market", f);
            }
        }
    }
    
    public static void show(final Activity activity) {
        final long reviewTime = App.getAccountPreferences().getReviewDialogDisplayTime();
        // A stored time of zero or less means no prompt is scheduled; the dialog is posted to the
        // UI thread since the caller's thread is not known.
        if (reviewTime > 0L && System.currentTimeMillis() > reviewTime) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new PlayStoreReviewDialog(activity).show();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Either button dismisses; only the review button opens the store first.
        if (view.equals(marketReview)) {
            openMarket();
        }
        
        dismiss();
    }
}
