package com.zenmevia.android.lib.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactList;
import com.zenmevia.android.lib.contact.ContactManager;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.util.EmojiParser;
import com.zenmevia.android.lib.util.MessageViewUtil;
import com.zenmevia.android.theme.util.MessageDateFormatter;
import com.zenmevia.android.theme.util.ThemeUtil;

/**
 * List row showing one conversation: name, date, snippet, avatar, unread count, draft and error
 * markers. Rows are rebound to other conversations, so every setter must reset state it may have
 * set before.
 */
public class ConversationListItemView extends FrameLayout implements View.OnClickListener {

    public interface ClickEventListener {
        void onAvatarClick(long threadId);
    }
    
    private TextView textViewName;
    private TextView textViewDate;
    private TextView textViewText;
    private TextView textViewDraft;
    private View avatar;
    private TypingView avatarTyping;
    private View attachment;
    private ImageView imageViewAvatar;
    private ImageView imageViewStatus;
    private ImageView attachmentImage;
    private Conversation conversation;
    private ContactList recipients;
    private Contact contact;
    private TextView unreadCount;
    private AvatarRunnable avatarRunnable;
    private MessageDateFormatter formatter;
    private int unreadColor;
    private Typeface defaultTypeFaceName = null;
    private Typeface defaultTypeFaceText = null;

    private boolean showNumberType;

    private ClickEventListener clickEventListener;

    public ConversationListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Conversation getConversation() {
        return conversation;
    }

    @Override
    public void onClick(View view) {
        if (this.clickEventListener != null) {
            // Assumes setConversation has run; the avatar listener is set in onFinishInflate,
            // before any conversation may be bound.
            clickEventListener.onAvatarClick(conversation.getThreadId());
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.formatter = MessageDateFormatter.getInstance(getContext());
        // unreadColor is transparent, so unread rows get the same background as read ones; only
        // the bold type and count badge mark them.
        this.unreadColor = getResources().getColor(android.R.color.transparent);

        this.textViewName = (TextView)this.findViewById(R.id.name);
        this.textViewDate = (TextView)this.findViewById(R.id.date);
        this.textViewText = (TextView)this.findViewById(R.id.text);
        this.avatar = this.findViewById(R.id.avatar);
        this.imageViewAvatar = (ImageView)this.findViewById(R.id.avatarImage);
        this.avatarTyping = (TypingView)this.findViewById(R.id.avatarTyping);
        this.imageViewStatus = (ImageView)this.findViewById(R.id.status);
        this.textViewDraft = (TextView)this.findViewById(R.id.draft);
        this.attachment = this.findViewById(R.id.attachment);
        this.unreadCount = (TextView)this.findViewById(R.id.unreadCount);
        this.attachmentImage = (ImageView)this.findViewById(R.id.attachmentImage);

        this.textViewText.setClickable(false);
        this.avatar.setOnClickListener(this);
        this.imageViewAvatar.setImageBitmap(Contact.getDefaultAvatar(getContext()));
        this.unreadCount.setBackgroundDrawable(ThemeUtil.getTintDrawable(getResources().getDrawable(R.drawable.unread_count_background), getResources().getColor(R.color.alert_dialog_title_color)));
        this.unreadCount.setTextColor(getResources().getColor(R.color.window_background_color));

        // A conversation bound before inflation finished could not fill the child views then, so
        // it is drawn here.
        if(this.conversation != null) {
            update();
        }
    }

    public void setCheckMode(boolean flag) {
        textViewDate.setVisibility((flag) ? View.GONE : View.VISIBLE);
    }

    public void setClickEventListener(ClickEventListener clickEventListener) {
        this.clickEventListener = clickEventListener;
    }

    public void setConversation(Conversation conversation) {
        // A different thread needs names and avatar reloaded; the same thread only needs its
        // changing fields, which avoids restarting the avatar load.
        if(this.conversation == null || this.conversation.getThreadId() != conversation.getThreadId()) {
            this.conversation = conversation;
            update();
        } else {
            this.conversation = conversation;
            updateData();
        }
        // Runs on every bind so a recycled row never keeps the checked background of its previous
        // conversation.
        updateCheckedState();
    }

    public void setShowNumberType(boolean showNumberType) {
        this.showNumberType = showNumberType;
    }

    /**
     * Full rebind: recipients, name, avatar and attachment marker, then the per-message fields
     * through updateData.
     */
    public void update() {
        recipients = this.conversation.getRecipients();
        String msisdn = null;

        if (recipients != null && recipients.size() > 0) {
            if (recipients.size() == 1) {
                contact = recipients.get(0);
                String number = null, type = null;
                if(contact != null) {
                    number = contact.getName();
                    if (this.showNumberType) {
                        type = contact.getTypeName();
                    }
                    msisdn = contact.getNumber();
                }

                SpannableStringBuilder sb = new SpannableStringBuilder(number);
                if (type != null && type.length() > 0) {
                    sb.append(" ").append(type);
                    // Keeps the name color's RGB and forces alpha to 0x90; for opaque black
                    // 0xFF000000 this gives 0x90000000, a faded label.
                    int typeColor = (textViewName.getTextColors().getDefaultColor()&0xFFFFFF) | 0x90000000;
                    // The type is the trailing text, so its span runs from length minus type
                    // length to the end.
                    sb.setSpan(new ForegroundColorSpan(typeColor), sb.length() - type.length(), sb.length(), 0);
                    sb.setSpan(new RelativeSizeSpan(0.8f), sb.length() - type.length(), sb.length(), 0);
                }
                this.textViewName.setText(sb);

                // The previous runnable is passed back so its pending avatar load can be replaced
                // when the row is reused.
                this.avatarRunnable = ContactManager.handleAvatarWithExecutor(getContext(), avatarRunnable, this.imageViewAvatar, this.contact, this.recipients);

            } else {
                contact = App.getContactManager().getContact(conversation.getRecipients());
                this.avatarRunnable = ContactManager.handleAvatarWithExecutor(getContext(), avatarRunnable, this.imageViewAvatar, this.contact, this.recipients);
                this.textViewName.setText(contact.getName());
                // contact is cleared for group threads so later code never treats one group member
                // as the single recipient.
                this.contact = null;
            }
        }

        // msisdn stays null for group or empty recipient lists, so the typing view has no number
        // to follow.
        this.avatarTyping.setMsisdn(msisdn);
        this.attachmentImage.setImageDrawable(getResources().getDrawable(R.drawable.attachment));
        this.attachment.setVisibility((conversation.hasSnippetAttachment()) ? View.VISIBLE : View.GONE);
        // Typing indicator starts hidden on each rebind; TypingView decides when to show it.
        this.avatarTyping.setVisibility(View.GONE);

        updateData();
    }

    public void updateCheckedState() {
        if (this.conversation.isChecked() || this.conversation.isSelected()) {
            Drawable drawable = getResources().getDrawable(R.drawable.list_selected_holo_light);
            setBackgroundDrawable(ThemeUtil.getTintDrawable(getContext(), drawable, R.color.tertiary_text_color, false));
        } else {
            setBackgroundResource(0);
        }
    }

    public void updateData() {
        // The default typefaces are captured once, before this method first sets bold, so read
        // rows can be restored later.
        if (defaultTypeFaceName == null) {
            defaultTypeFaceName = textViewName.getTypeface();
        }
        if (defaultTypeFaceText == null) {
            defaultTypeFaceText = textViewText.getTypeface();
        }

        this.textViewDate.setText(formatter.format(conversation.getDate()));

        SpannableStringBuilder snippetNSB = MessageViewUtil.replaceNumbersWithContactsSpannable(getContext(), conversation.getSnippet(), false);
        SpannableStringBuilder snippetESB = EmojiParser.addEmojiSpans(getContext(), snippetNSB);
        this.textViewText.setText(snippetESB);

        if (conversation.hasUnreadMessages()) {
            textViewName.setTypeface(Typeface.DEFAULT_BOLD);
            textViewText.setTypeface(Typeface.DEFAULT_BOLD);


            // Count -1 means not yet known, so this guard skips it; either way the color is
            // transparent.
            if (conversation.getUnreadMessageCount() > 0) {
                setBackgroundColor(unreadColor);
            }
        } else {
            textViewName.setTypeface(defaultTypeFaceName);
            textViewText.setTypeface(defaultTypeFaceText);
            setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

        if (conversation.hasError()) {
            imageViewStatus.setImageResource(android.R.drawable.stat_sys_warning);
            imageViewStatus.setVisibility(View.VISIBLE);
        } else {
            imageViewStatus.setImageBitmap(null);
            imageViewStatus.setVisibility(View.GONE);
        }

        if (conversation.hasDraft()) {
            textViewDraft.setText(R.string.conversation_list_item_draft_text);
            textViewDraft.setVisibility(View.VISIBLE);
        } else {
            textViewDraft.setVisibility(View.GONE);
        }

        if (conversation.hasUnreadMessages()) {
            int count = conversation.getUnreadMessageCount();
            // -1 marks an unknown count, which is then queried for the thread.
            if (count == -1) {
                count = MessageManager.getUnreadMessagesCount(getContext(), conversation.getThreadId());
            }
            // A zero result hides the badge even though the conversation reports unread messages.
            if (count == 0) {
                unreadCount.setVisibility(View.GONE);
            } else {
                unreadCount.setText(String.valueOf(count));
                unreadCount.setVisibility(View.VISIBLE);
            }

        } else {
            unreadCount.setVisibility(View.GONE);
        }
    }

}
