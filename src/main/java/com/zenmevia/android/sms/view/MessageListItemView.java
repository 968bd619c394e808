/*
 * Binds one SMS or MMS message to a list row. It lays the container out as plain or as an incoming
 * or outgoing bubble, sets avatar, lock and delivery icons, and shows send progress or failure for
 * pending messages. It also joins sender name, subject, body and time into one styled text, hands
 * that text to numbersView and builds attachment views. update fills in the message, outbox,
 * attachment and dataMissing fields that onClick and attachmentsView.setMessage then read, so
 * update runs first. avatarEnabled, conversationStyle and theme are only read inside update, so
 * they must be set before a message is bound.
 */
package com.zenmevia.android.sms.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.messaging.DownloadMmsTask;
import com.zenmevia.android.sms.messaging.MessageAttachment;
import com.zenmevia.android.sms.messaging.MessageSendService;
import com.zenmevia.android.sms.messaging.MessageSyncEntry;
import com.zenmevia.android.sms.messaging.RoutingButtonListener;
import com.zenmevia.android.sms.messaging.SmsMmsMessage;
import com.zenmevia.android.sms.messaging.attachment.AttachmentCache;
import com.zenmevia.android.sms.messaging.attachment.AttachmentUploadService;
import com.zenmevia.android.sms.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.sms.messaging.outbox.MessageOutbox;
import com.zenmevia.android.sms.messaging.outbox.MessageOutboxDb;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.Themeable;
import com.zenmevia.android.sms.util.ImageUtil;
import com.zenmevia.android.sms.util.MessageSyncUtil;
import com.zenmevia.android.sms.util.MessageViewUtil;
import com.zenmevia.android.sms.util.SmileyParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MessageListItemView extends LinearLayout implements View.OnClickListener, Themeable {

    private RelativeLayout outerView;
    private View containerView;
    private ImageView imageViewAvatar;
    private TextView textViewText;
    private ImageView imageViewLocked;
    private MessageListItemNumbersView numbersView;
    private ImageView imageDelivery;
    
    private LinearLayout statusView;
    
    private View cancelLayout;
    private Button cancelButton;
    private Button retryButton;
   
    private View progress;
    private View sendingFailed;
    private MultimediaAttachmentsView attachmentsView;
    
    /**
     * Null until the download stub is inflated; inflateDownloadControls uses that as its marker.
     */
    private Button downloadButton;
    private TextView downloadingLabel;
    
    private SmsMmsMessage message;
    
    private MysmsTheme theme;
    
    /**
     * Layout last applied by updateContainerLayout, kept so binds with the same direction and
     * style skip the work; starting at true and 0 means a first plain-style bind changes nothing.
     */
    private boolean containerStateIn = true;
    private int containerStateStyle;
    
    private boolean avatarEnabled;
    
    private int conversationStyle;
    
    /**
     * Set by update when a pending message has neither an outbox entry nor a multimedia
     * attachment; passed inverted to attachmentsView.setMessage.
     */
    private boolean dataMissing = false;
    
    /**
     * Both are set by update for pending messages and read by onClick to choose between the send
     * service and the upload service.
     */
    private MessageOutbox outbox = null;
    private MultimediaAttachment attachment = null;
    
    /**
     * Looked up lazily the first time a bound message has attachments.
     */
    private ViewGroup viewGroupAttachments;
    
    public MessageListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * The layout is inflated into this view as root, and the root itself is not inflated, so the
     * framework does not call onFinishInflate; it is called here to bind children and render the
     * message. At this point avatarEnabled is still false and conversationStyle 0.
     */
    public MessageListItemView(Context context, SmsMmsMessage message) {
        super(context);
        this.message = message;
        
        inflate(context, R.layout.message_list_item_view, this);
        onFinishInflate();
    }

    /**
     * Rows created from XML arrive here with message null, so rendering waits for setMessage.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        containerView = findViewById(R.id.container);
        imageViewAvatar = (ImageView) findViewById(R.id.avatar);     
        textViewText = (TextView) findViewById(R.id.text);
        imageViewLocked = (ImageView) findViewById(R.id.locked);
        imageDelivery = (ImageView) findViewById(R.id.delivery);
        
        outerView = (RelativeLayout) findViewById(R.id.outer);

        statusView = (LinearLayout) findViewById(R.id.status);
        
        cancelLayout = findViewById(R.id.cancelLayout);
        cancelButton = (Button) findViewById(R.id.cancel);      
        retryButton = (Button) findViewById(R.id.retry);
        cancelButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        progress = findViewById(R.id.progress);
        sendingFailed = findViewById(R.id.sendingFailed);
        
        attachmentsView = (MultimediaAttachmentsView) findViewById(R.id.multimediaAttachments);
        // attachmentsView gets the same retry, failure and progress views that update toggles for
        // pending sends.
        attachmentsView.init(retryButton, sendingFailed, progress);
        
        numbersView = (MessageListItemNumbersView) findViewById(R.id.numbersView);
        
        // Keeps the text view from consuming taps meant for the row.
        textViewText.setClickable(false);
        
        if(message != null) {
            update();
            attachmentsView.setMessage(message, !dataMissing);
        }
    }
    
    public SmsMmsMessage getMessage() {
        return message;
    }
    
    public void setMessage(SmsMmsMessage message) {
        // For an equal message only the lock icon is refreshed instead of a full rebuild; a new
        // message goes through update before attachmentsView because update sets dataMissing.
        if(message.equals(this.message)) {
            if(message.isLocked()) {
                imageViewLocked.setVisibility(VISIBLE);
            } else {
                imageViewLocked.setVisibility(GONE);
            }
        } else {
            this.message = message;
            update();
            attachmentsView.setMessage(message, !dataMissing);
        }
        updateCheckedState();
    }

    public void setAvatarEnabled(boolean avatarEnabled) {
        this.avatarEnabled = avatarEnabled;
    }

    public void setConversationStyle(int conversationStyle) {
        this.conversationStyle = conversationStyle;
    }

    @Override
    public void onClick(View view) {    
        // Cancel goes to the send service when update found an outbox entry; otherwise the
        // multimedia upload for this message id is cancelled.
        if(view.equals(cancelButton)) {
            if(outbox != null) {
                MessageSendService.cancelSend(message, outbox);
            } else {
                AttachmentUploadService.cancelMessage(getContext(), message.getId());
            }
        } else if(view.equals(retryButton)) {
            // Error code 99998 on the multimedia attachment sends a retry broadcast with the
            // message id; any other retry first lets the user choose a routing.
            if(attachment != null && attachment.getErrorCode() == 99998) {
                Intent retryIntent = new Intent("com.zenmevia.android.sms.multimedia.RETRY_MESSAGE");
                retryIntent.putExtra("messageId", attachment.getMessageId());
                getContext().sendBroadcast(retryIntent);
            } else {
                // The tag is the origin set by update from the sync entry; when none was found it
                // is null and the tap does nothing.
                final Integer originObject = (Integer) retryButton.getTag();
                if(originObject != null) {
                    RoutingButtonListener.selectRouting(getContext(), message.getBody(), message.getThreadId(), originObject, new RoutingButtonListener.RoutingCallback() {
                        @Override
                        public void onCarrierSelected(int carrierId, String carrierName, Bitmap carrierIcon, int defaultCarrierIconId, int[] defaultCarrierColor) {                            
                            // The chosen carrier id is used for a resend through the outbox or,
                            // without one, for a new multimedia send.
                            if(outbox != null) {                      
                                MessageSendService.resendMessage(getContext(), message, outbox, carrierId);
                            } else {
                                AttachmentUploadService.sendMultimediaMessageUI(getContext(), message.getId(), carrierId);
                            }
                        }
                    });
                }
            }
        } else {
            try {
                MessageAttachment attachment = null;
                String contentType = null;
                // Image, audio, video and vcard views carry their MessageAttachment as tag; this
                // row and text attachments carry none.
                if(view.getTag() instanceof MessageAttachment) {
                    attachment = (MessageAttachment) view.getTag();
                    if(attachment.getContentType() != null) {
                        contentType = attachment.getContentType();
                    }
                }
                
                if(view.getId() == R.id.attachment_image) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // A missing content type falls back to the wildcard of the category; NEW_TASK
                    // lets startActivity run from a non-Activity context and the read grant lets
                    // the chosen app open the content URI.
                    intent.setDataAndType(attachment.getUri(), contentType != null ? contentType : "image/*");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    
                    getContext().startActivity(Intent.createChooser(intent, null));
                } else if(view.getId() == R.id.attachment_audio) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(attachment.getUri(), contentType != null ? contentType : "audio/*");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    getContext().startActivity(Intent.createChooser(intent, null));
                } else if(view.getId() == R.id.attachment_video) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(attachment.getUri(), contentType != null ? contentType : "video/*");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    
                    getContext().startActivity(Intent.createChooser(intent, null));
                } else if(view.getId() == R.id.attachment_vcard) {
                    final Uri uri = attachment.getUri();
                    final File dir = AttachmentCache.ATTACHMENT_DIR;
                    
                    // copy the vcard to a temp file and open it from there
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                if(!dir.exists()) {
                                    dir.mkdirs();
                                }

                                File file = File.createTempFile("mms", ".vcf", dir);
                                Uri newUri = Uri.parse("file://" + file.getAbsolutePath());
                                OutputStream outputStream = new FileOutputStream(file);
                                file.createNewFile();
                                InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
                                
                                byte[] buffer = new byte[1024];
                                int bytesRead = 0;
                                while((bytesRead = inputStream.read(buffer)) > 0) {
                                   outputStream.write(buffer, 0, bytesRead);
                                }
                                outputStream.close();
                                
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(newUri, "text/x-vCard".toLowerCase());
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                getContext().startActivity(Intent.createChooser(intent, null));
                            } catch (Exception ex) {
                                App.error("failed to open vcard", ex);
                            }
                        }
                    };

                    thread.start();
                } else if(view.getId() == R.id.btn_download_msg) {
                    // The label replaces the button at once, before the download task runs.
                    downloadingLabel.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.GONE);
                    DownloadMmsTask task = new DownloadMmsTask(getContext());
                    task.execute(new SmsMmsMessage[] {message});
                } else if(view.equals(this) || view.getId() == R.id.attachment_text) {
                    // A tap on the row uses the URL spans of the message text; a tap on a text
                    // attachment uses those of that TextView.
                    MessageViewUtil.handleMessageOnClickAction(getContext(), view.equals(this) ? textViewText.getUrls() : ((TextView)view).getUrls());
                }
            } catch (Exception e) {
                // Any failure in these branches, for example no app to launch, is logged and the
                // tap is dropped.
                App.error("click action failed: no app installed that can be launched", e);
            }
        }
    }

    /**
     * Rebuilds the row from message, which must be set; outbox, attachment and dataMissing are
     * recomputed on each call.
     */
    public void update() {
        updateContainerLayout(message.getFolder() == 1);
        
        // avatar
        Contact contact = null;
        // Folder 1 shows the contact for the message address, loading its avatar only when avatars
        // are enabled; other folders show the account's own contact.
        if(message.getFolder() == 1) {
            if(message.getAddress() != null) {
                // show contact of sender
                contact = App.getContactManager().getContact(message.getAddress(), avatarEnabled);
            }
        } else {
            contact = App.getAccountManager().getMe();
        }
        // The avatar shows only when enabled and a contact exists, using the theme's default image
        // if the contact has none.
        if(avatarEnabled && contact != null) {
            if(contact.getAvatar() != null) {
                imageViewAvatar.setImageBitmap(contact.getAvatar());
            } else {
                MysmsTheme.setImage(imageViewAvatar, theme, R.attr.avatarDefaultDrawable, R.drawable.ic_contact_picture);
            }
            imageViewAvatar.setVisibility(VISIBLE);
        } else {
            imageViewAvatar.setVisibility(GONE);
        }
        
        // locked
        if(message.isLocked()) {
            imageViewLocked.setVisibility(VISIBLE);
        } else {
            imageViewLocked.setVisibility(GONE);
        }
        
        // status
        if(message.getDeliveryStatus() == 128) {
            MysmsTheme.setImage(imageDelivery, theme, R.attr.messageListItemStatusFailedDrawable, R.drawable.sms_mms_failed);
            imageDelivery.setVisibility(VISIBLE);
        } else if(message.getDeliveryStatus() == 0) {
            MysmsTheme.setImage(imageDelivery, theme, R.attr.messageListItemStatusDeliveredDrawable, R.drawable.sms_mms_delivered);
            imageDelivery.setVisibility(VISIBLE);
        } else {
            imageDelivery.setVisibility(GONE);
        }
              
        // Statuses 32, 33 and 34 count as pending and show the cancel area.
        boolean pending = message.getDeliveryStatus() == 32
                || message.getDeliveryStatus() == 33
                || message.getDeliveryStatus() == 34;
        
        cancelLayout.setVisibility(pending ? VISIBLE : GONE);
        
        // message outbox
        dataMissing = false;
        if(pending && message != null) {
            outbox = MessageOutboxDb.get(message.getId());
            attachment = null;
            // With an outbox entry, progress shows until its status is FAILED; then the failure
            // view with cancel and retry takes its place.
            if(outbox != null) {
                boolean failed = outbox.getStatus() == MessageOutbox.Status.FAILED;
                progress.setVisibility(failed ? GONE : VISIBLE);
                sendingFailed.setVisibility(failed ? VISIBLE : GONE);
                cancelButton.setVisibility(failed ? VISIBLE : GONE);
                retryButton.setVisibility(failed ? VISIBLE : GONE);
                MessageSyncEntry sent = MessageSyncUtil.getMessage(getContext(), message);
                // This origin is what the retry click later passes to routing selection.
                retryButton.setTag(sent == null ? null : sent.getOrigin());
            } else {
                // Without an outbox entry the message is handled as a multimedia send. If no
                // attachment row exists either, the failure view shows with no buttons and
                // dataMissing is set. With an attachment these views are left for attachmentsView.
                attachment = MultimediaAttachment.getAttachment(getContext(), message.getId());
                if(attachment == null) {
                    dataMissing = true;
                    progress.setVisibility(GONE);
                    sendingFailed.setVisibility(VISIBLE);
                    cancelButton.setVisibility(GONE);
                    retryButton.setVisibility(GONE);
                }
            }
        } else {
            // Cleared so onClick cannot act on the outbox or attachment of an earlier pending
            // message.
            outbox = null;
            attachment = null;
        }
        
        // content
        SpannableStringBuilder sb = new SpannableStringBuilder();
        
        // sender/receiver
        boolean spaceAdded = true;
        if(contact != null) {
            sb.append(contact.getName());
        }
        // The bold span covers only the name, because it is set before ": " is appended; with no
        // contact it covers nothing.
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), -16777216);
        sb.append(": ");
        
        // subject
        if(message.getSubject() != null) {
            sb.append(message.getSubject());
            spaceAdded = false;
        }
        
        // Mms control
        if(message.getType() == 1 && 
                130 == message.getMmsMessageType()) {
            bindDownloadControls();
        } else {
            // no mms download pending, hide the control views
            hideDownloadControls();
            
            // body
            if(message.getBody() != null) {
                if(!spaceAdded) {
                    sb.append(" - ");
                }
                                
                // Multimedia links are stripped before smileys and links are added; phone numbers
                // are not linkified here because numbersView marks them afterwards.
                String body = MultimediaAttachment.removeMultimediaLinks(message.getBody());
                
                SpannableString ss = new SpannableString(SmileyParser.addSmileySpans(getContext(), body));
                Linkify.addLinks(ss, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
                sb.append(ss);
                
                spaceAdded = false;
            }
        }
        
        // timestamp
        if(!spaceAdded) {
            sb.append("\n");
        }
        // Uses the device's time format setting.
        sb.append(DateFormat.getTimeFormat(getContext()).format(message.getDate()));
        
        // set
        textViewText.setText(sb);
        
        // numbers
        numbersView.parseText(textViewText, true);
        
        // attachments
        if(message.hasAttachments()) {
            if(viewGroupAttachments == null) {
                viewGroupAttachments = (ViewGroup) findViewById(R.id.attachments);
            }        
            // Cleared on each bind so views from an earlier message do not pile up.
            viewGroupAttachments.removeAllViews();
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            // Weight 1 with full width lets the text and image column take the space left by the
            // audio, video and vcard column.
            LinearLayout leftLayout = new LinearLayout(getContext());
            leftLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
            leftLayout.setOrientation(LinearLayout.VERTICAL);
            
            LinearLayout rightLayout = new LinearLayout(getContext());
            rightLayout.setOrientation(LinearLayout.VERTICAL);
            
            // Types outside 0 to 4 add no view.
            for(MessageAttachment tempAttachment : message.getAttachments()) {
                switch (tempAttachment.getType()) {
                case 0: {                    
                    // text
                    TextView textView = (TextView) layoutInflater.inflate(R.layout.message_list_item_attachment_text_view, leftLayout, false);
                    SpannableString ss = new SpannableString(SmileyParser.addSmileySpans(getContext(), tempAttachment.getText()));
                    Linkify.addLinks(ss, Linkify.ALL);
                    textView.setText(ss);
                    // No tag is set here; onClick reads the URL spans from this TextView itself.
                    textView.setOnClickListener(this);
                    leftLayout.addView(textView);
                    break;
                }
                case 1: {
                    // image
                    ImageView imageView = (ImageView) layoutInflater.inflate(R.layout.message_list_item_attachment_image_view, leftLayout, false);
                    // The thumbnail is created within this call, on the thread running update.
                    imageView.setImageBitmap(ImageUtil.createMmsThumbnail(getContext(), tempAttachment.getUri()));
                    imageView.setTag(tempAttachment);
                    imageView.setOnClickListener(this);
                    leftLayout.addView(imageView);
                    break;
                }   
                case 2: {
                    // audio
                    View audioView = layoutInflater.inflate(R.layout.message_list_item_attachment_audio_view, rightLayout, false);
                    audioView.setTag(tempAttachment);
                    audioView.setOnClickListener(this);
                    rightLayout.addView(audioView);
                    break;
                }
                case 3: {               
                    // video
                    View videoView = layoutInflater.inflate(R.layout.message_list_item_attachment_video_view, rightLayout, false);
                    videoView.setTag(tempAttachment);                                
                    videoView.setOnClickListener(this);
                    rightLayout.addView(videoView);
                    break;
                }
                case 4: {
                    // vcard
                    View vcardView = layoutInflater.inflate(R.layout.message_list_item_attachment_vcard_view, rightLayout, false);
                    vcardView.setTag(tempAttachment);
                    vcardView.setOnClickListener(this);
                    rightLayout.addView(vcardView);
                    break;
                }
                }
            }
            
            // An empty column is not added, so it takes no space.
            if(leftLayout.getChildCount() > 0) {
                viewGroupAttachments.addView(leftLayout);
            }
            
            if(rightLayout.getChildCount() > 0) {
                viewGroupAttachments.addView(rightLayout);
            }
                
            viewGroupAttachments.setVisibility(VISIBLE);
        } else if(viewGroupAttachments != null) {
            viewGroupAttachments.setVisibility(GONE);
        }
    }
    
    public void updateCheckedState() {
        // 0 removes the selection background.
        setBackgroundResource(message.isChecked() ? R.drawable.list_selected_holo_light : 0);
    }
    
    /**
     * Reapplies layout only when direction or style differs from the last call. Example: with the
     * defaults true and 0, conversationStyle 2 and an incoming message, the style differs. So the
     * incoming bubble is set and the status moves right, and the state becomes true and 2.
     */
    private void updateContainerLayout(boolean in) {        
        if(conversationStyle == 0) {
            // plain style
            if(containerStateIn != in) {
                containerStateIn = true;
            }         
            // Plain style drops the bubble background only when switching from another style; the
            // status position is not touched.
            if(containerStateStyle != conversationStyle) {
                containerView.setBackgroundDrawable(null);
                containerStateStyle = conversationStyle;
            }
        } else {
            // bubble style
            if(containerStateIn != in || containerStateStyle != conversationStyle) {
                if(in) {
                    MysmsTheme.setViewBackground(containerView, theme, R.attr.messageListItemBubbleIncomingDrawable, R.drawable.bubble_mysms_style_gray);
                    showStatusView(false);
                } else {
                    MysmsTheme.setViewBackground(containerView, theme, R.attr.messageListItemBubbleOutgoingDrawable, R.drawable.bubble_mysms_style_blue);
                    showStatusView(true);
                }
                containerStateIn = in;
                containerStateStyle = conversationStyle;
            }
        }
    }
    
    private void hideDownloadControls() {
        if(downloadButton != null) {
            downloadButton.setVisibility(View.GONE);
        }
        if(downloadingLabel != null) {
            downloadingLabel.setVisibility(View.GONE);
        }
    }
    
    /**
     * Status 129 shows the downloading label and any other status the button; inflation comes
     * first so both views exist, and the listener is set on every bind.
     */
    private void bindDownloadControls() { 
        int downloadStatus = message.getDownloadStatus();
        inflateDownloadControls();
        if(downloadStatus == 129) {
            // download in progress
            downloadingLabel.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
        } else {
            downloadingLabel.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
        }
        downloadButton.setOnClickListener(this);
    }
    
    private void inflateDownloadControls() {
        // Making the ViewStub visible inflates and replaces it, so its id is not found again; the
        // null check makes this happen once.
        if (downloadButton == null) {
            findViewById(R.id.mms_downloading_view_stub).setVisibility(View.VISIBLE);
            downloadButton = (Button) findViewById(R.id.btn_download_msg);
            downloadingLabel = (TextView) findViewById(R.id.label_downloading);
        }
    }
    
    /**
     * left true aligns the status view to the parent's left with right gravity and places the
     * container right of it against the right edge; false mirrors this. Passing 0 to addRule
     * clears a rule, so switching sides removes the old alignment.
     */
    private void showStatusView(boolean left) {
        int i = R.id.status;

        RelativeLayout.LayoutParams cParams = (RelativeLayout.LayoutParams) containerView.getLayoutParams();
        RelativeLayout.LayoutParams sParams = (RelativeLayout.LayoutParams) statusView.getLayoutParams();

        float scale = getResources().getDisplayMetrics().density;
        
        switch (conversationStyle) {
        case 2:
            // Style 2 reserves 50 dp, converted with the display density: at density 2.0 that is
            // 100 pixels.
            statusView.setMinimumWidth((int)(50*scale));
            break;
        default:
            statusView.setMinimumWidth(0);
            break;
        }
        
        sParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, left ? 1 : 0);
        sParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, left ? 0 : 1);
        
        statusView.setGravity(left ? Gravity.RIGHT : Gravity.LEFT);
        
        cParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, left ? 0 : 1);
        cParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, left ? 1 : 0);
        cParams.addRule(RelativeLayout.RIGHT_OF, left ? i : 0);
        cParams.addRule(RelativeLayout.LEFT_OF, left ? 0 : i);

        // The layout params were changed in place, so a new layout pass is requested on the outer
        // view.
        outerView.requestLayout();
    }

    public boolean updateAttachments(String attachmentKey) {
        // A null key returns false without calling attachmentsView.
        return attachmentKey != null ? attachmentsView.updateAttachments(attachmentKey) : false;
    }

    @Override
    public void applyTheme(MysmsTheme theme) {
        // Stored for update, which uses it for avatar, status and bubble drawables; those pick up
        // a new theme only on the next update.
        this.theme = theme;
        
        theme.applyStyle(textViewText, R.attr.messageListItemTextStyle, R.styleable.messageListItemText);
        
        attachmentsView.applyTheme(theme);
    }

}
