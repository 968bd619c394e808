/*
 * Shows one contact as a list row: the name, or a placeholder when there is none; a second line
 * that is either a group member count or the number with a faded type suffix; and an avatar. The
 * child views are looked up once in onFinishInflate. Each later setContact rebinds them through
 * update, so setContact must only be called after inflation. A contact set before that is applied
 * when inflation completes.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactManager;

/**
 * 
 * Represents a contact in the friends list
 * 
 */
public class FriendsListItemView extends RelativeLayout {

  /**
   * Handle returned by ContactManager for the avatar load. It is passed back on the next update
   * and replaced by whatever comes back.
   */
  private AvatarRunnable      avatarRunnable;

  private Contact             contact;

  private ImageView           imageViewAvatar;
  private TextView            textViewName;
  private TextView            textViewMsisdn;

  public FriendsListItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private void update() {
    String name = contact.getName();
    String msisdn = contact.getNumber();
    String type = contact.getTypeName();

    if (name == null) {
      name = getContext().getString(R.string.conversation_list_unknown_contact);
    }
    textViewName.setText(name);
    
    // For group chats the info text holds the member count. With no info text the count shows as
    // 0.
    if(contact.isGroupChat()) {
      String countText = "0";
      if(contact.getInfoText() != null) {
        countText = contact.getInfoText();
      }
      textViewMsisdn.setText(getResources().getString(R.string.friends_groups_members) + " " + countText);
    }
    else if (type != null && type.length() > 0) {
      SpannableStringBuilder sp = new SpannableStringBuilder(msisdn);
      
      sp.append(" " + type);
      
      // semi-transparent variant of the default text color
      int color = (textViewMsisdn.getTextColors().getDefaultColor() & 0x00FFFFFF) | 0x90000000;
      // Keeps the RGB of the default color and sets alpha to 0x90, so 0xFF333333 becomes
      // 0x90333333. The span starts type.length() before the end, so only the appended type is
      // faded, not the number or the space.
      sp.setSpan(new ForegroundColorSpan(color), sp.length() - type.length(), sp.length(), 0);
      
      textViewMsisdn.setText(sp);
    } else {
      textViewMsisdn.setText(contact.getNumber());
    }

    // avatar
    if (contact.getAvatar() != null) {
      imageViewAvatar.setImageBitmap(contact.getAvatar());
    } else {
      imageViewAvatar.setImageBitmap(Contact.getDefaultAvatar(getContext()));
    }
    // The cached or default bitmap stays visible meanwhile. Loading is started only when the
    // contact reports that its avatar is not loaded yet.
    if (!contact.isAvatarLoaded()) {
      avatarRunnable = ContactManager.handleAvatarWithExecutor(getContext(), avatarRunnable, imageViewAvatar, contact, null);
    }
  }
  
  public int getTextColor() {
    return textViewName == null ? 0 : textViewName.getTextColors().getDefaultColor();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    
    textViewName = (TextView) findViewById(R.id.name);
    textViewMsisdn = (TextView) findViewById(R.id.msisdn);
    imageViewAvatar = (ImageView) findViewById(R.id.avatar);
    
    textViewMsisdn.setClickable(false);
    
    if (contact != null) {
      update();
    }
  }
  
  public void setContact(Contact contact) {
    this.contact = contact;
    update();
  }

}
