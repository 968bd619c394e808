/*
 * Presents a server-sent CRM message kept in CrmMessagePreferences, as a dialog, a notification or
 * an incoming SMS, and records and reports when it is viewed and which button was clicked.
 * checkCrmEvent is the entry point. For a message already viewed it retries any view or click
 * report still pending. For an unviewed message whose display event matches and whose next-show
 * time has passed, it picks how to present it. The dialog constructor shows text, HTML or a URL
 * and marks the message viewed. Every button goes through handleCrmEventAction, which reloads the
 * stored message itself, runs the action and records the click.
 */
package com.zenmevia.android.lib.dialog;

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

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.BrowserActivity;
import com.zenmevia.android.lib.activity.DialogContainerActivity;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageNotification;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.net.api.CrmMessageClickedTask;
import com.zenmevia.android.lib.net.api.CrmMessageViewedTask;
import com.zenmevia.android.lib.net.socket.event.CrmMessageEvent;
import com.zenmevia.android.lib.util.CrmMessagePreferences;
import com.zenmevia.android.lib.util.MessageSyncUtil;
import com.zenmevia.android.lib.util.ShareUtil;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class CrmMessageDialog extends ContainerDialog implements View.OnClickListener
{
  private WebView webView;
  private ProgressBar progress;
  private TextView textView;
  
  private Button appUpdate;
  private Button inviteFriends;
  private Button marketReview;
  private Button viewLater;
  private Button close;
  
  private CrmMessageEvent event;
  
  private static Logger logger = Logger.getLogger(CrmMessageDialog.class);
  
  /**
   * A stored display event matches when it equals displayEvent or is 0, or when displayEvent is 3
   * and the stored value is 2. For example, a message stored with display event 2 and called with
   * 3 is presented once getDateShowNext() is earlier than now. If nothing is stored, the method
   * does nothing.
   */
  public static void checkCrmEvent(Context context, int displayEvent)
  {
    CrmMessageEvent event = CrmMessagePreferences.getMessage(context);
    if(event != null)
    {
      long now = System.currentTimeMillis();
      if(event.isViewed())
      {
        if(!event.isViewSent())
        {
          // Retries the view report for a message already marked viewed whose report is not yet
          // flagged as sent.
          new CrmMessageViewedTask(event.getCrmMessageId()).execute();
        }
        
        // A clicked value of 0 means no button has been recorded, so no click report is sent.
        if(event.getButtonClicked() > 0 && !event.isButtonClickSent())
        {
          new CrmMessageClickedTask(event.getCrmMessageId(), event.getButtonClicked()).execute();
        }
      }
      else if((event.getDisplayEvent() == displayEvent || event.getDisplayEvent() == 0 ||
          (displayEvent == 3 && event.getDisplayEvent() == 2))
          && event.getDateShowNext() < now)
      {
        // message type 3 is delivered as an incoming SMS instead of a dialog
        if(event.getMessageType() == 3)
        {
          // The message is marked viewed before the insert so that later calls take the viewed
          // branch. The title is passed as the sender address and the message text as the body.
          CrmMessagePreferences.setMessageViewed(context, event.getCrmMessageId());
          new CrmMessageViewedTask(event.getCrmMessageId()).execute();
          insertMessage(event.getTitle(), event.getMessage());
        }
        else if(event.getDisplayEvent() == 0)
        {
          // Display event 0 becomes a notification and is marked viewed at once, so it is not
          // presented again.
          MessageNotification.showCrmNotification(context, event);
          CrmMessagePreferences.setMessageViewed(context, event.getCrmMessageId());
        }
        else
        {
          // Viewed marking and the view report for this path happen in the dialog constructor.
          DialogContainerActivity.showDialog(context, DialogContainerActivity.DialogType.CRM_MESSAGE, null);
        }
      }
    }
  }
  
  /**
   * Runs on a new thread. It does nothing when the address or the text is null or empty. Otherwise
   * it stores an unread message of type 0 in folder 1, stamped with the current time.
   */
  private static void insertMessage(final String msisdn, final String text)
  {
    new Thread()
    {
      @Override
      public void run()
      {
        Context context = App.getContext();
        if(msisdn != null && msisdn.length() > 0 && text != null && text.length() > 0)
        {
          SmsMmsMessage message = new SmsMmsMessage();
          message.setType(0);
          message.setAddress(I18n.normalizeMsisdn(msisdn));
          message.setBody(text);
          message.setDate(System.currentTimeMillis());
          message.setFolder(1);
          message.setRead(false);
          MessageManager.insertMessage(context, message);
          
          // Only a message that has a positive id after the insert is marked for sync and
          // announced to the conversation list.
          if(message.getId() > 0)
          {
            MessageSyncUtil.setMessageInserted(context, message, 0);
            
            Intent intent = new Intent("com.zenmevia.android.lib.CONVERSATION_LIST_UPDATE");
            // Setting the package limits the broadcast to receivers inside this app.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
          }
        }
      }
    }.start();
  }

  /**
   * The event comes from the caller, not from preferences, and is kept for the cancel path in
   * onButtonClick.
   */
  public CrmMessageDialog(Context context, CrmMessageEvent event)
  {
    super(context, R.style.Mysms_Dialog);
    this.event = event;
    
    // With a null event the dialog logs, dismisses and returns before any view is bound.
    if(event == null)
    {
      logger.warn("CrmMessageDialog startet with event=null");
      dismiss();
      return;
    }
    
    setContentView(R.layout.crm_message_dialog);
    
    // for messages loaded from a URL only the first line of the title is shown
    if(event.getMessageType() == 2)
    {
      // With a split limit of 2, element 0 is the text before the first line break; for example
      // "Sale\nDetails" gives the title "Sale".
      setTitle(event.getTitle().split("\\n", 2)[0]);
    }
    else
    {
      setTitle(event.getTitle());
    }
    
    // Cancelling, for example with the back key when the WebView has no history, records button 1
    // against this dialog's own event.
    setOnCancelListener(new OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        onButtonClick(1);
      }
    });
    
    appUpdate = (Button)findViewById(R.id.appUpdate);
    inviteFriends = (Button)findViewById(R.id.inviteFriends);
    marketReview = (Button)findViewById(R.id.marketReview);
    viewLater = (Button)findViewById(R.id.viewLater);
    close = (Button)findViewById(R.id.close);
    
    progress = (ProgressBar)findViewById(R.id.progress);
    textView = (TextView)findViewById(R.id.textView);
    webView = (WebView)findViewById(R.id.webView);
    
    appUpdate.setOnClickListener(this);
    inviteFriends.setOnClickListener(this);
    marketReview.setOnClickListener(this);
    viewLater.setOnClickListener(this);
    close.setOnClickListener(this);
    
    // Each button is made visible only when the event lists its id, from 1 to 5. The others keep
    // the visibility set in the layout.
    if(event.hasButton(5))
    {
      appUpdate.setVisibility(View.VISIBLE);
    }
    
    if(event.hasButton(4))
    {
      inviteFriends.setVisibility(View.VISIBLE);
    }
    
    if(event.hasButton(3))
    {
      marketReview.setVisibility(View.VISIBLE);
    }
    
    if(event.hasButton(2))
    {
      viewLater.setVisibility(View.VISIBLE);
    }
    
    if(event.hasButton(1))
    {
      close.setVisibility(View.VISIBLE);
    }
    
    String message = event.getMessage();    
    int messageType = event.getMessageType();
    // 0: plain text, 1: HTML content, 2: URL to load
    if(messageType == 0)
    {
      textView.setText(message);
    }
    else if(messageType == 1 ||
        messageType == 2)
    {
      textView.setVisibility(View.GONE);
      webView.setVisibility(View.VISIBLE);
      // JavaScript is enabled only on this path, for HTML and URL content.
      webView.getSettings().setJavaScriptEnabled(true);
      webView.setWebViewClient(new WebViewClient()
      {
        @Override
        public void onPageFinished(WebView view, String url)
        {
          // The progress bar is shown when each page starts and hidden when it finishes, including
          // pages reached through links.
          progress.setVisibility(View.GONE);
          
          super.onPageFinished(view, url);
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
          progress.setVisibility(View.VISIBLE);

          super.onPageStarted(view, url, favicon);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
          // Every link is loaded inside this WebView, so it stays in the dialog instead of opening
          // another app. Returning true tells the WebView that the load was handled.
          view.loadUrl(url);
          return true;
        }
      });
      
      if(messageType == 1)
      {
        // String.valueOf of the charset gives its name, "UTF-8", which is the encoding argument
        // that loadData expects.
        webView.loadData(message, "text/html",  String.valueOf(StandardCharsets.UTF_8));
      }
      else
      {
        webView.loadUrl(message);
      }
    }
    
    // This runs each time a dialog is built with an event, so showing it marks the message viewed
    // and sends a view report.
    CrmMessagePreferences.setMessageViewed(context, event.getCrmMessageId());
    new CrmMessageViewedTask(event.getCrmMessageId()).execute();
  }
  
  private void onButtonClick(int buttonId)
  {
    // Stores the click locally and reports it, the same way handleCrmEventAction does at its end.
    CrmMessagePreferences.setButtonClicked(getContext(), event.getCrmMessageId(), buttonId);
    new CrmMessageClickedTask(event.getCrmMessageId(), buttonId).execute();
  }

  /**
   * Each button passes its id to handleCrmEventAction and then dismisses. Invite friends is the
   * exception: it dismisses only when the share chooser it opens is dismissed.
   */
  @Override
  public void onClick(View v)
  {
    if(v.equals(appUpdate))
    {
      handleCrmEventAction(getContext(), 5, null);
      dismiss();
    }
    else if(v.equals(inviteFriends))
    {
      OnDismissListener listener = new OnDismissListener()
      {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
          dismiss();
        }
      };
      
      handleCrmEventAction(getContext(), 4, listener);
    }
    else if(v.equals(marketReview))
    {
      handleCrmEventAction(getContext(), 3, null);
      dismiss();
    }
    else if(v.equals(viewLater))
    {
      handleCrmEventAction(getContext(), 2, null);
      dismiss();
    }
    else if(v.equals(close))
    {
      handleCrmEventAction(getContext(), 1, null);
      dismiss();
    }
  }
  
  /**
   * The action uses the message now in preferences, not the dialog's field. Buttons 3, 4 and 5 act
   * even when nothing is stored. The click is stored and reported only when a message exists. An
   * id outside 1 to 6 runs no action but is still recorded.
   */
  public static void handleCrmEventAction(Context context, int buttonId, OnDismissListener listener)
  {
    CrmMessageEvent event = CrmMessagePreferences.getMessage(context);
    
    // 1: close, 2: view later, 3: market review, 4: invite friends, 5: app update, 6: open in browser
    switch(buttonId)
    {
      case 5:
        openMarket(context);
        break;
      case 4:
        new ShareUtil(context).showChooser(listener);
        break;
      case 3:
        openMarket(context);
        break;
      case 2:
        // checkCrmEvent compares this time against the current time before it presents the message
        // again.
        if(event != null)
        {
          // show again in one hour
          CrmMessagePreferences.setDateShowNext(context, event.getCrmMessageId(), System.currentTimeMillis() + 3600000L);
        }
        break;
      case 1:
        break;
      case 6:
        if(event != null)
        {
          // Button 6 treats the message text as the URL to open in BrowserActivity.
          Intent intent = new Intent(context, BrowserActivity.class);
          intent.setData(Uri.parse(event.getMessage()));
          context.startActivity(intent);
        }
        break;
    }
    
    if(event != null)
    {
      CrmMessagePreferences.setButtonClicked(context, event.getCrmMessageId(), buttonId);
      new CrmMessageClickedTask(event.getCrmMessageId(), buttonId).execute();
    }
  }
  
  /**
   * Tries the market: scheme first and falls back to the https details page when no app handles
   * it. If neither is handled, it only logs. Both tries use the same intent and flags, with only
   * the data changed.
   */
  private static void openMarket(Context context)
  {
    String packageName = context.getPackageName();
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_SINGLE_TOP);
    
    try
    {
      context.startActivity(intent);
    }
    catch (ActivityNotFoundException e1)
    {
      intent.setData(Uri.parse("https://market.android.com/details?id=" + packageName));
      
      try
      {
        context.startActivity(intent);
      }
      catch (ActivityNotFoundException e2)
      {
        logger.error("unable to open market", e2);
      }
    }
  }
  
  /**
   * Back with a repeat count of 0 steps back through WebView history first. Held-key repeats and
   * an empty history fall through to the default handling, which cancels the dialog.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && webView.canGoBack() )
    {
      webView.goBack();
      return true;
    }
    
    return super.onKeyDown(keyCode, event);
  }
}
