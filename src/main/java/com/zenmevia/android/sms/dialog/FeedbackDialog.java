/*
 * Asks the user to send a diagnostic report for one of three problem categories and, on agreement,
 * sends a message built for that category to the feedback endpoint. showDialog opens it through
 * the container activity only when the category is not yet marked shown, passing the category in a
 * bundle. setBundle then picks the message generator, sets the title and text, and marks the
 * category shown. show() dismisses at once when no category or generator was set. The report is
 * built and sent on a separate thread, so the package queries and the network call stay off the
 * main thread.
 */
package com.zenmevia.android.sms.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.activity.DialogContainerActivity;
import com.zenmevia.android.sms.net.api.FeedbackEndpoint;
import com.zenmevia.android.sms.util.ShownFeedbackPreferences;

import java.util.List;

public class FeedbackDialog extends ContainerDialog implements View.OnClickListener {
    
    private static final String BUNDLE_EXTRA_FEEDBACK_CATEGORY = "feedbackCategory";
    
    private TextView text;
    private View send;
    private View close;

    private FeedbackCategory category;
    private FeedbackFunction function;
    
    /**
     * All three categories share the same title and text resources; they differ only in the
     * generator setBundle picks.
     */
    public static enum FeedbackCategory {
        SyncUnreliable(R.string.feedback_dialog_title, R.string.feedback_dialog_unreliable_text),
        AttachmentFileSizeZero(R.string.feedback_dialog_title, R.string.feedback_dialog_unreliable_text),
        SmsSendError(R.string.feedback_dialog_title, R.string.feedback_dialog_unreliable_text),
        ;
        
        protected final int titleResId;
        public final int textResId;

        private FeedbackCategory(int titleResId, int textResId) {
            this.titleResId = titleResId;
            this.textResId = textResId;
        }
    }
    
    /**
     * Builds the report body; it is called on the send thread.
     */
    public interface FeedbackFunction {
        String generateFeedbackMessage();
    }

    public FeedbackDialog(Context context) {
        super(context, R.style.Mysms_Dialog);
        setContentView(R.layout.feedback_dialog);
        send = findViewById(R.id.send);
        close = findViewById(R.id.close);
        send.setOnClickListener(this);
        close.setOnClickListener(this);
    }

    @Override
    public void setBundle(Bundle bundle) {
        super.setBundle(bundle);

        // A null bundle leaves the category and the generator null, so show() dismisses the
        // dialog.
        if (bundle == null) {
            return;
        }
        
        category = (FeedbackCategory)bundle.getSerializable(BUNDLE_EXTRA_FEEDBACK_CATEGORY);
        
        // determine function by category
        switch (category) {
            case SyncUnreliable:
                function = new UnreliableMessageFunction();
                break;
                
            case AttachmentFileSizeZero:
                function = new AttachmentsLogFunction();
                break;
                
            case SmsSendError:
                function = new SmsSendErrorFunction();
                break;

            default:
                return;
        }
        
        setTitle(category.titleResId);
        
        text = (TextView) findViewById(R.id.text);
        
        text.setText(category.textResId);
        
        // The category is marked shown as soon as the bundle is applied, so closing without
        // sending also stops later prompts for it.
        ShownFeedbackPreferences.setShown(getContext(), category);
    }
    
    @Override
    public void show() {
        super.show();
        
        // The dialog is shown first and then dismissed when it has nothing to report.
        if (category == null || function == null) {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Only send starts a report, but any click, send or close, dismisses the dialog.
        if (v.equals(send)) {
            final Thread thread = new Thread() {
                @Override
                public void run() {
                    String cat = category.name(); 
                    String msg = function.generateFeedbackMessage();
                    
                    FeedbackEndpoint.send(cat, msg);
                }
            };
            
            thread.start();
        }
        
        dismiss();
    }
    
    /**
     * Uses the application context and passes the category as a serializable extra under the key
     * setBundle reads.
     */
    public static void showDialog(FeedbackCategory category) {
        final Context context = App.getContext();
        
        if (!ShownFeedbackPreferences.isShown(category)) {
            final Bundle bundle = new Bundle();
            bundle.putSerializable(BUNDLE_EXTRA_FEEDBACK_CATEGORY, category);
            
            DialogContainerActivity.showDialog(context, DialogContainerActivity.DialogType.FEEDBACK, bundle);
        }
    }

    private static class AttachmentsLogFunction implements FeedbackFunction {
        @Override
        public String generateFeedbackMessage() {
            return ShownFeedbackPreferences.getUploadLog();
        }
    }

    private static class UnreliableMessageFunction implements FeedbackFunction {
        /**
         * Lists every app that receives incoming-SMS broadcasts as package:priority joined by
         * commas; two receivers give e.g. "pkg1:0,pkg2:100", and no receivers give an empty
         * string.
         */
        @Override
        public String generateFeedbackMessage() {
            Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
            List<ResolveInfo> receivers = App.getContext().getPackageManager().queryBroadcastReceivers(intent, 0);

            String list = "";
            
            for (ResolveInfo info : receivers) {
                if (list.length() > 0) {
                    list += ",";
                }
                
                list += info.activityInfo.packageName + ":" + info.priority;
            }
            
            return list;
        }
    }
    
    private static class SmsSendErrorFunction implements FeedbackFunction {
        @Override
        public String generateFeedbackMessage() {
            return ShownFeedbackPreferences.getSmsSendError();
        }
    }
}
