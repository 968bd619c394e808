/*
 * A row in a message's numbers section that shows one contact's avatar, name and number, with
 * mysms, phone and phonebook action icons. onFinishInflate binds the child views and click
 * handlers, so the layout must provide all these ids. setContact must come before any click,
 * because every action reads the stored contact. A positive contact id is treated as a phonebook
 * entry: the name and avatar are shown, and the phonebook icon opens the contact. Otherwise the
 * row shows an unknown-name text, swaps in an add icon, and the phonebook icon starts adding the
 * number as a contact.
 */
package com.zenmevia.android.sms.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.activity.ComposeMessageActivity;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.Themeable;

public class MessageListItemNumbersItemView extends LinearLayout implements View.OnClickListener, Themeable {

  private TextView name;
  private TextView number;
  private ImageView contactImage;
  private ImageView phone;
  private ImageView mysms;
  private ImageView phonebook;
  private View separator;
  private Contact contact;

  public MessageListItemNumbersItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MessageListItemNumbersItemView(Context context) {
    super(context);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    contactImage = (ImageView) findViewById(R.id.contactImage);
    name = (TextView) findViewById(R.id.name);
    number = (TextView) findViewById(R.id.number);
    phone = (ImageView) findViewById(R.id.phone);
    mysms = (ImageView) findViewById(R.id.mysms);
    phonebook = (ImageView) findViewById(R.id.phonebook);
    separator = findViewById(R.id.separator);

    phone.setOnClickListener(this);
    mysms.setOnClickListener(this);
    phonebook.setOnClickListener(this);
  }

  public void hideSeparator() {
    separator.setVisibility(View.GONE);
  }

  /**
   * color applies only to the number text. Each branch sets only its own views, so an image or
   * icon that a branch does not touch keeps its earlier value.
   */
  public void setContact(Contact contact, int color) {
    this.contact = contact;

    if (contact.getId() > 0) {
      name.setText(contact.getName());

      Bitmap avatar = contact.getAvatar();

      if (avatar != null) {
        contactImage.setImageBitmap(avatar);
      }
    } else {
      phonebook.setImageResource(R.drawable.ic_phonebook_add);

      name.setText(R.string.message_list_item_number_unknown);
    }

    number.setText(contact.getNumber());
    number.setTextColor(color);
  }

  public void onClick(View v) {
    if (v.equals(mysms)) {
      // ACTION_SENDTO with a tel: URI of the number, plus an explicit class, opens this app's
      // compose screen directly instead of asking the system to choose a handler.
      Intent i = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("tel:" + contact.getNumber()));

      i.setClass(getContext(), ComposeMessageActivity.class);

      getContext().startActivity(i);
    } else
      if (v.equals(phone)) {
        getContext().startActivity(App.getIntentContactDial(contact));
      } else
        if (v.equals(phonebook)) {
          // Uses the same positive-id test as setContact, so the action matches the icon that was
          // shown.
          if (contact.getId() > 0) {
            getContext().startActivity(App.getIntentContactView(contact));
          } else {
            getContext().startActivity(App.getIntentContactAdd(contact));
          }
        }
  }

  public void applyTheme(MysmsTheme theme) {
    // Name and number share one text style from the theme.
    theme.applyStyle(name, R.attr.messageListItemNumbersTextStyle, R.styleable.messageListItemNumbersText);
    theme.applyStyle(number, R.attr.messageListItemNumbersTextStyle, R.styleable.messageListItemNumbersText);
  }
}
