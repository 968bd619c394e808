/*
 * Finds phone numbers in a TextView's text, colours and underlines each one in place, and adds one
 * item row per number to the child container with id items, showing the matching contact in the
 * same colour. parseText is the entry point. It relies on onFinishInflate having already found
 * that container. The whole view is GONE when no number is accepted. Otherwise the container gets
 * either the given background or one chosen by conversation style.
 */
package com.zenmevia.android.sms.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.contact.ContactManager;
import com.zenmevia.android.sms.i18n.I18n;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageListItemNumbersView extends LinearLayout {
    
    /**
     * Palette read once, when the class is loaded, through the application context; accepted
     * numbers take colours from it in order.
     */
    private static int[] colors = App.getContext().getResources().getIntArray(R.array.message_contact_colors);
     
    private LinearLayout items;
    /**
     * An optional plus, a digit, at least seven digits, slashes, parentheses, dashes or spaces,
     * then a digit, so a match is at least nine characters: "0664 123456" matches, "123 4567" does
     * not.
     */
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9][0-9/\\(\\)\\- ]{7,}[0-9]");
    
    public MessageListItemNumbersView(Context context) {
        super(context);
    }

    public MessageListItemNumbersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        items = (LinearLayout) findViewById(R.id.items);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that reaches this view, so it does not go on to the
        // parent's onTouchEvent.
        return true;
    }
    
    public void parseText(TextView textView, boolean ignoreStart) {
        parseText(textView, ignoreStart, -1);
    }

    /**
     * Pass -1 as backgroundResourceId to let conversationStyle pick the background and to allow
     * the first separator to be hidden.
     */
    public void parseText(TextView textView, boolean ignoreStart, int backgroundResourceId) {
        CharSequence text = textView.getText();
        int count = 0;
        int conversationStyle = App.getAccountPreferences().getConversationStyle();
        
        // Cleared first so a reused view does not keep rows from an earlier message.
        items.removeAllViews();
        
        Matcher matcher = PHONE.matcher(text);
        if(matcher.find()) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            ContactManager contactManager = App.getContactManager();
            // Spans go onto a copy that is written back after the loop; if nothing matches at all,
            // the TextView's text is left untouched.
            SpannableString ss = new SpannableString(text);
            do {
                String phone = matcher.group();
                int start = matcher.start();
                int end = matcher.end();
                
                // A skipped match gets no span and does not advance count, so it uses up no
                // colour.
                if(ignoreStart && start == 0) {
                    continue;
                }
                
                String msisdn = I18n.normalizeMsisdn(phone);
                if(!I18n.isMsisdnValid(msisdn)) {
                    continue;
                }
                
                // get contact
                Contact c = contactManager.getContact(msisdn, true);
                // An unknown number without a plus is looked up again with one; that contact
                // replaces the first only if it has a real id.
                if(c.getId() == 0L && !phone.startsWith("+")) {
                    // no id found and no + available: use + and re-normalize
                    msisdn = I18n.normalizeMsisdn("+" + phone);
                    Contact contactWithPlus = contactManager.getContact(msisdn, true);
                    if(contactWithPlus.getId() > 0L) {
                        c = contactWithPlus;
                    }                   
                }
                
                // get color
                int color = colors[count % colors.length];
                
                // span
                ss.setSpan(new ForegroundColorSpan(color), start, end, 0);
                ss.setSpan(new UnderlineSpan(), start, end, 0);
                
                // item
                MessageListItemNumbersItemView item = (MessageListItemNumbersItemView) inflater.inflate(R.layout.message_list_item_numbers_item_view, this, false);
                item.setContact(c, color);

                // hide separator line in bubble style?
                if(count == 0 && backgroundResourceId == -1 && conversationStyle == 2) {
                    item.hideSeparator();
                }
                
                items.addView(item);
                count++;
            } while(matcher.find());
            
            textView.setText(ss);
        }
        
        setVisibility(count > 0 ? VISIBLE : GONE);
        
        if(count > 0) {
            // An explicit background wins; otherwise style 2 picks the bubble drawable and any
            // other style the plain one.
            if(backgroundResourceId == -1) {
                backgroundResourceId = conversationStyle == 2 ? R.drawable.message_contacts_bg_bubble : R.drawable.message_contacts_bg;  
            }
            
            items.setBackgroundResource(backgroundResourceId);
        }
    }
}
