/*
 * Shows a contact who is not yet a friend as a name, an optional avatar and a themed new-friend
 * icon. setContact redraws only on a changed contact, and onFinishInflate draws a contact set
 * before inflation. avatarEnabled and the theme stored by applyTheme decide how the avatar is
 * drawn.
 */
package com.zenmevia.android.sms.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.Themeable;

public class FriendsListNonFriendItemView extends LinearLayout implements Themeable, FriendsListView.AvatarView {

  private Contact contact;

  private TextView textViewName;

  private ImageView imageViewAvatar;

  private ImageView icon;

  private MysmsTheme theme;

  private boolean avatarEnabled;

  public FriendsListNonFriendItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    textViewName = (TextView) findViewById(R.id.name);
    imageViewAvatar = (ImageView) findViewById(R.id.avatar);
    icon = (ImageView) findViewById(R.id.icon);

    // A contact set before inflation is drawn now that the views exist.
    if (contact != null) {
      update();
    }
  }

  public void setContact(Contact contact) {
    // Needs a non-null contact, since equals is called on it; an equal contact skips the redraw.
    if (!contact.equals(this.contact)) {
      this.contact = contact;
      update();
    }
  }

  public void setAvatarEnabled(boolean avatarEnabled) {
    this.avatarEnabled = avatarEnabled;
  }

  private void update() {
    String name = contact.getName();

    // A contact without a name shows a placeholder string.
    if (name == null) {
      name = getContext().getString(R.string.conversation_list_unknown_contact);
    }
    textViewName.setText(name);

    if (avatarEnabled) {
      // Until the avatar is loaded, the image keeps whatever it showed before.
      if (contact.isAvatarLoaded()) {
        if (contact.getAvatar() != null) {
          imageViewAvatar.setImageBitmap(contact.getAvatar());
        } else {
          // clear avatar to set the default back
          MysmsTheme.setImage(imageViewAvatar, theme, R.attr.avatarDefaultDrawable, R.drawable.ic_contact_picture);
        }
      }
      imageViewAvatar.setVisibility(View.VISIBLE);
    } else {
      // do not load or set avatars
      imageViewAvatar.setVisibility(View.GONE);
    }
  }

  /**
   * Shows the default picture when the avatar is missing or not yet loaded; does nothing when
   * avatars are disabled.
   */
  public void updateAvatar() {
    if (avatarEnabled) {
      if (contact.isAvatarLoaded() && contact.getAvatar() != null) { 
        imageViewAvatar.setImageBitmap(contact.getAvatar());
      } else {
        // clear avatar to set the default back
        MysmsTheme.setImage(imageViewAvatar, theme, R.attr.avatarDefaultDrawable, R.drawable.ic_contact_picture);
      }
    }
  }

  /**
   * The theme is kept for later default-avatar calls; the name and icon views must already be
   * inflated here.
   */
  public void applyTheme(MysmsTheme theme) {
    this.theme = theme;
    if (theme != null) {
      theme.applyStyle(textViewName, R.attr.friendsListItemNameStyle, R.styleable.friendsListItemName);
      MysmsTheme.setImage(icon, theme, R.attr.newFriendIcon, R.drawable.ic_new_friend);
    }
  }

  /**
   * Returns 0 before inflation, when the name view does not exist yet.
   */
  public int getTextColor() {
    return textViewName == null ? 0 : textViewName.getTextColors().getDefaultColor();
  }

}
