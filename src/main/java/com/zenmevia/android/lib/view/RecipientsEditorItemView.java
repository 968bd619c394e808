/*
 * Shows one recipient: avatar, name, and a subtitle with either group member info or the number
 * followed by a dimmed type label. update needs the bound child views and a non-null contact.
 * onFinishInflate binds the views and calls update only when a contact is already present.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactManager;

public class RecipientsEditorItemView extends RelativeLayout
{
	private TextView textViewName;
	private TextView textViewNumber;
	private ImageView imageViewAvatar;
	
	private AvatarRunnable avatarRunnable;
	
	private Contact contact;
	
	public RecipientsEditorItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

    private void update()
    {
    	if (contact.getAvatar() != null)
    	{
    		imageViewAvatar.setImageBitmap(contact.getAvatar());
    	}
    	else
    	{
    		imageViewAvatar.setImageBitmap(Contact.getDefaultAvatar(getContext()));
    	}
    	
    	
    	// While the avatar is not loaded, the default image stays and the loader fills the view.
    	// The previous runnable is passed in, and the returned one is kept for the next call.
    	if (!contact.isAvatarLoaded())
		{
			avatarRunnable = ContactManager.handleAvatarWithExecutor(getContext(), avatarRunnable, imageViewAvatar, contact, null);
		}

    	textViewName.setText(contact.getName());
    	if (contact.isGroupChat())
		{
			textViewNumber.setText(getResources().getString(R.string.friends_groups_members) + " " + contact.getInfoText());
		}
	    else
		{
	        String type = contact.getTypeName();
	    	if(type != null && type.length() > 0)
	    	{
	    		// get the label
				SpannableStringBuilder text = new SpannableStringBuilder(contact.getNumber());
				text.append(" " + type);

				// apply style: default text color with reduced alpha
				int color = textViewNumber.getTextColors().getDefaultColor() & 0xffffff | 0x90000000;
				text.setSpan(new ForegroundColorSpan(color), text.length() - type.length(), text.length(), 0);
	    		textViewNumber.setText(App.getContactManager().getSubtitle(contact, text));
	    	}
	    	else
	    	{
                textViewNumber.setText(App.getContactManager().getSubtitle(contact));
	    	}
		}
    }
    
    @Override
	protected void onFinishInflate()
    {
		super.onFinishInflate();
		
		textViewName = (TextView)findViewById(R.id.name);
		textViewNumber = (TextView)findViewById(R.id.number);
		
		imageViewAvatar = (ImageView)findViewById(R.id.avatar);
		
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
}
