/*
 * Binds one ContactCheckable to a row showing its name, number subtitle, avatar and checkbox.
 * Checkbox changes are written back into that entry. The parent adapter calls setContactCheckable
 * on each bind, and this replaces the entry the checkbox writes to.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactCheckable;
import com.zenmevia.android.lib.contact.ContactManager;

public class ContactListItemView extends RelativeLayout {
	private ContactCheckable contactCheckable;

	private AvatarRunnable avatarRunnable;
	private CheckBox checkBoxChecked;
	private ImageView imageViewAvatar;
	private TextView textViewName;
	private TextView textViewNumber;

	public ContactListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		textViewName = (TextView) findViewById(R.id.name);
		textViewNumber = (TextView) findViewById(R.id.number);
		imageViewAvatar = (ImageView) findViewById(R.id.avatar);

		checkBoxChecked = (CheckBox) findViewById(R.id.checked);
		// Writes to whichever entry is bound at that moment. That is why setContactCheckable
		// assigns the field before setting the box, so a recycled row never changes its previous
		// entry.
		checkBoxChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    contactCheckable.setChecked(isChecked);
	        }
	    });
	}

	public void setContactCheckable(ContactCheckable contactCheckable) {
		this.contactCheckable = contactCheckable;
		Contact contact = contactCheckable.getContact();

		String name = contact.getName();
		String number = contact.getNumber();
		String typeName = contact.getTypeName();

		// set name and number text
		textViewName.setText(name);
		if (contact.isGroupChat())
        {
		    // Group chats show a member count taken from the info text, or 0 when it is missing.
		    String numParts = contact.getInfoText() != null ? contact.getInfoText() : "0";
		    textViewNumber.setText(getResources().getString(R.string.friends_groups_members) + " " + numParts);
        }
		else if (typeName != null && typeName.length() > 0) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(number);
            stringBuilder.append(" " + typeName);
            // Keeps the RGB of the default number color and sets the alpha to 0x90, so the type
            // name is drawn fainter; for example, 0xFF333333 becomes 0x90333333.
            int color = (textViewNumber.getTextColors().getDefaultColor() & 0x00FFFFFF) | 0x90000000;
            // The span covers only the appended type name, not the number.
            stringBuilder.setSpan(new ForegroundColorSpan(color), stringBuilder.length() - typeName.length(), stringBuilder.length(), 0);
            textViewNumber.setText(App.getContactManager().getSubtitle(contact, stringBuilder));
        } else {
            textViewNumber.setText(App.getContactManager().getSubtitle(contact));
        }

		// load avatar
		updateAvatar();

		// set checked
		checkBoxChecked.setChecked(contactCheckable.isChecked());
	}
	
    public void updateAvatar() {
        Contact contact = contactCheckable.getContact();
        // Passes in the previous runnable and keeps the returned one for the next call.
        avatarRunnable = ContactManager.handleAvatarWithExecutor(getContext(), avatarRunnable, imageViewAvatar, contact, null);
    }
}
