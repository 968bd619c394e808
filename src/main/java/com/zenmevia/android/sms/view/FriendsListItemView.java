/*
 * Shows one contact as a name, a number optionally followed by a faded type label, and an optional
 * avatar. setContact redraws only when the contact changes, and onFinishInflate draws a contact
 * that was set before the child views existed. avatarEnabled decides whether the avatar is shown,
 * and the theme stored by applyTheme is used to set the default picture.
 */
package com.zenmevia.android.sms.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.Themeable;

public class FriendsListItemView extends LinearLayout implements Themeable, FriendsListView.AvatarView {

  private Contact contact;

  private TextView textViewName;

  private TextView textViewMsisdn;

  private ImageView imageViewAvatar;

  private MysmsTheme theme;

  private boolean avatarEnabled;

  public FriendsListItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    textViewName = (TextView) findViewById(R.id.name);
    textViewMsisdn = (TextView) findViewById(R.id.msisdn);
    imageViewAvatar = (ImageView) findViewById(R.id.avatar);

    // msisdn must not take over the click on the list item
    textViewMsisdn.setClickable(false);

    // A contact set before inflation is drawn now that the views exist.
    if (contact != null) {
      update();
    }
  }

  /**
   * The contact must be non-null because equals is called on it; an equal contact skips the
   * redraw.
   */
  public void setContact(Contact contact) {
    if (!contact.equals(this.contact)) {
      this.contact = contact;
      update();
    }
  }

  /**
   * Only read by update and updateAvatar, so it takes effect on the next redraw.
   */
  public void setAvatarEnabled(boolean avatarEnabled) {
    this.avatarEnabled = avatarEnabled;
  }

  private void update() {
    String name = contact.getName();
    String msisdn = contact.getNumber();
    String type = contact.getTypeName();

    // A contact without a name shows a placeholder string instead of an empty label.
    if (name == null) {
      name = getContext().getString(R.string.conversation_list_unknown_contact);
    }
    textViewName.setText(name);

    if (type != null && type.length() > 0) {
      SpannableStringBuilder text = new SpannableStringBuilder(msisdn);
      text.append(" " + type);
      // Keeps the RGB of the default text colour and sets alpha to 0x60, about 38 percent opacity:
      // 0xFF333333 becomes 0x60333333.
      int color = textViewMsisdn.getTextColors().getDefaultColor() & 0x00ffffff | 0x60000000;
      ForegroundColorSpan span = new ForegroundColorSpan(color);
      // The span covers only the last type.length() characters, the type after the space, leaving
      // the number in full colour.
      text.setSpan(span, text.length() - type.length(), text.length(), 0);
      textViewMsisdn.setText(text);
    } else {
      textViewMsisdn.setText(contact.getNumber());
    }

    if (avatarEnabled) {
      // While the avatar is not yet loaded, the image keeps whatever it showed before.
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
   * Unlike update, this falls back to the default picture both when no avatar exists and when it
   * is not loaded yet; disabled avatars are left alone.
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
   * The stored theme is also used later for the default avatar; the text views must already be
   * inflated here.
   */
  public void applyTheme(MysmsTheme theme) {
    this.theme = theme;
    if (theme != null) {
      theme.applyStyle(textViewName, R.attr.friendsListItemNameStyle, R.styleable.friendsListItemName);
      theme.applyStyle(textViewMsisdn, R.attr.friendsListItemMsisdnStyle, R.styleable.friendsListItemMsisdn);
    }
  }
}
