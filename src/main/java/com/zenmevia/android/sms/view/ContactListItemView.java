/*
 * Displays one contact row: a name, the number followed by its dimmed type, an optional avatar, a
 * friends marker and a checkbox tied to a ContactCheckable. setContactCheckable copies the contact
 * into the child views, and the checkbox listener writes the user's choice back into that same
 * checkable. updateAvatar refreshes only the picture, for use once an avatar has arrived.
 */
package com.zenmevia.android.sms.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.contact.ContactCheckable;
import com.zenmevia.android.sms.contact.FriendsCache;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.Themeable;

public class ContactListItemView extends LinearLayout implements Themeable
{
    private TextView textViewName;
    private TextView textViewNumber;
    private ImageView imageViewAvatar;
    private CheckBox checkBoxChecked;
    
    /**
     * Model of the row; it is replaced on each bind in a recycled list, and the checkbox listener
     * writes to whichever one is current.
     */
    private ContactCheckable contactCheckable;
    
    private boolean avatarEnabled;
    
    private View friendsIndicator;
    
    /**
     * Used to pick the themed default picture; it may be null before applyTheme.
     */
    private MysmsTheme theme;
    
    public ContactListItemView(Context context, ContactCheckable contactCheckable)
    {
        super(context);
        inflate(context, R.layout.contact_list_item_view, this);
        // Looks up the child views before setContactCheckable needs them.
        onFinishInflate();
        setContactCheckable(contactCheckable);
    }
    
    public ContactListItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public void setAvatarEnabled(boolean avatarEnabled)
    {
        this.avatarEnabled = avatarEnabled;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        textViewName = (TextView)findViewById(R.id.name);
        textViewNumber = (TextView)findViewById(R.id.number);
        imageViewAvatar = (ImageView)findViewById(R.id.avatar);
        checkBoxChecked = (CheckBox)findViewById(R.id.checked);
        friendsIndicator = findViewById(R.id.friendsIndicator);
            
        checkBoxChecked.setOnCheckedChangeListener
        (
            new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Also fires when setContactCheckable sets the box, which just writes back the
                    // same value.
                    contactCheckable.setChecked(isChecked);
                }
            }
        );
    }
    
    public void setContactCheckable(ContactCheckable contactCheckable)
    {
    	// Assigned first so that the setChecked at the end reaches the new model and not the row's
    	// previous one.
    	this.contactCheckable = contactCheckable;
        Contact contact = contactCheckable.getContact();
    	
        String name = contact.getName();
        String msisdn = contact.getNumber();
        final String type = contact.getTypeName();
		
        textViewName.setText(name);
        
        if(type != null && type.length() > 0)
        {
            SpannableStringBuilder text = new SpannableStringBuilder(msisdn);
            text.append(" " + type);
            // Keeps the number's RGB and sets the alpha to 0x60, so 0xFF333333 becomes 0x60333333,
            // a faded version of the same colour.
            int color = (textViewNumber.getTextColors().getDefaultColor() & 0xffffff) | 0x60000000;
            ForegroundColorSpan typeSpan = new ForegroundColorSpan(color);
            // The span covers only the type: for "0123 Home", which has length 9, it runs from 5
            // to 9 and leaves the space uncoloured.
            text.setSpan(typeSpan, text.length() - type.length(), text.length(), 0);
            textViewNumber.setText(text);
        }
        else
        {
            textViewNumber.setText(contact.getNumber());
        }
        
        if(avatarEnabled)
        {
            // An avatar that is not loaded yet leaves the image as it is; updateAvatar fills it
            // in.
            if(contact.isAvatarLoaded())
            {
                if(contact.getAvatar() != null)
                {
                    imageViewAvatar.setImageBitmap(contact.getAvatar());
                }
                else
                {
                    MysmsTheme.setImage(imageViewAvatar, theme, R.attr.avatarDefaultDrawable, R.drawable.ic_contact_picture);
                }
            }
            imageViewAvatar.setVisibility(View.VISIBLE);
        }
        else
        {
            imageViewAvatar.setVisibility(View.GONE);
        }
        
        // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether it shows or
        // not.
        friendsIndicator.setVisibility(FriendsCache.isFriendAvailable(contact.getNumber()) ? View.VISIBLE : View.INVISIBLE);
        
        checkBoxChecked.setChecked(contactCheckable.isChecked());
    }
    
    public void updateAvatar()
    {
    	if(avatarEnabled)
    	{
    		final Contact contact = contactCheckable.getContact();
	        // A contact without a loaded bitmap gets the default picture, including one whose
	        // avatar is still loading.
	        if(contact.isAvatarLoaded() && contact.getAvatar() != null)
	        {
	            imageViewAvatar.setImageBitmap(contact.getAvatar());
	        }
	        else
	        {
	            MysmsTheme.setImage(imageViewAvatar, theme, R.attr.avatarDefaultDrawable, R.drawable.ic_contact_picture);
	        }
    	}
    }

    @Override
    public void applyTheme(MysmsTheme theme)
    {
        this.theme = theme;
        // Relies on onFinishInflate having set these fields.
        theme.applyStyle(textViewName, R.attr.contactListItemNameStyle, R.styleable.contactListItemName);
        theme.applyStyle(textViewNumber, R.attr.contactListItemNumberStyle, R.styleable.contactListItemNumber);
        theme.applyStyle(checkBoxChecked, android.R.attr.checkboxStyle, R.styleable.checkBox);
    }
}
