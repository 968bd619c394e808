/*
 * Renders one SMS or MMS message as a row in a message list: a chat bubble holding an optional
 * sender or recipient prefix, subject, body with emoji and links, and the time, plus lock,
 * delivery, sending-progress, retry/cancel and MMS download controls. Children are bound in
 * onFinishInflate, and update() rebuilds the whole row from the current SmsMmsMessage. update()
 * calls updateContainerLayout, which restyles the row only when it switches between incoming and
 * outgoing. onMeasure and onLayout then place the children: incoming rows run left to right from
 * the avatar, and outgoing rows run right to left from the bubble. The theme stored by applyTheme
 * is read by both update and updateContainerLayout, so it should be applied before the first
 * message is shown.
 */
package com.zenmevia.android.lib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.provider.Telephony.Sms;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.messaging.DownloadMmsTask;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageSendService;
import com.zenmevia.android.lib.messaging.MessageSyncEntry;
import com.zenmevia.android.lib.messaging.RoutingButtonListener;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.attachment.AttachmentUploadService;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.lib.domain.MessageOutbox;
import com.zenmevia.android.lib.messaging.outbox.MessageOutboxDb;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.theme.Themeable;
import com.zenmevia.android.lib.util.EmojiParser;
import com.zenmevia.android.lib.util.MessageSyncUtil;
import com.zenmevia.android.lib.util.MessageViewUtil;
import com.zenmevia.android.lib.util.PendingMessagesUtil;

import org.apache.log4j.Logger;

/**
 * One listener serves all child controls; onClick tells them apart by comparing the clicked view
 * with the stored child fields, or by id for the lazily inflated download button.
 */
@SuppressLint("NewApi")
public class MessageListItemView extends LinearLayout implements View.OnClickListener, Themeable {
   
   private static Logger logger = Logger.getLogger(MessageListItemView.class);
   
   /**
    * Read once when the class loads, through App.getContext(), so the application context must
    * already exist by then; it decides whether a merely sent message gets a status icon in
    * update().
    */
   private static final boolean SHOW_STATUS_SENT = App.getContext().getResources().getBoolean(R.bool.show_status_sent);
   
   private ImageView imageViewAvatar;
   private ImageView imageViewLocked;
   private ImageView imageViewLockedIn;
   private TextView textViewText;
   /**
    * Passed to every contact lookup in update() and needed for an avatar to show; it must be set
    * before update() runs, which includes before setMessage.
    */
   private boolean avatarEnabled;
   private ImageView imageDelivery;
   private ImageButton cancelButton;
   private ImageButton retryButton;
   private ImageView sendingFailedImage;
   private View progress;
   /**
    * Set by showStatusView: true for outgoing rows, where it keeps update() from showing the
    * avatar.
    */
   private boolean noAvatar = false;
   private boolean isGroupChat = false;
   /**
    * When true, sent messages get a "recipient" prefix naming the address they went to.
    */
   private boolean multipleRecipients;
   private SmsMmsMessage message;
   private Contact contact = null;
   private boolean dataMissing = false;
   /**
    * Outbox row of the current SMS, filled by update(); when non-null, cancel and resend go
    * through MessageSendService instead of the attachment upload service.
    */
   private MessageOutbox outbox = null;
   private MultimediaAttachmentsView attachmentsView;
   private LinearLayout containerView;
   private LinearLayout statusView;
   private LinearLayout statusRightView;
   
   private int messageTextColor;
   /**
    * Colour of the time span appended at the end of the text; set by updateContainerLayout for
    * each direction.
    */
   private int messageDateColor;
   
   private MysmsTheme theme;
   
   private View cancelLayout;
   
   /**
    * Null until the first update(), which lets updateContainerLayout tell the first call apart
    * from a call with an unchanged direction; onLayout reads it to choose the side.
    */
   private Boolean isInbox;
   /**
    * Upload attachment, looked up only for status 32; onClick checks its error code when retry is
    * pressed.
    */
   private MultimediaAttachment attachment = null;
   private Button downloadButton;
   private TextView downloadingLabel;

   /**
    * Extra pixels between lines that the emoji spans are given so they fit the line height; 0 if
    * it can't be measured.
    */
   private int lineSpacing = 0;
   
   public MessageListItemView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   /**
    * Programmatic constructor: the message is set before inflating, so the explicit
    * onFinishInflate call below binds the children and immediately runs update().
    */
   public MessageListItemView(Context context, SmsMmsMessage message) {
      super(context);
      this.message = message;
      inflate(context, R.layout.message_list_item_view, this);
      
      // if initialization did happen on inflate update view
      onFinishInflate();
   }
   
   @Override
   protected void onFinishInflate() {
      super.onFinishInflate();
      
      containerView = (LinearLayout)findViewById(R.id.container);
      statusView = (LinearLayout)findViewById(R.id.status);
      statusRightView = (LinearLayout)findViewById(R.id.status_in);
      imageViewAvatar = (ImageView)findViewById(R.id.avatar);
      imageViewAvatar.setOnClickListener(this);
      textViewText = (TextView)findViewById(R.id.text);
      imageViewLocked = (ImageView)findViewById(R.id.locked);
      imageViewLockedIn = (ImageView)findViewById(R.id.locked_in);
      imageDelivery = (ImageView)findViewById(R.id.delivery);
      cancelLayout = findViewById(R.id.cancelLayout);
      cancelButton = (ImageButton)findViewById(R.id.cancel);
      retryButton = (ImageButton)findViewById(R.id.retry);
      
      cancelButton.setOnClickListener(this);
      retryButton.setOnClickListener(this);
      
      sendingFailedImage = (ImageView)findViewById(R.id.sendingFailed);
      progress = findViewById(R.id.progress);
      attachmentsView = (MultimediaAttachmentsView)findViewById(R.id.multimediaAttachments);
      
      // Starting value only; updateContainerLayout replaces it with the colour for the message's
      // direction.
      messageTextColor = getResources().getColor(R.color.message_list_text_color);
      
      textViewText.setClickable(false); 
      
      try {
         // Line height minus the font's recommended line spacing (getFontMetrics(null) returns
         // that spacing). For example, a line height of 40 and a font spacing of 36 give 4. Any
         // failure falls back to 0.
         lineSpacing = (int)(textViewText.getLineHeight() - textViewText.getPaint().getFontMetrics(null));
      } catch (Exception e) {
         lineSpacing = 0;
      }
      
      // The XML constructor leaves message null, so a view inflated from a layout renders nothing
      // until setMessage is called.
      if (message != null) {
         update();
      }
   }
   
   public SmsMmsMessage getMessage() {
      return message;
   }

   /**
    * A non-null message is required, because equals is called on it. A different message gets a
    * full rebuild. An equal one only has its lock icons refreshed, which keeps a rebind cheap.
    */
   public void setMessage(SmsMmsMessage message) {
      if (!message.equals(this.message)) {
         this.message = message;
         update();
         // Runs after update(), so messageTextColor already holds the colour for this message's
         // direction.
         attachmentsView.setMessage(message, messageTextColor);
      }
      else {
         if (message.isLocked()) {
            if (message.getFolder()==Sms.MESSAGE_TYPE_INBOX) {
               imageViewLockedIn.setVisibility(View.VISIBLE);
            }
            else {
               imageViewLocked.setVisibility(View.VISIBLE);
               // A locked outgoing row hides the delivery image when it has no drawable, so no
               // empty slot is left beside the lock.
               if (imageDelivery.getDrawable()==null) {
                  imageDelivery.setVisibility(View.GONE);
               }
            }
         }
         else {
            if (message.getFolder()==Sms.MESSAGE_TYPE_INBOX) {
               imageViewLockedIn.setVisibility(View.GONE);
            }
            else {
               imageViewLocked.setVisibility(View.GONE);
            }
         }
      }
      // The checked background is refreshed in both branches, because selection can change without
      // the message changing.
      updateCheckedState();
   }
   
   public void setAvatarEnabled(boolean avatarEnabled) {
      this.avatarEnabled = avatarEnabled;
   }
   
   public void setMultipleRecipients(boolean multipleRecipients) {
      this.multipleRecipients = multipleRecipients;
   }
   
   @Override
   public void onClick(View v) {
      // Cancel has three paths. An MMS is deleted outright. An SMS with an outbox row has its send
      // cancelled. Anything else is treated as an upload and cancelled by message id.
      if (v.equals(cancelButton)) {
         if (message.isTypeMms()) {
            MessageManager.deleteMessage(getContext(), message, true);
         }
         else if (outbox != null) {
            MessageSendService.cancelSend(message, outbox);
         }
         else {
            AttachmentUploadService.cancelMessage(getContext(), message.getId());
         }
      }
      else if (v.equals(imageViewAvatar)) {
         // Only the avatars of incoming messages react to clicks; the avatar of a sent message
         // does nothing.
         if (message.getFolder() == Sms.MESSAGE_TYPE_INBOX) {
            MessageViewUtil.handleContactClickAction(getContext(), contact, null);
         }
      }
      else if (v.equals(retryButton)) {
         // MMS retry: the message is rescheduled and set to status 33, which update() shows with
         // the progress spinner. The status is stored before update() so the row and the database
         // agree, and then pending processing is started.
         if (message.isTypeMms()) {
            PendingMessagesUtil.rescheduleUnsentMessage(getContext(), message);
            // reset status to try again.
            message.setDeliveryStatus(33);
            MessageManager.updateMessage(getContext(), message);
            update();
            PendingMessagesUtil.processPendingMessages(getContext(), true);
         }
         else if (attachment != null && attachment.getErrorCode() == 99998) { 
            Intent intent = new Intent("com.zenmevia.android.lib.multimedia.RETRY_MESSAGE");
            intent.putExtra("messageId", attachment.getMessageId());
            getContext().sendBroadcast(intent);
         }
         else {
            // The tag holds the origin from the sync entry that update() stored. When it is null,
            // no routing choice is offered and the click does nothing.
            final Integer oldCarrier = (Integer)retryButton.getTag();
            if (oldCarrier != null) {
               RoutingButtonListener.selectRouting(getContext(), message.getBody(), message.getThreadId(), oldCarrier, false, new RoutingButtonListener.RoutingCallback() {
                  
                  @Override
                  public void onCarrierSelected(int carrier, String carrierName, int planType) {
                     // An SMS with an outbox row is resent. Its date is moved to now and its
                     // status set to 35, which update() shows as progress with only the cancel
                     // button. Other messages are sent again through the attachment upload service
                     // with the chosen carrier.
                     if (outbox != null) {
                        // reset the date to try again.
                        message.setDate(System.currentTimeMillis());
                        message.setDeliveryStatus(35);
                        MessageManager.updateMessage(getContext(), message);
                        update();
                        MessageSendService.startResendMessages();
                     }
                     else {
                        AttachmentUploadService.sendMultimediaMessageUI(getContext(), message.getId(), carrier);
                     }
                  }
               });
            }
         }
      }
      else {
         try {
            // The download button is matched by id, because it exists only after
            // inflateDownloadControls. The label is swapped in at once, before the task finishes.
            if (v.getId() == R.id.btn_download_msg) {
               downloadingLabel.setVisibility(View.VISIBLE);
               downloadButton.setVisibility(View.GONE);
               DownloadMmsTask task = new DownloadMmsTask(getContext());
               task.execute(new SmsMmsMessage[] { message });
            }
         } catch (Exception e) {
            logger.error("click action failed: no app installed that can be launched", e);
         }
      }
   }
   
   /**
    * Rebuilds the whole row in a fixed order: direction styling, contact and avatar, lock icon,
    * delivery and sending controls, and finally the spanned text. updateContainerLayout must run
    * first, because it sets noAvatar and the colours that the later steps read.
    */
   public void update() {
      boolean isInbox = message.getFolder() == Sms.MESSAGE_TYPE_INBOX;
      updateContainerLayout(isInbox);
      contact = null;
      String body = message.getBody();
      // Group chats are recognised from the message address; the check changes both how the body
      // is parsed and whether a name prefix and avatar appear.
      isGroupChat = App.getContactManager().isAddressGroupChat(message.getAddress());
      if (message.getFolder() == Sms.MESSAGE_TYPE_INBOX) {
         if (isGroupChat) {
            // Incoming group messages carry the sender before the first ": ". For "Bob: see you",
            // the contact is looked up for "Bob" and the body becomes "see you". A body that
            // starts with ": " gives position 0 and is left unsplit with no contact.
            int seperatorPos = body != null ? body.indexOf(": ") : -1;
            if (seperatorPos > 0) {
               contact = App.getContactManager().getContact(body.substring(0, seperatorPos), avatarEnabled);
               body = body.substring(seperatorPos + 2);
            }
         } 
         else if (message.getAddress() != null) {
            contact = App.getContactManager().getContact(message.getAddress(), avatarEnabled);
         }
      }
      else {
         // Outgoing rows always use the account owner's own contact.
         contact = App.getAccountManager().getMe();
      }
      
      // An avatar appears only in a group chat with avatars enabled, a resolved contact and an
      // incoming row (noAvatar false). Otherwise it is hidden, overriding the visibility set by
      // showStatusView.
      if (isGroupChat && avatarEnabled && contact != null && !noAvatar) {
         if (contact.getAvatar()!=null) {
            imageViewAvatar.setImageBitmap(contact.getAvatar());
         }
         else {
            if (contact.isGroupChat()) {
               MysmsTheme.setImage(imageViewAvatar, theme, R.attr.avatarGroupDrawable, R.drawable.ic_contact_group_picture);
            }
            else {
               MysmsTheme.setImage(imageViewAvatar, theme, R.attr.avatarDefaultDrawable, R.drawable.ic_contact_picture);
            }
         }
         imageViewAvatar.setVisibility(View.VISIBLE);
      }
      else {
         imageViewAvatar.setVisibility(View.GONE);
      }
      
      // Incoming and outgoing rows keep separate lock icons, because they sit on opposite sides of
      // the bubble.
      if (message.isLocked()) {
         if (isInbox) {
            imageViewLockedIn.setVisibility(View.VISIBLE);
         }
         else {
            imageViewLocked.setVisibility(View.VISIBLE);
         }
      }
      else {
         if (isInbox) {
            imageViewLockedIn.setVisibility(View.GONE);
         }
         else {
            imageViewLocked.setVisibility(View.GONE);
         }
      }
      
      boolean deliveryFailed = false;
      boolean deliverySuccess = false;
      boolean sendingSuccess = false;
      
      // Status 128 shows the failed drawable and blocks the success icon further down. Status 0
      // marks delivery success. Any other status hides the image for now, though it may be shown
      // again at the success check below.
      if (message.getDeliveryStatus() == 128) {
         MysmsTheme.setImage(imageDelivery, theme, R.attr.messageListItemStatusFailedDrawable, R.drawable.sms_mms_failed);
         imageDelivery.setVisibility(View.VISIBLE);
         deliveryFailed = true;
      }
      else {
         if (message.getDeliveryStatus() == 0) {
            deliverySuccess = true;
         }
         else {
            imageDelivery.setVisibility(View.GONE);
         }
      }
      
      // Statuses 32 to 35 each select one of the branches below, and any of them shows the
      // cancel/retry area.
      final boolean showUploading = message.getDeliveryStatus() == 32;
      final boolean showSending = message.getDeliveryStatus() == 33;
      final boolean showSendingFailed = message.getDeliveryStatus() == 34;
      final boolean showResending = message.getDeliveryStatus() == 35;
      cancelLayout.setVisibility(showResending ||  showUploading || showSending || showSendingFailed ? View.VISIBLE : View.GONE);
      
      if ((showUploading || showSending || showSendingFailed || showResending) && message != null) {
         attachment = null;
         // Statuses 33 and 34 share one branch, and failure is shown for 34. For an SMS, failure
         // is also shown for 33 when its outbox row is FAILED; the row is cached in outbox for
         // onClick. The spinner is shown otherwise.
         if (showSending || showSendingFailed) {
            boolean showError = showSendingFailed;
            if (message.isTypeSms()) {
               outbox = MessageOutboxDb.get(message.getId());
               showError = showError || (outbox != null && outbox.getStatus() == MessageOutbox.Status.FAILED);
            }
            progress.setVisibility(showError ? View.GONE : View.VISIBLE);
            imageDelivery.setVisibility(View.GONE);
            sendingFailedImage.setVisibility(showError ? View.VISIBLE : View.GONE);
            cancelButton.setVisibility(showError ? View.VISIBLE : View.GONE);
            retryButton.setVisibility(showError ? View.VISIBLE : View.GONE);
            MessageSyncEntry msgEntry = MessageSyncUtil.getMessage(getContext(), message);
            // Stores the sync entry's origin for the retry click's routing choice; null when the
            // message has no sync entry.
            retryButton.setTag(msgEntry == null ? null : Integer.valueOf(msgEntry.getOrigin()));
         }
         else if(showResending) {
            progress.setVisibility(View.VISIBLE);
            imageDelivery.setVisibility(View.GONE);
            sendingFailedImage.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
         }
         else {
            outbox = null;
            attachment = MultimediaAttachment.getAttachment(getContext(), message.getId());
            if (attachment == null) {
               dataMissing = true;
               progress.setVisibility(View.GONE);
               sendingFailedImage.setVisibility(View.VISIBLE);
               cancelButton.setVisibility(View.GONE);
               retryButton.setVisibility(View.GONE);
            }
         }
      }
      else {
         sendingSuccess = true;
         outbox = null;
         attachment = null;
      }
      
      // Status 0 always also counts as sent, so with SHOW_STATUS_SENT on it gets the combined
      // sent-and-delivered drawable, and with it off, the delivered drawable. A sent status that
      // isn't 0, with the flag on, also uses the delivered drawable.
      if (!deliveryFailed && ((sendingSuccess && SHOW_STATUS_SENT) || deliverySuccess)) {
         imageDelivery.setVisibility(View.VISIBLE);
         if (deliverySuccess && sendingSuccess && SHOW_STATUS_SENT) {
            imageDelivery.setImageResource(R.drawable.status_sent_delivered_drawable);
         }
         else {
            MysmsTheme.setImage(imageDelivery, theme, R.attr.messageListItemStatusDeliveredDrawable, R.drawable.sms_mms_delivered);
         }
      }
      
      boolean subjectAndBodyEmpty = true;
      SpannableStringBuilder text = new SpannableStringBuilder();
      
      if (contact != null) {
         boolean append = false;
         // In a multi-recipient conversation, a sent SMS, or a sent MMS with a single address (no
         // ";"), is prefixed with its recipient's name through a string resource. Group chats use
         // the sender's name instead.
         if ((multipleRecipients) && (message.getFolder() == Sms.MESSAGE_TYPE_SENT) && 
               (message.isTypeSms() || 
                  (message.getAddress() != null && !message.getAddress().contains(";")))) {
            Contact msgContact = App.getContactManager().getContact(message.getAddress(), false);
            String msgTmp = getContext().getString(R.string.message_group_recipient_text, msgContact.getName());
            text.append(msgTmp);
            append = true;
         }
         else if (isGroupChat) {
            text.append(contact.getName());
            append = true;
         }
         if (append) {
            // The prefix is bolded. For incoming messages it also becomes a clickable span that
            // opens the contact, and ": " is appended outside both spans.
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Color.BLACK);            
            if (message.getFolder() == Sms.MESSAGE_TYPE_INBOX) {
               text.setSpan(new NonUnderlinedClickableSpan() {
                  @Override
                  public void onClick(View v) {
                     MessageViewUtil.handleContactClickAction(getContext(), contact, null);
                  }
               }, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text.append(": ");      
         }
      }

      if (message.getSubject() != null) {
         text.append(message.getSubject());
         subjectAndBodyEmpty = false;
      }

      // For type 1 with MMS message type 130, the body is replaced by the download controls; the
      // subject is still shown.
      if (message.getType() == 1 && 130 == message.getMmsMessageType()) {
         bindDownloadControls();
      } 
      else {
         hideDownloadControls();
         // The body is separated from a subject by " - ". Multimedia links are stripped first.
         // Numbers are then turned into contact spans, emoji spans are added using lineSpacing,
         // and finally web, email and map links are added on top.
         if (body != null) {
            if (!subjectAndBodyEmpty) {
               text.append(" - ");
            }
            body = MultimediaAttachment.removeMultimediaLinks(body);
            CharSequence replacedNumbers = MessageViewUtil.replaceNumbersWithContactsSpanable(getContext(), body, false);
            final CharSequence emojiSpan = EmojiParser.addEmojiSpans(getContext(), replacedNumbers, lineSpacing);
            // Add embedded links to the emoji span
            Linkify.addLinks((Spannable) emojiSpan, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
            text.append(emojiSpan);
            subjectAndBodyEmpty = false;
         }
      }
      
      // The space before the time appears only when some text precedes it, so an empty message
      // shows the time alone.
      if (!subjectAndBodyEmpty) {
         text.append(" ");
      }

      // The time follows the device's 12/24-hour setting. The colour and 0.8 size spans cover the
      // last messageLeadText.length() characters: in "hi 10:15", that is the five characters of
      // "10:15".
      String messageLeadText = DateFormat.getTimeFormat(getContext()).format(message.getDate());
      ForegroundColorSpan styleTypeSpan = new ForegroundColorSpan(messageDateColor);
      text.append(messageLeadText);
      text.setSpan(styleTypeSpan, text.length() - messageLeadText.length(), text.length(), 0);
      text.setSpan(new RelativeSizeSpan(0.8f), text.length() - messageLeadText.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      
      textViewText.setText(text);
   }
   
   /**
    * A themed listSelectedDrawable overrides the default selected background. An unchecked row has
    * its background cleared, while the override below keeps its padding.
    */
   public void updateCheckedState() {
      Drawable defaultSelected =  getResources().getDrawable(R.drawable.list_selected_holo_light);
      if (theme != null) {
         Drawable themeSelected = theme.getDrawable(R.attr.listSelectedDrawable);
         if (themeSelected != null) {
            defaultSelected = themeSelected;
         }
      }
      setBackgroundDrawable(message.isChecked() ? defaultSelected : null);
   }
   
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // The row always takes the full width it is offered; only its height comes from the
      // children.
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int availableWidth = width - getPaddingLeft() - getPaddingRight();

      if (imageViewAvatar.getVisibility() != GONE) {
         // Measure the avatar.
         ViewGroup.LayoutParams avatarLayoutParams = imageViewAvatar.getLayoutParams();
         // The avatar is measured at exactly its layout-params size, and that width is taken off
         // the width left for the bubble.
         imageViewAvatar.measure(MeasureSpec.makeMeasureSpec(avatarLayoutParams.width, MeasureSpec.EXACTLY),
                                 MeasureSpec.makeMeasureSpec(avatarLayoutParams.height, MeasureSpec.EXACTLY));
         availableWidth -= imageViewAvatar.getMeasuredWidth();
      }

      // The bubble is capped at three quarters of the width left after the avatar. For example:
      // 1000 px wide with 20 px padding on each side leaves 960. An avatar of 100 leaves 860, and
      // 3/4 of that is 645. If status views of 80 and 60 are then subtracted, 720 remain, so the
      // bubble gets AT_MOST 645.
      int maxWidth3_4 = 3*availableWidth/4;
      
      int userSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
      if (statusView.getVisibility() != GONE) {
         statusView.measure(userSpec, userSpec);
         availableWidth -= statusView.getMeasuredWidth();
      }

      if (cancelLayout.getVisibility() != GONE) {
         cancelLayout.measure(userSpec, userSpec);
         availableWidth -= cancelLayout.getMeasuredWidth();
      }
      
      if (statusRightView.getVisibility() != GONE) {
         statusRightView.measure(userSpec, userSpec);
         availableWidth -= statusRightView.getMeasuredWidth();
      }
      
      // AT_MOST lets short messages give a narrow bubble instead of filling the allowed width.
      int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.min(availableWidth, maxWidth3_4), MeasureSpec.AT_MOST);

      containerView.measure(childWidthSpec, userSpec);
      // The height is the tallest of the bubble, the visible avatar and the visible cancel area,
      // plus vertical padding; the status views don't affect it.
      int height = containerView.getMeasuredHeight();
      if (imageViewAvatar.getVisibility() != GONE && height < imageViewAvatar.getMeasuredHeight()) {
         height = imageViewAvatar.getMeasuredHeight();
      }
      
      if (cancelLayout.getVisibility() != GONE && height < cancelLayout.getMeasuredHeight()) {
         height = cancelLayout.getMeasuredHeight();
      }
      
      height += getPaddingTop() + getPaddingBottom();
      
      setMeasuredDimension(width, height);
   }
   
   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      // Incoming rows are placed left to right: the avatar is aligned to the bottom, and the
      // bubble and statusRightView are aligned to the top.
      if (isInbox) {
         int statusRightEnd = 0;
         int childTop = getPaddingTop();
         int paddingLeft = getPaddingLeft();
         int childBottom = getMeasuredHeight() - getPaddingBottom();
         int childLeft = paddingLeft;
         if (imageViewAvatar.getVisibility() != GONE) {
            imageViewAvatar.layout(childLeft, childBottom - imageViewAvatar.getMeasuredHeight(), 
                                   childLeft + imageViewAvatar.getMeasuredWidth(), childBottom);
            childLeft += imageViewAvatar.getMeasuredWidth();
         }
         containerView.layout(childLeft, childTop, childLeft + containerView.getMeasuredWidth(), childTop + containerView.getMeasuredHeight());
         childLeft += containerView.getMeasuredWidth();
         if (statusRightView.getVisibility() != GONE) {
            statusRightEnd = childLeft + statusRightView.getMeasuredWidth();
            statusRightView.layout(childLeft, childTop, childLeft + statusRightView.getMeasuredWidth(), childTop + statusRightView.getMeasuredHeight());
         }
      }
      else {
         // Outgoing rows are placed right to left: first the bubble against the right padding,
         // then the cancel area, then the status view, all aligned to the top.
         int statusViewStart = 0, cancelViewStart = 0;
         int childTop = getPaddingTop();
         int childRight = getMeasuredWidth() - getPaddingRight();
         containerView.layout(childRight - containerView.getMeasuredWidth(), childTop, childRight, childTop + containerView.getMeasuredHeight());
         childRight -= containerView.getMeasuredWidth();
         if (cancelLayout.getVisibility() != GONE) {
            cancelViewStart = childRight - cancelLayout.getMeasuredWidth();
            cancelLayout.layout(cancelViewStart, childTop, childRight, childTop + cancelLayout.getMeasuredHeight());
            childRight -= cancelLayout.getMeasuredWidth();
         }
         if (statusView.getVisibility() != GONE) {
            statusViewStart = childRight - statusView.getMeasuredWidth();
            statusView.layout(childRight - statusView.getMeasuredWidth(), childTop, childRight, childTop + statusView.getMeasuredHeight());
         }
      }
   }
   
   @Override
   public void setBackgroundResource(int resid) {
      // Setting a background can replace the view's padding with the drawable's padding; the
      // padding is saved and restored so checking a row doesn't shift its content.
      Rect paddingRect = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
      super.setBackgroundResource(resid);
      setPadding(paddingRect.left, paddingRect.top, paddingRect.right, paddingRect.bottom);
   }
   
   @Override
   public void setBackgroundDrawable(Drawable d) {
      Rect paddingRect = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
      super.setBackgroundDrawable(d);
      setPadding(paddingRect.left, paddingRect.top, paddingRect.right, paddingRect.bottom);
   }
   
   private void updateContainerLayout(boolean isInbox) {
      // Restyles the row only on the first call or when the direction changes, so recycled rows of
      // the same direction skip this work. As a result, a theme set later takes effect here only
      // after the direction next changes.
      if (this.isInbox == null || isInbox != this.isInbox) {
         if (isInbox) {
            messageDateColor = getResources().getColor(R.color.message_list_incoming_date_color);
            messageTextColor = getResources().getColor(R.color.message_list_incoming_text_color);
            if (theme != null) {
               // With a theme, the text colour comes from the applied style and only the link,
               // attachment and date colours are set here. Without one, the resource colours are
               // used directly.
               theme.applyStyle(textViewText, R.attr.messageListItemIncomingTextStyle, R.styleable.messageListItemIncomingText);
               attachmentsView.setTextColor(theme.getTextColor(R.attr.messageListItemIncomingTextStyle, messageTextColor));
               messageDateColor = theme.getTextColor(R.attr.messageListItemIncomingDateStyle, messageDateColor);
               textViewText.setLinkTextColor(theme.getTextColor(R.attr.messageListItemIncomingTextStyle, messageTextColor));
            }
            else {
               textViewText.setTextColor(messageTextColor);
               attachmentsView.setTextColor(messageTextColor);
            }
            MysmsTheme.setViewBackground(containerView, theme, R.attr.messageListItemBubbleIncomingDrawable, R.drawable.bubble_incoming);
            // Outgoing rows have the status view on the left and no avatar, while incoming rows
            // are the reverse.
            showStatusView(false);
         }
         else {
            messageDateColor = getResources().getColor(R.color.message_list_outgoing_date_color);
            messageTextColor = getResources().getColor(R.color.message_list_text_color);
            if (theme != null) {
               theme.applyStyle(textViewText, R.attr.messageListItemTextStyle, R.styleable.messageListItemText);
               attachmentsView.setTextColor(theme.getTextColor(R.attr.messageListItemTextStyle, messageTextColor));
               messageDateColor = theme.getTextColor(R.attr.messageListItemDateStyle, messageDateColor);
               textViewText.setLinkTextColor(theme.getTextColor(R.attr.messageListItemTextStyle, messageTextColor));
            }
            else {
               textViewText.setTextColor(messageTextColor);
               attachmentsView.setTextColor(messageTextColor);
            }
            MysmsTheme.setViewBackground(containerView, theme, R.attr.messageListItemBubbleOutgoingDrawable, R.drawable.bubble_outgoing);
            showStatusView(true);
         }
         this.isInbox = isInbox;
      }
   }
   
   private void hideDownloadControls() {
      // The controls exist only after inflateDownloadControls has run, so nulls mean there is
      // nothing to hide.
      if (downloadButton != null)
         downloadButton.setVisibility(View.GONE);

      if (downloadingLabel != null)
         downloadingLabel.setVisibility(View.GONE);
   }
   
   private void bindDownloadControls() {
      final int state = message.getDownloadStatus();
      inflateDownloadControls();

      // Download status 129 shows the "downloading" label; every other state shows the download
      // button.
      if (state == 129) {
         downloadingLabel.setVisibility(View.VISIBLE);
         downloadButton.setVisibility(View.GONE);
      }
      else {
         downloadingLabel.setVisibility(View.GONE);
         downloadButton.setVisibility(View.VISIBLE);
      }
      
      // Set up click handler
      downloadButton.setOnClickListener(this);
   }
   
   private void inflateDownloadControls() {
      // downloadButton doubles as the flag that the stub is already inflated. Making the ViewStub
      // visible inflates it once, and its views are then found by id.
      if (downloadButton == null) {
         findViewById(R.id.mms_downloading_view_stub).setVisibility(View.VISIBLE);
         downloadButton = (Button)findViewById(R.id.btn_download_msg);
         downloadingLabel = (TextView) findViewById(R.id.label_downloading);
      }
   }
   
   private void showStatusView(boolean showStatusView) {
      // True for outgoing rows. Besides showing the left status view, it sets noAvatar and right
      // gravity. The avatar visibility set here is only a starting value, which update() decides
      // afterwards.
      noAvatar = showStatusView;
      setGravity(showStatusView ? Gravity.RIGHT : Gravity.LEFT);
      statusView.setVisibility(showStatusView ? View.VISIBLE : View.GONE);
      imageViewAvatar.setVisibility(showStatusView ? View.GONE : View.VISIBLE);
      statusRightView.setVisibility(showStatusView ? View.GONE : View.VISIBLE);
   }

   public boolean updateAttachments(String key) {
      // A null key returns false without touching the attachments view.
      if (key != null) {
         return attachmentsView.updateAttachments(key);
      }
      return false;
   }
   
   @Override
   public void applyTheme(MysmsTheme theme) {
      this.theme = theme;
      // The outgoing text style is applied whatever the direction; incoming rows get their own
      // style only through updateContainerLayout, so the theme should be set before the first
      // update().
      theme.applyStyle(textViewText, R.attr.messageListItemTextStyle, R.styleable.messageListItemText);
      theme.applyStyle(retryButton, R.attr.cancelButtonStyle, R.styleable.imageButton);
      theme.applyStyle(cancelButton, R.attr.cancelButtonStyle, R.styleable.imageButton);
      
      MysmsTheme.setImage(imageViewLocked, theme, R.attr.messageListItemLockedDrawable, R.drawable.locked);
      MysmsTheme.setImage(imageViewLockedIn, theme, R.attr.messageListItemLockedDrawable, R.drawable.locked);
      MysmsTheme.setImage(sendingFailedImage, theme, R.attr.messageListItemStatusFailedDrawable, R.drawable.sms_mms_failed);
      
      Drawable retry = getResources().getDrawable(R.drawable.retry);
      Drawable cancel = getResources().getDrawable(R.drawable.cancel);
      // The retry and cancel icons fall back to the bundled drawables when the theme has no
      // override for them.
      retryButton.setImageDrawable(MysmsTheme.getThemedDrawable(retry, theme, R.attr.retryDrawable));
      cancelButton.setImageDrawable(MysmsTheme.getThemedDrawable(cancel, theme, R.attr.cancelDrawable));
   }
   
}
