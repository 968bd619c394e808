/*
 * Displays one recipient: the contact name, the number with its type name appended in a faded
 * color, and an optional avatar. Child views are looked up when inflation finishes; if a contact
 * is already set at that point, the row is drawn from it. setAvatarEnabled only stores the flag,
 * so it must be called before setContact or updateAvatar to take effect.
 */
package com.zenmevia.android.sms.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.contact.Contact;

public class RecipientsEditorItemView extends RelativeLayout 
{
    boolean avatarEnabled;
    Contact contact;
    TextView textViewName;
    TextView textViewNumber;
    ImageView imageViewAvatar;

    public RecipientsEditorItemView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate ()
    {
        super.onFinishInflate();
        
        textViewName = (TextView) findViewById(R.id.name);
        textViewNumber = (TextView) findViewById(R.id.number);
        imageViewAvatar = (ImageView) findViewById(R.id.avatar);
        
        if (contact != null)
        {
            update();
        }
    }

    public void setContact(Contact contact)
    {
        this.contact = contact;
        update();
    }
    
    /**
     * Takes effect only on the next setContact or updateAvatar call.
     */
    public void setAvatarEnabled(boolean avatarEnabled)
    {
        this.avatarEnabled = avatarEnabled;
    }

    private void update()
    {
        if (avatarEnabled)
        {
            if (contact.getAvatar() != null)
            {
                imageViewAvatar.setImageBitmap(contact.getAvatar());
            }
            else
            {
                imageViewAvatar.setImageResource(R.drawable.ic_contact_picture);
            }
            imageViewAvatar.setVisibility(View.VISIBLE);
        }
        else
        {
            imageViewAvatar.setVisibility(View.GONE);
        }
        
        textViewName.setText(contact.getName());
        
        /* show type? */
        String type = contact.getTypeName();
        // The type suffix is added only when the contact has a non-empty type name.
        if (type != null && type.length() > 0)
        {
            SpannableStringBuilder text = new SpannableStringBuilder(contact.getNumber());
            text.append(" " + type);
            
            /* make the default text color semi-transparent */
            int color = textViewNumber.getTextColors().getDefaultColor() & 0x00ffffff | 0x60000000;
            ForegroundColorSpan span = new ForegroundColorSpan(color);
            // The span covers only the type text. For number "555" and type "Mobile", the text
            // "555 Mobile" has length 10, so the span runs from 4 to 10.
            text.setSpan(span, text.length() - type.length(), text.length(), 0);
            textViewNumber.setText(text);
        } 
        else 
        {
            textViewNumber.setText(contact.getNumber());
        }
    }
    
    /**
     * Refreshes only the image and shows the placeholder until the contact reports a loaded,
     * non-null avatar. Visibility is not changed here, so it relies on update having shown the
     * avatar. A contact must already be set.
     */
    public void updateAvatar()
    {
        if (avatarEnabled)
        {
            if (contact.isAvatarLoaded() && (contact.getAvatar() != null))
            {
                imageViewAvatar.setImageBitmap(contact.getAvatar());
            }
            else
            {
                imageViewAvatar.setImageResource(R.drawable.ic_contact_picture);
            }
        }
    }
}
