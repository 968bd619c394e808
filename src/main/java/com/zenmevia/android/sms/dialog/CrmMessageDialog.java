/*
 * Displays a pushed CRM message as plain text, inline HTML or a loaded URL, with action buttons
 * chosen by the message, and reports views and button clicks. The constructor marks the message
 * viewed in preferences and starts a viewed task. Each button press stores its button id locally
 * and starts a clicked task; cancelling counts as button 1. checkCrmEvent is the static entry
 * point. It reads the stored message and resends any unsent view or click report for a viewed
 * message. Otherwise it decides whether to open this dialog through the container activity or, for
 * message type 3, to insert the message as an incoming SMS on a background thread.
 */
package com.zenmevia.android.sms.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.activity.DialogContainerActivity;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.messaging.MessageManager;
import com.zenmevia.android.sms.messaging.SmsMmsMessage;
import com.zenmevia.android.sms.net.api.CrmMessageClickedTask;
import com.zenmevia.android.sms.net.api.CrmMessageViewedTask;
import com.zenmevia.android.sms.net.socket.event.CrmMessageEvent;
import com.zenmevia.android.sms.util.CrmMessagePreferences;
import com.zenmevia.android.sms.util.MessageSyncUtil;
import com.zenmevia.android.sms.util.ShareUtil;

public class CrmMessageDialog extends ContainerDialog implements View.OnClickListener {
    
    // 1 hour
    private static final int DISPLAY_INTERVAL = 1000*60*60;
    
    private Button appUpdate;
    private Button inviteFriends;
    private Button marketReview;
    private Button viewLater;
    private Button close;
    private TextView textView;
    private ProgressBar progress;
    private WebView webView;
    
    /**
     * The message being shown. Every button and cancel report uses its id.
     */
    private CrmMessageEvent event;
    
    public CrmMessageDialog(Context context, CrmMessageEvent event) {
        super(context, R.style.Mysms_Dialog);
        this.event = event;
        
        // A null event is logged and the dialog is dismissed before any view is bound, so all view
        // fields stay null.
        if (event == null) {
            App.warn("CrmMessageDialog startet with event=null");
            dismiss();
            return;
        }
        
        setContentView(R.layout.crm_message_dialog);
        setTitle(event.getTitle());
        
        // Cancelling is reported as button 1, the same id the close button uses. Pressing back
        // while the web view cannot go back is one way to cancel.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onButtonClick(1);
            }
        });
        
        appUpdate = (Button) findViewById(R.id.appUpdate);
        inviteFriends = (Button) findViewById(R.id.inviteFriends);
        marketReview = (Button) findViewById(R.id.marketReview);
        viewLater = (Button) findViewById(R.id.viewLater);
        close = (Button) findViewById(R.id.close);
        progress = (ProgressBar) findViewById(R.id.progress);
        textView = (TextView) findViewById(R.id.textView);
        webView = (WebView) findViewById(R.id.webView);
        
        appUpdate.setOnClickListener(this);
        inviteFriends.setOnClickListener(this);
        marketReview.setOnClickListener(this);
        viewLater.setOnClickListener(this);
        close.setOnClickListener(this);
        
        // Button ids 5 to 1 map to app update, invite friends, market review, view later and
        // close. Each button is made visible only when the event lists its id.
        if (event.hasButton(5)) {
            appUpdate.setVisibility(View.VISIBLE);
        }
        
        if (event.hasButton(4)) {
            inviteFriends.setVisibility(View.VISIBLE);
        }
        
        if (event.hasButton(3)) {
            marketReview.setVisibility(View.VISIBLE);
        }
        
        if (event.hasButton(2)) {
            viewLater.setVisibility(View.VISIBLE);
        }
        
        if (event.hasButton(1)) {
            close.setVisibility(View.VISIBLE);
        }
        
        String message = event.getMessage();
        int eventType = event.getMessageType();
        
        // 0: plain text, 1: html content, 2: url
        if (eventType == 0) {
            // Any message type other than 0, 1 or 2 leaves the text view in place with no text and
            // loads nothing.
            textView.setText(message);
        } else if (eventType == 1 ||
                eventType == 2) {
            textView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            
            // HTML and URL messages share one web view with JavaScript enabled. The progress bar
            // is visible only between the start and the finish of each page load.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loading the URL here and returning true keeps link navigation inside this
                    // web view instead of handing it to another app.
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    progress.setVisibility(View.VISIBLE);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    progress.setVisibility(View.GONE);
                    super.onPageFinished(view, url);
                }
            });
            if (eventType == 1) {
                // Type 1 treats the message as an HTML document string, and type 2 treats it as a
                // URL to load.
                webView.loadData(message, "text/html", "UTF-8");
            } else {
                webView.loadUrl(message);
            }
        }
        
        
        // The message is reported as viewed when the dialog is built, not when it is shown. Once
        // marked, checkCrmEvent only resends reports and never shows it again.
        CrmMessagePreferences.setMessageViewed(context, event.getCrmMessageId());
        
        new CrmMessageViewedTask(event.getCrmMessageId()).execute();
    }
    
    /**
     * The button is stored locally before the report is sent. checkCrmEvent resends the click
     * while the event says the click was not sent.
     */
    private void onButtonClick(int button) {
        CrmMessagePreferences.setButtonClicked(getContext(), event.getCrmMessageId(), button);
        new CrmMessageClickedTask(event.getCrmMessageId(), button).execute();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(appUpdate)) {
            openMarket();
            onButtonClick(5);
            dismiss();
        } else if (v.equals(inviteFriends)) {
            // The dialog stays open until the share chooser is dismissed and then closes itself.
            // The click is reported right away, whether or not anything is shared.
            DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismiss();
                }
            };
            ShareUtil shareUtil = new ShareUtil(getContext());
            shareUtil.showChooser(onDismissListener);
            onButtonClick(4);
        } else if (v.equals(marketReview)) {
            openMarket();
            onButtonClick(3);
            dismiss();
        } else if (v.equals(viewLater)) {
            // Postpones the message. For example, pressing view later at time T stores T +
            // 3,600,000 ms, and checkCrmEvent skips the message until that time has passed.
            CrmMessagePreferences.setDateShowNext(getContext(), event.getCrmMessageId(), System.currentTimeMillis() + DISPLAY_INTERVAL);
            onButtonClick(2);
            dismiss();
        } else if (v.equals(close)) {
            onButtonClick(1);
            dismiss();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press, with repeat count 0, steps back through the web view's history.
        // When there is no history, default handling runs, which can cancel the dialog and report
        // button 1.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0 && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Tries the market: scheme first. If no activity handles it, the same intent is retried with
     * the https details address, and if that fails too the error is only logged.
     */
    private void openMarket() {
        String packageName = App.getContext().getPackageName();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://market.android.com/details?id=" + packageName));
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                App.error("unable to open market", e2);
            }
        }
    }
    
    /**
     * A message not yet viewed is due when its display event matches the caller's, or is 0, or is
     * 2 while the caller passes 3, and its next-show time is in the past. For example, caller 3
     * with message event 2 and a show time an hour ago opens it; the same message with a
     * view-later time in the future waits.
     */
    public static void checkCrmEvent(Context context, int displayEvent) {
        CrmMessageEvent event = CrmMessagePreferences.getMessage(context);

        if (event != null) {
            long now = System.currentTimeMillis();
            
            if (event.isViewed()) {
                if (!event.isViewSent()) {
                    new CrmMessageViewedTask(event.getCrmMessageId()).execute();
                }
                if (event.getButtonClicked() > 0 && !event.isButtonClickSent()) {
                    new CrmMessageClickedTask(event.getCrmMessageId(), event.getButtonClicked()).execute();
                }
            } else if ((event.getDisplayEvent() == displayEvent 
                    || event.getDisplayEvent() == 0
                    || displayEvent == 3 && event.getDisplayEvent() == 2)
                    && event.getDateShowNext() < now) {
                // message type 3 is delivered as an incoming sms instead of a dialog
                if (event.getMessageType() == 3) {
                    // Marked viewed before insertion, so later checks only resend reports and do
                    // not insert the SMS again.
                    CrmMessagePreferences.setMessageViewed(context, event.getCrmMessageId());
                    new CrmMessageViewedTask(event.getCrmMessageId()).execute();
                    insertMessage(event.getTitle(), event.getMessage());
                } else {
                    // Every other type opens this dialog through the container activity with no
                    // bundle.
                    DialogContainerActivity.showDialog(context, DialogContainerActivity.DialogType.CRM_MESSAGE, null);
                }
            }
        }
    }
    
    /**
     * Uses the event title as the sender number and the message as the body. It runs on a new
     * thread and inserts nothing if either value is null or empty.
     */
    private static void insertMessage(final String msisdn, final String body) {
        new Thread() {
            public void run() {
                Context context = App.getContext();
                if (msisdn != null && msisdn.length() > 0 && body != null && body.length() > 0) {
                    SmsMmsMessage message = new SmsMmsMessage();
                    message.setType(0);
                    message.setAddress(I18n.normalizeMsisdn(msisdn));
                    message.setBody(body);
                    message.setDate(System.currentTimeMillis());
                    message.setFolder(1);
                    message.setRead(false);
                    
                    MessageManager.insertMessage(context, message);
                    // Only a positive id after insertion counts as stored. Then sync is told about
                    // the message and a broadcast asks the conversation list to update.
                    if (message.getId() > 0) {
                        MessageSyncUtil.setMessageInserted(context, message,
                                0);
                        Intent i = new Intent(
                                "com.zenmevia.android.sms.CONVERSATION_LIST_UPDATE");
                        context.sendBroadcast(i);
                    }
                }
            };
        }.start();
    }
}
