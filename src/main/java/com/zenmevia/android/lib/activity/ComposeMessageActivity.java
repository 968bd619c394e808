/*
 * Screen for writing an SMS or MMS. It has a recipients editor, a text editor with an emoji panel
 * and a live character counter, up to four attachment slots, and a routing button that picks the
 * carrier. onCreate wires the views in a fixed order, then handleNewIntent fills recipients, text
 * and attachments from the launching intent; it may send the user to an existing conversation
 * instead. draftMessage, attachmentHandler and rbl are shared by every path. Drafts are saved per
 * thread on pause and destroy. Sending goes through sendManager, either as a plain queued message
 * or through the attachment path with a progress dialog.
 */
package com.zenmevia.android.lib.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.manager.SendManager;
import com.zenmevia.android.lib.manager.SendManager.OnMessageQueuedListener;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.RoutingButtonListener;
import com.zenmevia.android.lib.messaging.RoutingButtonListener.RoutingCallback;
import com.zenmevia.android.lib.messaging.SmsCharCounter;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.attachment.AttachmentsAdapter.AttachmentType;
import com.zenmevia.android.lib.messaging.attachment.DraftAttachmentHandler;
import com.zenmevia.android.lib.messaging.attachment.DraftAttachmentHandler.AttachmentListener;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachmentPart;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.CreditUtil;
import com.zenmevia.android.lib.util.EmojiParser;
import com.zenmevia.android.lib.util.EntryListener;
import com.zenmevia.android.lib.util.ImageUtil;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.lib.util.PermissionUtil;
import com.zenmevia.android.lib.util.RoutingUtil;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderDb.StaticConnector;
import com.zenmevia.android.lib.util.connectors.SmsConnectorsCache;
import com.zenmevia.android.lib.view.EmojiContainerLayout;
import com.zenmevia.android.lib.view.EmojiContainerLayout.OnEmojiActionListener;
import com.zenmevia.android.lib.view.RecipientsEditorView;
import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.activity.ThemedActivity;
import com.zenmevia.android.theme.util.PopupUtil;
import com.zenmevia.android.theme.util.StringUtil;
import com.zenmevia.android.theme.util.ThemeUtil;
import com.zenmevia.android.theme.view.ColorableSendButton;
import com.zenmevia.android.theme.view.ImeCloseEditText;
import com.zenmevia.android.theme.view.ImeCloseEditText.OnViewDrawnListener;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class ComposeMessageActivity extends ThemedActivity implements
    OnClickListener,
    OnEditorActionListener,
    RoutingCallback,
    OnViewDrawnListener,
    OnEmojiActionListener,
    OnFocusChangeListener,
    AttachmentListener
{
  private static Logger logger = Logger.getLogger(ComposeMessageActivity.class);
  
  /**
   * Filled by the generated inject adapter when onCreate calls the Dagger graph;
   * sendMultimediaMessage relies on it.
   */
  @Inject
  SendManager sendManager;
  
  protected RecipientsEditorView recipientsEditor;

  private View attachmentLayout;
  
  private ImageView attachmentAddAnotherIconImage;
  
  /**
   * The four slot arrays are parallel and indexed by attachment position. Their length of 4 is the
   * attachment limit checked in handleNewIntent, onAttachmentsUpdated and onPrepareOptionsMenu.
   */
  private ImageView[] attViews = new ImageView[4];
  
  private ProgressBar[] progressViews = new ProgressBar[4];
  
  private FrameLayout[] outerAttViews = new FrameLayout[4];
  
  private TextView[] attachmentSizeTextViews = new TextView[4];
  
  /**
   * Container of the add-another-attachment button. It is hidden when all four slots are used or
   * when the first attachment is a location.
   */
  private FrameLayout outerAttIcon;
  
  protected View attachmentSeparatorLine;
  
  protected View topPanel;
  
  protected ImeCloseEditText editor;
  
  protected EmojiContainerLayout emojiContainer;
  
  protected TextView counter;
  
  protected ColorableSendButton sendButton;
  
  protected ImageView addEmoji;
  
  /**
   * Tracks the chosen carrier and the recipient numbers for routing. It is created in
   * initRoutingButton, before smsCharCounter, which receives it.
   */
  protected RoutingButtonListener rbl;
  
  private DraftAttachmentHandler attachmentHandler;
  
  /**
   * The stored draft for the current recipients' thread. A date later than now marks a scheduled
   * send, which drives the send button look and the send date.
   */
  protected SmsMmsMessage draftMessage;
  
  protected SmsCharCounter smsCharCounter;
  
  /**
   * Last known empty or non-empty state of the editor, so the options menu is rebuilt only when
   * that state flips.
   */
  private boolean hasText = false;
  
  private LocalBroadcastReceiver broadcastReceiver;
  
  /**
   * Listens for the app's message-received, ringtone and vibrate broadcasts while this screen
   * exists. Registered at the end of onCreate and unregistered in onDestroy.
   */
  private class LocalBroadcastReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      if(action.equals("com.zenmevia.android.lib.MESSAGE_RECEIVED") || 
         action.equals("com.zenmevia.android.lib.PLAY_RINGTONE") || 
         action.equals("com.zenmevia.android.lib.VIBRATE"))
      {
        // Result code 1 is set only while this window has focus; for an ordered broadcast, later
        // receivers can read it.
        if(hasWindowFocus())
        {
          setResultCode(1);
        }
      }
    }
  }
  
  /**
   * Debounces recipient edits so the routing listener gets the valid numbers only after typing
   * pauses.
   */
  private class RecipientsTextWatcher implements TextWatcher
  {
    private Handler handler;
    
    public RecipientsTextWatcher(Handler handler)
    {
      this.handler = handler;
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
      // Each keystroke cancels the pending update and restarts a one-second delay. Three
      // characters typed 300 ms apart cause one update, one second after the last.
      handler.removeCallbacks(update);
      handler.postDelayed(update, 1000);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }
    
    @Override
    public void afterTextChanged(Editable s)
    {
    }
    
    private Runnable update = new Runnable()
    {
      @Override
      public void run()
      {
        rbl.updateNumbers(recipientsEditor.getValidNumbers(true));
      }
    };
  };
  
  /**
   * Applies an incoming intent to the form and clears any current attachments first. It returns
   * false only when it opened an existing conversation and finished this activity, so callers must
   * stop their setup then.
   */
  private boolean handleNewIntent(Context context, Intent intent, boolean withRecipients)
  {
    attachmentHandler.clear();
    
    // Multi-share path. Only file streams are added here, and it returns true even when the list
    // is null. If an exception is thrown, it is logged and handling falls through to the checks
    // below.
    if(TextUtils.equals(intent.getAction(), Intent.ACTION_SEND_MULTIPLE) &&
       intent.hasExtra(Intent.EXTRA_STREAM))
    {
      try
      {
        List<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if(uriList != null)
        {
          for(Uri uri : uriList)
          {
            // With six shared URIs, the first four are added; the fifth shows the too-many toast
            // and the rest are dropped.
            if(attachmentHandler.getAttachmentCount() >= attViews.length)
            {
              Toast.makeText(this, R.string.attachment_too_many_attachments, Toast.LENGTH_SHORT).show();
              return true;
            }
            attachmentHandler.add(context, AttachmentType.MISC_FILE, uri, false);
          }
        
          return true;
        }
        return true;
      }
      catch(Exception e)
      {
        //ignore unsupported data type
        logger.error("unsupported stream data", e);
      }
    }
    // Single share: the shared text replaces the editor content, and only the first stream, if
    // any, is attached. No recipients are taken from this intent.
    if(TextUtils.equals(intent.getAction(), Intent.ACTION_SEND))
    {
      String textData = intent.getStringExtra(Intent.EXTRA_TEXT);
      editor.setText(textData);
      MessageUtil.handleSignature(editor, true);
      if(intent.hasExtra(Intent.EXTRA_STREAM))
      {
        try
        {
          //add only the first stream attachment
          Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
          attachmentHandler.add(context, AttachmentType.MISC_FILE, uri, true);
        }
        catch(Exception e)
        {
          //ignore unsupported data type
          logger.error("unsupported stream data", e);
        }
      }
      return true;
    }
    // The recipient comes from the data URI's scheme-specific part; for example, "smsto:12345"
    // gives "12345".
    String number = null;
    if(intent.getData() != null)
    {
      number = intent.getData().getSchemeSpecificPart();
    }
    if(number == null || number.length() == 0)
    {
      // Each "sendto" entry keeps only the text after its first ';'. With no ';', indexOf is -1,
      // so the whole entry is used. An entry ending in ';' is skipped, as is any value that fails
      // normalisation or validation. Kept values are joined with ';'.
      ArrayList<String> list = intent.getStringArrayListExtra("sendto");
      if(list != null)
      {
        StringBuilder builder = new StringBuilder();
        for(String address : list)
        {
          int index = address.indexOf(';');
          if(address.length() > index + 1)
          {
            String value = I18n.normalizeMsisdn(address.substring(index + 1));
            if(I18n.isMsisdnValid(value))
            {
              if(builder.length() > 0)
              {
                builder.append(";");
              }
              builder.append(value);
            }
          }
        }
        number = builder.toString();
      }
    }
    else if(number.contains(","))
    {
      // Commas become ';' so this form uses the same separator as the "sendto" list built above;
      // "111,222" becomes "111;222".
      number = number.replaceAll(",", ";");
    }
    // If a thread with at least one message already exists for these addresses, the conversation
    // opens through SplashActivity in a cleared task instead of composing here.
    if(withRecipients && number != null)
    {
      long threadId = MessageManager.getThreadIdFromCanonicalAddresses(this, MessageUtil.getAddressesFromGroupMms(number));
      if(logger.isDebugEnabled())
        logger.debug("ComposeMessage: got thread id " + threadId + " for number " + number);
      if(threadId > 0)
      {
        Conversation conversation = MessageManager.getConversation(this, threadId, false);
        if(conversation != null && conversation.getMessageCount() > 0)
        {
          Intent conversationIntent = new Intent(this, SplashActivity.class);
          conversationIntent.putExtra("threadId", threadId);
          conversationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          startActivity(conversationIntent);
          finish();
          return false;
        }
      }
    }
    // The "address" extra is used only when neither the data URI nor a "sendto" list gave a
    // number.
    if(recipientsEditor != null)
    {
      if(number == null && intent.hasExtra("address"))
      {
        number = intent.getStringExtra("address");
      }
      if(number != null)
      {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        for(String address : MessageUtil.getAddressesFromGroupMms(number))
        {
          contacts.add(App.getContactManager().getContact(address, false));
        }
        recipientsEditor.populate(contacts);
      }
      
      // A supplied body gets emoji spans before it is shown. The signature flag differs between a
      // supplied body and an empty one.
      if(intent.hasExtra("sms_body"))
      {
        editor.setText(EmojiParser.addEmojiSpans(this, new SpannableStringBuilder(intent.getStringExtra("sms_body"))));
        MessageUtil.handleSignature(editor, true);
      }
      else
      {
        MessageUtil.handleSignature(editor, false);
      }
    }
    // A positive "mms_message_id" copies the parts of that MMS. Otherwise a list of
    // "attachment_keys" may supply parts, with a flag saying they are a location.
    long mmsId = intent.getLongExtra("mms_message_id", -1);
    if(mmsId > 0)
    {
      attachmentHandler.addAttachmentParts(this, mmsId);
    }
    else
    {
      ArrayList<String> attachmentKeys = intent.getStringArrayListExtra("attachment_keys");
      if(attachmentKeys != null)
      {
        attachmentHandler.addAttachmentParts(this, intent.getBooleanExtra("is_type_location", false), attachmentKeys.toArray(new String[attachmentKeys.size()]));
      }
    }
    return true;
  }
  
  /**
   * Only the first attachment is checked. A location attachment is treated as the whole attachment
   * set by the counter, the menu and the send path.
   */
  private boolean isAttachmentTypeLocation()
  {
    return attachmentHandler.hasAttachments() &&
           attachmentHandler.getAttachmentAt(0).getType() == AttachmentType.LOCATION;
  }
  
  /**
   * Focus is requested before the soft keyboard is shown, because showSoftInput acts on the
   * focused view.
   */
  private void openKeyboard()
  {
    editor.setFocusableInTouchMode(true);
    editor.requestFocus();
    
    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    imm.showSoftInput(editor, 0);
  }
  
  /**
   * Reloads the draft for the thread of the current valid recipients. With no valid recipient,
   * draftMessage stays null and the schedule state is left unchanged.
   */
  private void readDraftMessage()
  {
    draftMessage = null; //refresh draft
    
    ArrayList<String> addresses = recipientsEditor.getValidNumbers(true);
    if(addresses.size() > 0)
    {
      long threadId = MessageManager.getThreadIdFromCanonicalAddresses(this, addresses.toArray(new String[addresses.size()]));
      // Each draft entry replaces draftMessage and the editor text with its body, with emoji spans
      // added.
      MessageManager.getDraftMessages(this, threadId, new EntryListener<SmsMmsMessage>()
      {
        @Override
        public void onEntry(SmsMmsMessage message)
        {
          draftMessage = message;
          editor.setText(EmojiParser.addEmojiSpans(ComposeMessageActivity.this, new SpannableStringBuilder(draftMessage.getBody())));
        }
      });
      updateScheduleSendButton();
    }
  }
  
  /**
   * The send button doubles as a re-entry guard. It is disabled on entry, and each early return
   * re-enables it. force is true only from the confirm dialog, which skips the invalid-recipient
   * check.
   */
  private void sendMessage(boolean force)
  {
    if(!sendButton.isEnabled())
    {
      return;
    }
    sendButton.setEnabled(false);
    
    if(smsCharCounter.isMessageTooLong())
    {
      sendButton.setEnabled(true);
      return;
    }
    
    boolean isFriends = isCarrierFriends();
    
    // Some valid and some invalid recipients give a dialog whose Send button calls back with force
    // true. No valid recipient gives an information dialog only.
    if(!force && recipientsEditor.hasInvalidRecipient(isFriends))
    {
      if(recipientsEditor.hasValidRecipient(isFriends))
      {
        AlertDialog.Builder builder = AlertUtil.createThemedDialog(this, R.string.alert_sending_title, R.string.alert_recipients_invalid_text, true);
        builder.setPositiveButton(R.string.button_send_text,
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                sendMessage(true);
              }
            }
        );
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
      }
      else
      {
        AlertDialog.Builder builder = AlertUtil.createThemedDialog(this, R.string.alert_sending_title, R.string.alert_recipients_no_valid_text, true);
        builder.setPositiveButton(android.R.string.yes, null);
        builder.show();
      }
      sendButton.setEnabled(true);
      return;
    }
    
    // Sending stops here unless App.isDefaultSmsApp returns true.
    if(!App.isDefaultSmsApp(this, true))
    {
      sendButton.setEnabled(true);
      return;
    }
    
    // From here sendMultimediaMessage is responsible for re-enabling the button.
    sendMultimediaMessage();
  }
  
  /**
   * Fills the recipients editor from raw addresses and hands the same list to the routing listener
   * straight away, without waiting for the text watcher's delay.
   */
  private void setContacts(ArrayList<String> recipients)
  {
    if(recipients != null)
    {
      ArrayList<Contact> pickedContacts = new ArrayList<Contact>();
      for(String address : recipients)
      {
        pickedContacts.add(App.getContactManager().getContact(address, false));
      }
      recipientsEditor.populate(pickedContacts);
      
      rbl.updateNumbers(recipients);
    }
  }
  
  /**
   * The button shows its scheduled look only while the draft's date is in the future.
   */
  private void updateScheduleSendButton()
  {
    if(draftMessage != null && draftMessage.getDate() > System.currentTimeMillis())
    {
      sendButton.setScheduled(true);
    }
    else
    {
      sendButton.setScheduled(false);
    }
  }
  
  /**
   * Returns null when the recipients editor yields no contacts. Which contacts count depends on
   * whether the FRIENDS carrier is selected.
   */
  protected Conversation generateConversation()
  {
    ArrayList<Contact> recipients = recipientsEditor.getContacts(isCarrierFriends());
    if(recipients == null || recipients.size() == 0)
    {
      return null;
    }
    
    Conversation conversation = new Conversation();
    for(Contact recipient : recipients)
    {
      conversation.addRecipient(recipient);
    }
    return conversation;
  }
  
  /**
   * Needs sendButton, attachmentHandler and editor to exist already, so onCreate calls it after
   * setContentView and the view lookups. The initial updateNumbers(null) runs before any recipient
   * is known.
   */
  protected void initRoutingButton()
  {
    rbl = new RoutingButtonListener(this, sendButton, attachmentHandler, editor, this);
    rbl.updateNumbers(null);
    
    recipientsEditor.addTextChangedListener(new RecipientsTextWatcher(new Handler()));
    
    rbl.onAttachToActivity();
  }
  
  protected boolean isCarrierFriends()
  {
    return rbl.getCarrier() == StaticConnector.FRIENDS.carrierId;
  }
  
  /**
   * A draft is kept whenever attachments exist, even if the text alone does not qualify.
   */
  protected boolean isDraft(String text)
  {
    return attachmentHandler.hasAttachments() || MessageUtil.isDraft(text);
  }
  
  /**
   * Every RESULT_OK result goes to the attachment handler, whatever its request code, so the
   * branches below only see other result codes. 444 is the request code used by the schedule menu
   * item.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    
    if(resultCode == RESULT_OK)
    {
      attachmentHandler.handleResult(this, requestCode, data);
    }
    else if(requestCode == 777)
    {
      if(resultCode == 1)
      {
        finish();
      }
    }
    else if(requestCode == 444)
    {
      if(data != null)
      {
        // The schedule date is stored only if it lies in the future; a missing extra reads as 0
        // and is ignored.
        long scheduleDate = data.getLongExtra("schedule_date", 0);
        if(scheduleDate > System.currentTimeMillis())
        {
          storeDraftMessage(scheduleDate);
        }
      }
    }
    
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Redraws all four slots from the handler's current list: slot i shows attachment i or is
   * hidden. It then updates the add button, the menu and the counter.
   */
  @Override
  public void onAttachmentsUpdated(List<MultimediaAttachmentPart> attachments)
  {
    boolean hasAttachments = attachmentHandler.hasAttachments();
    attachmentLayout.setVisibility(hasAttachments ? View.VISIBLE : View.GONE);
    attachmentSeparatorLine.setVisibility(hasAttachments ? View.VISIBLE : View.GONE);
    
    for(int i=0; i<attViews.length; i++)
    {
      MultimediaAttachmentPart attachment = attachmentHandler.getAttachmentAt(i);
      
      ImageView attachmentView = attViews[i];
      View outerView = outerAttViews[i];
      View progressView = progressViews[i];
      
      // A slot whose tag is a Uri holds a preview bitmap created below. It is detached, cleared
      // and recycled before the slot is reused, so the old bitmap is not kept in memory.
      if(attachmentView.getDrawable() != null)
      {
        attachmentView.getDrawable().setCallback(null);
        if(attachmentView.getDrawable() instanceof BitmapDrawable && attachmentView.getTag() instanceof Uri)
        {
          Bitmap bitmap = ((BitmapDrawable)attachmentView.getDrawable()).getBitmap();
          attachmentView.setImageDrawable(null);
          attachmentView.setTag(null);
          
          outerView.setVisibility(View.GONE);
          if(bitmap != null)
          {
            bitmap.recycle();
          }
        }
      }
      
      if(attachment != null)
      {
        attachmentSizeTextViews[i].setText(StringUtil.getReadableFileSize(attachment.getFileSize()));
        attachmentLayout.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        AttachmentType type = attachment.getType();
        // A preview Uri gives a scaled, cropped thumbnail and is stored as the tag for later
        // recycling. Image, photo and location parts without a preview show a spinner. Any other
        // type shows its type icon.
        if(attachment.getPreviewUri() != null)
        {
          attachmentView.setScaleType(ScaleType.CENTER_CROP);
          outerView.setVisibility(View.VISIBLE);
          attachmentView.setImageBitmap(ImageUtil.createScaledImage(this, attachment.getPreviewUri(), 130));
          attachmentView.setTag(attachment.getPreviewUri());
        }
        else if(type == AttachmentType.IMAGE || type == AttachmentType.TAKE_PHOTO || type == AttachmentType.LOCATION)
        {
          attachmentView.setImageDrawable(null);
          outerView.setVisibility(View.VISIBLE);
          progressView.setVisibility(View.VISIBLE);
        }
        else
        {
          attachmentView.setScaleType(ScaleType.CENTER_INSIDE);
          attachmentView.setImageResource(type.icon);
          outerView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        attachmentView.setImageDrawable(null);
        outerView.setVisibility(View.GONE);
      }
    }

    invalidateOptionsMenu();

    // For a location, the add button is hidden and the counter counts the message as text with a
    // location rather than as one with an attachment.
    if(isAttachmentTypeLocation())
    {
      outerAttIcon.setVisibility(View.GONE);
      smsCharCounter.setHasAttachment(false);
      smsCharCounter.setHasLocation(true);
    }
    else
    {
      outerAttIcon.setVisibility(attachmentHandler.getAttachmentCount() < attViews.length ? View.VISIBLE : View.GONE);
      smsCharCounter.setHasAttachment(hasAttachments);
      smsCharCounter.setHasLocation(false);
    }
    
    // Recounts the current text, since attachment state changes how the counter reports it.
    smsCharCounter.afterTextChanged(editor.getText());
  }

  @Override
  public void onBackspaceSelected()
  {
    // Only a key-down DEL event is sent to the editor.
    editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
  }

  /**
   * The carrierId argument is not used here; only the button's colour and label change, and that
   * work is posted to the UI thread.
   */
  @Override
  public void onCarrierSelected(int carrierId, final String buttonText, final int color)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if(sendButton instanceof ColorableSendButton)
        {
          ((ColorableSendButton)sendButton).setColor(color, buttonText);
        }
      }
    });
  }

  /**
   * The emoji button's tag holds its state. Null means the panel is hidden, so it is shown; FALSE
   * means it should open the keyboard; TRUE means it hides the panel. updateAddEmoji sets these
   * values.
   */
  @Override
  public void onClick(final View view)
  {
    if(view.equals(addEmoji))
    {
      if(addEmoji.getTag() != null)
      {
        if(addEmoji.getTag().equals(Boolean.FALSE))
        {
          openKeyboard();
        }
        else
        {
          emojiContainer.hideEmojiPopup();
        }
      }
      else
      {
        editor.requestFocus();
        emojiContainer.showEmojiPopup();
      }
    }
    else if (view.equals(attachmentAddAnotherIconImage))
    {
      PopupUtil.showAttachmentPopupMenu(this, R.menu.add_attachment_options, view, 
          new OnMenuItemClickListener()
          {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
              return onOptionsItemSelected(item);
            }
          }, false);
    }
    else if(view.equals(sendButton))
    {
      rbl.updateNumbers(recipientsEditor.getValidNumbers(true));
      sendMessage(false);
    }
    // This loop runs for every click. A click on an attachment slot opens its context menu only
    // when the slot shows a drawable.
    for(ImageView imageView : attViews)
    {
      if(imageView.equals(view) && imageView.getDrawable() != null)
      {
        view.showContextMenu();
      }
    }
  }
  
  /**
   * The new orientation is compared with the current resources before super applies it. Only a
   * real rotation closes the emoji panel and resets the button.
   */
  @Override
  public void onConfigurationChanged(Configuration configuration)
  {
    if(configuration.orientation != getResources().getConfiguration().orientation)
    {
      if(emojiContainer != null)
      {
        emojiContainer.hideEmojiPopup();
      }
      updateAddEmoji(false, false, configuration.orientation);
    }
    super.onConfigurationChanged(configuration);
  }
  
  /**
   * Item ids 20, 21 and 22 are the details, open and remove entries added in onCreateContextMenu.
   * Their group id carries the slot index.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    switch(item.getItemId())
    {
      case 20:
      {
        attachmentHandler.showDetails(item.getGroupId());
        return true;
      }
      case 21:
      {
        attachmentHandler.openAttachment(item.getGroupId());
        return true;
      }
      case 22:
      {
        attachmentHandler.deleteAttachment(item.getGroupId());
        return true;
      }
    }
    return super.onContextItemSelected(item);
  }
  
  /**
   * The order of setup matters. Injection comes first, then the layout, which creates
   * attachmentHandler and the separator line. The routing listener follows, then the counter that
   * needs it, then permission checks and intent handling.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    DaggerApp.getApplicationGraph().inject(this);
    
    setContentView();
    
    emojiContainer = (EmojiContainerLayout)findViewById(R.id.emojiContainer);
    emojiContainer.setOnEmojiActionListener(this);
    
    recipientsEditor = (RecipientsEditorView)findViewById(R.id.recipientsEditor);
    recipientsEditor.setAvatarsEnabled(true);
    
    editor = (ImeCloseEditText)findViewById(R.id.editor);
    editor.setOnEditorActionListener(this);
    editor.setOnClickListener(this);
    editor.setOnViewDrawnListener(this);
    editor.setHint(getString(R.string.compose_editor_hint_text));
    
    counter = (TextView)findViewById(R.id.counter);
    
    sendButton = (ColorableSendButton)findViewById(R.id.send);
    sendButton.setOnClickListener(this);
    
    findViewById(R.id.divider).setBackgroundColor(getResources().getColor(R.color.secondary_color));
    // attachmentSeparatorLine already exists here because setContentView() found it.
    attachmentSeparatorLine.setBackgroundColor(getResources().getColor(R.color.secondary_color));
    
    attachmentSeparatorLine.setVisibility(View.GONE);
    
    initRoutingButton();
    
    // The counter's callback updates the counter text and visibility. It also reports user
    // interaction and rebuilds the options menu only when the editor switches between empty and
    // non-empty.
    smsCharCounter = new SmsCharCounter(this, rbl)
    {
      @Override
      public void onChange(int remaining, int messageCount, int encoding)
      {
        if(updateCounterVisibility())
        {
          // When updateCounterVisibility allows it, the counter is visible only while the editor
          // holds more than one line.
          counter.setVisibility(editor.getLineCount() > 1 ? View.VISIBLE : View.GONE);
        }
        counter.setText(getString(R.string.char_counter_text, messageCount, remaining));
        
        onUserInteraction();
        
        if(editor.getText() != null)
        {
          boolean newHasText = editor.getText().length() > 0;
          if(newHasText != hasText)
          {
            hasText = newHasText;
            invalidateOptionsMenu();
          }
        }
      }
    };
    editor.addTextChangedListener(smsCharCounter);
    editor.setOnFocusChangeListener(this);
    
    MessageUtil.handleSignature(editor, false);
    
    addEmoji = (ImageView)findViewById(R.id.addEmoji);
    addEmoji.setOnClickListener(this);
    
    int orientation = getResources().getConfiguration().orientation;
    updateAddEmoji(false, false, orientation);
    
    // Without the required permissions, the app restarts at SplashActivity in a cleared task.
    // onCreate returns before any intent handling or receiver registration.
    if(!PermissionUtil.checkRequiredPermissions(this, false))
    {
      Intent splashIntent = new Intent(this, SplashActivity.class);
      splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(splashIntent);
      finish();
      return;
    }

    // A "contacts" extra fills recipients, then loads that thread's draft, then focuses the
    // editor.
    if(getIntent().hasExtra("contacts"))
    {
      setContacts(getIntent().getStringArrayListExtra("contacts"));
      
      readDraftMessage();
      
      editor.requestFocus();
    }
    
    // If handleNewIntent redirected and finished, the receiver is never registered; onDestroy
    // checks for null for this reason.
    if(!handleNewIntent(this, getIntent(), true))
    {
      return;
    }
    
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.zenmevia.android.lib.MESSAGE_RECEIVED");
    intentFilter.addAction("com.zenmevia.android.lib.PLAY_RINGTONE");
    intentFilter.addAction("com.zenmevia.android.lib.VIBRATE");
    broadcastReceiver = new LocalBroadcastReceiver();
    registerReceiver(broadcastReceiver, intentFilter);
  }
  
  /**
   * Only the first attachmentCount slots get a menu. The slot index is passed as the group id, and
   * location attachments get only the remove entry.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo)
  {
    for(int i=0; i<attViews.length && i<attachmentHandler.getAttachmentCount(); i++)
    {
      if(view.equals(attViews[i]))
      {
        menu.setHeaderTitle(getString(R.string.add_attachment));
        if(attachmentHandler.getAttachmentAt(i).getType() != AttachmentType.LOCATION)
        {
          menu.add(i, 20, 0, getString(R.string.multimedia_draft_option_show_details));
          menu.add(i, 21, 0, getString(R.string.multimedia_draft_option_open));
        }
        menu.add(i, 22, 0, getString(R.string.multimedia_draft_option_remove));
        return;
      }
    }
    super.onCreateContextMenu(menu, view, menuInfo);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.compose_message_activity, menu);
    super.onCreateOptionsMenu(menu);
    return true;
  }
  
  /**
   * The null checks cover an onCreate that returned early.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    
    if(broadcastReceiver != null)
    {
      unregisterReceiver(broadcastReceiver);
    }
    if(emojiContainer != null)
    {
      emojiContainer.hideEmojiPopup();
    }
    if(rbl != null)
    {
      rbl.onDetachFromActivity();
    }
    
    // storeDraftMessage(0) is called only when MessageUtil.isDraft rejects the text. With date 0
    // it then saves only if attachments make isDraft true; otherwise it deletes any stored draft.
    if(!MessageUtil.isDraft(editor.getText() == null ? "" : editor.getText().toString()))
    {
      storeDraftMessage(0);
    }
  }
  
  /**
   * Returning false leaves the IME action to the default handling after a send attempt.
   */
  @Override
  public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
  {
    if(view.equals(editor))
    {
      if(actionId == EditorInfo.IME_ACTION_SEND)
      {
        rbl.updateNumbers(recipientsEditor.getValidNumbers(true));
        sendMessage(false);
      }
    }
    return false;
  }
  
  @Override
  public void onEmojiHidden()
  {
    if(addEmoji.getTag() != null)
    {
      int orientation = getResources().getConfiguration().orientation;
      updateAddEmoji(false, false, orientation);
    }
  }
  
  /**
   * Text from the panel that is not yet emoji-spanned is parsed first. The insert happens at the
   * cursor, and the cursor moves past it, so position 5 plus a two-character emoji gives 7. Any
   * exception from setSelection is ignored.
   */
  @Override
  public void onEmojiSelected(String text, boolean fromEmoji)
  {
    SpannableStringBuilder builder = new SpannableStringBuilder(text);
    if(!fromEmoji)
    {
      builder = EmojiParser.addEmojiSpans(this, builder);
    }
    int position = editor.getSelectionStart();
    if(editor.getText() != null)
    {
      editor.getText().replace(position, position, builder);
      try
      {
        editor.setSelection(position + text.length());
      }
      catch(Exception e)
      {}
    }
  }
  
  /**
   * When the emoji-shown branch runs, updateAddEmoji ignores orientation, so portrait is passed.
   */
  @Override
  public void onEmojiShown(boolean keyboardShowing)
  {
    if(addEmoji.getTag() == null)
    {
      updateAddEmoji(true, keyboardShowing, Configuration.ORIENTATION_PORTRAIT);
    }
  }
  
  @Override
  public void onFocusChange(View view, boolean hasFocus)
  {
    if(view.equals(editor))
    {
      if(!hasFocus)
      {
        if(emojiContainer != null)
        {
          emojiContainer.hideEmojiPopup();
        }
      }
    }
  }
  
  /**
   * Resets the signature and opens the sent thread through SplashActivity with reload flags when a
   * thread id is known. The activity then always finishes.
   */
  protected void onMessageSendComplete(long threadId)
  {
    MessageUtil.handleSignature(editor, false);
    
    if(threadId > 0)
    {
      Intent messageListIntent = new Intent(this, SplashActivity.class);
      messageListIntent.putExtra("threadId", threadId);
      messageListIntent.putExtra("rbl_reload", true);
      messageListIntent.putExtra("message_list_reload", true);
      startActivity(messageListIntent);
    }
    finish();
  }
  
  /**
   * The return value is ignored here, so a redirect that finishes the activity needs no further
   * handling.
   */
  @Override
  protected void onNewIntent(Intent intent)
  {
    handleNewIntent(this, intent, true);
  }
  
  /**
   * The attachment popup menu also routes its clicks here. Scheduling needs at least one valid
   * recipient and passes a still-future draft date so ScheduleActivity can start from it.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if(itemId == android.R.id.home)
    {
      finish();
    }
    else if(itemId == R.id.conversations)
    {
      startActivity(App.getIntentConversationList(this));
    }
    else if(itemId == R.id.credit)
    {
      CreditUtil.showCredit(this);
    }
    else if(itemId == R.id.menu_attach_image)
    {
      attachmentHandler.attachImage();
    }
    else if(itemId == R.id.menu_take_photo)
    {
      attachmentHandler.takePhoto();
    }
    else if(itemId == R.id.menu_attach_file)
    {
      attachmentHandler.attachFile();
    }
    else if(itemId == R.id.menu_attach_location)
    {
      attachmentHandler.attachLocation();
    }
    else if(itemId == R.id.schedule_message)
    {
      if(recipientsEditor.getValidNumbers(true).size() > 0)
      {
        Intent intent = new Intent(this, ScheduleActivity.class);
        if(draftMessage != null && draftMessage.getDate() > System.currentTimeMillis())
        {
          intent.putExtra("schedule_date", draftMessage.getDate());
        }
        startActivityForResult(intent, 444);
      }
      else
      {
        Toast.makeText(this, getString(R.string.alert_recipients_no_valid_text), Toast.LENGTH_SHORT).show();
      }
    }
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * Saving on pause keeps a draft's future schedule date.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    
    storeDraftMessage();
  }
  
  /**
   * Credit is visible only when a connector with balance exists. Attachment icons are tinted with
   * the dark menu colour when the active theme id equals "1", otherwise with the light one. The
   * attachment entry is hidden for a location or once all four slots are full.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem credit = menu.findItem(R.id.credit);
    if(credit != null)
    {
      credit.setVisible(SmsConnectorsCache.hasConnectorWithBalance());
    }
    MenuItem attachment = menu.findItem(R.id.attachment);
    if(attachment != null)
    {
      MenuItem attachImage = menu.findItem(R.id.menu_attach_image);
      MenuItem attachCamera = menu.findItem(R.id.menu_take_photo);
      MenuItem attachPhoto  = menu.findItem(R.id.menu_attach_file);
      MenuItem attachLocation = menu.findItem(R.id.menu_attach_location);
      if(ThemePreferences.getActiveTheme(this).equals("1") )
      {
        attachImage.setIcon(ThemeUtil.getTintDrawable(this, attachImage.getIcon(), R.color.menu_item_dark_color, true));
        attachCamera.setIcon(ThemeUtil.getTintDrawable(this, attachCamera.getIcon(), R.color.menu_item_dark_color, true));
        attachPhoto.setIcon(ThemeUtil.getTintDrawable(this, attachPhoto.getIcon(), R.color.menu_item_dark_color, true));
        attachLocation.setIcon(ThemeUtil.getTintDrawable(this, attachLocation.getIcon(), R.color.menu_item_dark_color, true));
      }
      else
      {
        attachImage.setIcon(ThemeUtil.getTintDrawable(this, attachImage.getIcon(), R.color.menu_item_light_color, true));
        attachCamera.setIcon(ThemeUtil.getTintDrawable(this, attachCamera.getIcon(), R.color.menu_item_light_color, true));
        attachPhoto.setIcon(ThemeUtil.getTintDrawable(this, attachPhoto.getIcon(), R.color.menu_item_light_color, true));
        attachLocation.setIcon(ThemeUtil.getTintDrawable(this, attachLocation.getIcon(), R.color.menu_item_light_color, true));
      }
      if(isAttachmentTypeLocation())
      {
        attachment.setVisible(false);
      }
      else
      {
        attachment.setVisible(attachmentHandler.getAttachmentCount() < attViews.length);
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Each check returns as soon as it shows a screen. The final default-app check runs only when
   * none of the earlier checks returned, including a permission result other than -3.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    
    if(App.showWelcomeScreen(this))
    {
      return;
    }
    if(App.showDefaultAppScreen(this))
    {
      return;
    }
    if(PermissionUtil.checkRequiredPermission(this, true, 0) == -3)
    {
      return;
    }
    App.isDefaultSmsApp(this, true);
  }
  
  /**
   * Attachments are tied to the thread and saved before the draft text itself is stored.
   */
  protected void onSaveDraft(long threadId)
  {
    if(attachmentHandler.hasAttachments())
    {
      attachmentHandler.setConversationId(threadId);
      attachmentHandler.save();
    }
  }
  
  @Override
  public void onUpdateText(String text)
  {
    editor.setText(text);
  }
  
  /**
   * Recounts once the editor has been drawn, since the multi-line visibility rule depends on its
   * line count.
   */
  @Override
  public void onViewDrawn()
  {
    if(smsCharCounter != null && editor != null)
    {
      smsCharCounter.afterTextChanged(editor.getText());
    }
  }
  
  /**
   * Returns false and re-enables the button when there is neither text nor attachments, or no
   * recipients. Otherwise it queues the message and returns true.
   */
  protected boolean sendMultimediaMessage()
  {
    if(editor.getText() == null)
    {
      sendButton.setEnabled(true);
      return false;
    }
    
    String text = editor.getText().toString();
    
    Conversation conversation = generateConversation();
    if(conversation == null  || (!attachmentHandler.hasAttachments() && text.length() <= 0))
    {
      sendButton.setEnabled(true);
      return false;
    }
    
    boolean isTypeLocation = isAttachmentTypeLocation();
    if(isAttachmentTypeLocation())
    {
      MultimediaAttachmentPart locationData = attachmentHandler.getAttachmentAt(0);
      // A location is sent as text: "Hi" becomes "Hi " followed by the location's data URI; empty
      // text becomes the URI alone.
      if(text.length() > 0)
      {
        text = text + " " + locationData.getDataUri().toString();
      }
      else
      {
        text = locationData.getDataUri().toString();
      }
    }
    
    int carrierId = rbl.getCarrier();
    
    // A still-future draft date becomes the send date, so a scheduled message keeps its time.
    long date = System.currentTimeMillis();
    if(draftMessage != null && draftMessage.getDate() > System.currentTimeMillis())
    {
      date = draftMessage.getDate();
    }
    
    // The plain queue is used when there is no non-location attachment and either at most one
    // recipient or a carrier other than FRIENDS. Text to two recipients over FRIENDS, or any file
    // attachment, takes the attachment path below.
    if(!(attachmentHandler.hasAttachments() && !isTypeLocation) && 
        (conversation.getRecipients().size() <= 1 || carrierId != StaticConnector.FRIENDS.carrierId))
    {
      if(sendManager.queueMessage(text, conversation, carrierId, date))
      {
        // The carrier choice is remembered only when the user changed it and there is exactly one
        // recipient.
        if(rbl.isModified() && conversation.getRecipients().size() == 1)
        {
          RoutingUtil.saveCarrier(this, conversation, rbl.getCarrier());
        }
        
        onMessageSendComplete(conversation.getThreadId());
        
        attachmentHandler.clear();
        
        storeDraftMessage(0);
      }
      sendButton.setEnabled(true);
      return true;
    }
    
    // The non-cancelable progress dialog stays until the listener dismisses it. If queueing is
    // refused at once, it is dismissed below.
    final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.progress_sms_sending_text), true, false);
    
    if(!sendManager.queueMessage(text, conversation, carrierId, attachmentHandler.getDraftAttachment(), 
        attachmentHandler.getAttachments(), new OnMessageQueuedListener()
    {
      @Override
      public void onMessageQueued(SmsMmsMessage message)
      {
        // A null message leaves the activity open with its attachments. The draft is still stored,
        // and the dialog and button are reset.
        if(message != null)
        {
          if(rbl.isModified() && conversation.getRecipients().size() == 1)
          {
            RoutingUtil.saveCarrier(ComposeMessageActivity.this, conversation.getRecipients().get(0).getNumber(), 
                rbl.getCarrier(), true);
          }
          
          onMessageSendComplete(conversation.getThreadId());
          
          attachmentHandler.clear();
        }
        storeDraftMessage(0);
        try
        {
          progress.dismiss();
        }
        catch(Exception e)
        {
          if(logger.isDebugEnabled())
          {
            logger.debug("Couldn't dismiss progress: " + e.toString());
          }
        }
        sendButton.setEnabled(true);
      }
    }, date))
    {
      progress.dismiss();
      sendButton.setEnabled(true);
    }
    return true;
  }

  /**
   * Inflates the layout and finds the attachment slot views in order, so index i in every slot
   * array is the same slot. It also creates attachmentHandler, which the rest of onCreate needs.
   */
  public void setContentView()
  {
    setContentView(R.layout.compose_message_activity);
    initToolbar();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    attachmentLayout = findViewById(R.id.attachmentLayout);

    attachmentAddAnotherIconImage = (ImageView)findViewById(R.id.attachment_add_icon);
    attachmentAddAnotherIconImage.setImageDrawable(ThemeUtil.getTintDrawable(this, 
        getResources().getDrawable(R.drawable.ab_new_content), R.color.secondary_text_color, true));
    attachmentAddAnotherIconImage.setOnClickListener(this);
    attViews[0] = (ImageView)findViewById(R.id.att1);
    attViews[1] = (ImageView)findViewById(R.id.att2);
    attViews[2] = (ImageView)findViewById(R.id.att3);
    attViews[3] = (ImageView)findViewById(R.id.att4);
    
    outerAttViews[0] = (FrameLayout)findViewById(R.id.outerAtt1);
    outerAttViews[1] = (FrameLayout)findViewById(R.id.outerAtt2);
    outerAttViews[2] = (FrameLayout)findViewById(R.id.outerAtt3);
    outerAttViews[3] = (FrameLayout)findViewById(R.id.outerAtt4);
    
    progressViews[0] = (ProgressBar)findViewById(R.id.progress1);
    progressViews[1] = (ProgressBar)findViewById(R.id.progress2);
    progressViews[2] = (ProgressBar)findViewById(R.id.progress3);
    progressViews[3] = (ProgressBar)findViewById(R.id.progress4);

    attachmentSizeTextViews[0] = (TextView)findViewById(R.id.text1);
    attachmentSizeTextViews[1] = (TextView)findViewById(R.id.text2);
    attachmentSizeTextViews[2] = (TextView)findViewById(R.id.text3);
    attachmentSizeTextViews[3] = (TextView)findViewById(R.id.text4);

    outerAttIcon = (FrameLayout)findViewById(R.id.outerAttIcon);
    outerAttIcon.setOnClickListener(this);
    attachmentSeparatorLine = (View)findViewById(R.id.attachment_separator_line);
    topPanel = findViewById(R.id.topPanel);

    attachmentAddAnotherIconImage.setImageDrawable(ThemeUtil.getTintDrawable(this,
        getResources().getDrawable(R.drawable.ab_new_content), R.color.secondary_text_color,true));
    // Every slot gets a context menu and a click listener, which onClick uses to open that menu.
    for(View v : attViews)
    {
      registerForContextMenu(v);
      v.setOnClickListener(this);
    }

    attachmentHandler = new DraftAttachmentHandler(this, this);
  }

  /**
   * Keeps the draft's future schedule date; otherwise 0 means an unscheduled draft.
   */
  protected void storeDraftMessage()
  {
    long date = 0;
    if(draftMessage != null && draftMessage.getDate() > System.currentTimeMillis())
    {
      date = draftMessage.getDate();
    }
    storeDraftMessage(date);
  }

  /**
   * The tag set here is the state that onClick reads. Emoji shown gives TRUE with the keyboard up
   * and FALSE without it. Emoji hidden gives FALSE in landscape, so the button opens the keyboard,
   * and null in portrait, so it opens the panel.
   */
  public void updateAddEmoji(boolean showEmoji, boolean keyboardVisible, int orientation)
  {
    if(addEmoji != null)
    {
      if(showEmoji)
      {
        Drawable icon = keyboardVisible ? getResources().getDrawable(R.drawable.keyboard_icon) :
          getResources().getDrawable(R.drawable.keyboard_close);
        addEmoji.setImageDrawable(ThemeUtil.getTintDrawable(this, icon, R.color.secondary_text_color, false));
        addEmoji.setTag(keyboardVisible ? Boolean.TRUE : Boolean.FALSE);
      }
      else
      {
        Drawable icon;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
          icon = getResources().getDrawable(R.drawable.keyboard_icon);
        }
        else
        {
          icon = getResources().getDrawable(R.drawable.smiley_button);
        }
        addEmoji.setImageDrawable(ThemeUtil.getTintDrawable(this, icon, R.color.secondary_text_color, false));
        addEmoji.setTag(orientation == Configuration.ORIENTATION_LANDSCAPE ? Boolean.FALSE : null);
      }
    }
  }

  /**
   * Override point: returning false keeps the counter's visibility unchanged.
   */
  protected boolean updateCounterVisibility()
  {
    return true;
  }

  /**
   * Saves when there is a valid recipient and either isDraft accepts the text or a schedule date
   * is given. A scheduled message with empty text is therefore still kept. Otherwise an existing
   * draft is deleted. Either way the send button's schedule look is refreshed.
   */
  protected void storeDraftMessage(long date)
  {
    if(editor.getText() != null)
    {
      String body = editor.getText().toString();
      ArrayList<String> recipients = recipientsEditor.getValidNumbers(true);
      if(recipients.size() > 0 && (isDraft(body) || date > 0))
      {
        if(logger.isDebugEnabled())
        {
          logger.debug("save draft");
        }
        long threadId = MessageManager.getThreadIdFromCanonicalAddresses(this, recipients.toArray(new String[recipients.size()]));
        onSaveDraft(threadId);
        // The returned message replaces draftMessage, so the next save updates it rather than
        // adding a second draft.
        draftMessage = MessageUtil.saveDraftMessage(this, draftMessage, body, null, threadId, true, date);
      }
      else
      {
        if(draftMessage != null)
        {
          if(logger.isDebugEnabled())
          {
            logger.debug("delete draft");
          }
          MessageManager.deleteMessage(this, draftMessage, false);
          draftMessage = null;
        }
      }
      updateScheduleSendButton();
    }
  }
}
