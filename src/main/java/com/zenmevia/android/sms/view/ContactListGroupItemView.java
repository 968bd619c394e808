/*
 * Row showing a contact group's name with a checkbox for its checked state. Child views are looked
 * up in onFinishInflate. The framework calls it after XML inflation, and the programmatic
 * constructor calls it itself after inflating the layout. setContactGroup,
 * setOnCheckedChangeListener and applyTheme all depend on that lookup having run.
 */
package com.zenmevia.android.sms.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.contact.ContactGroupCheckable;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.Themeable;

public class ContactListGroupItemView extends RelativeLayout implements Themeable
{  
  private TextView textViewName;
  private CheckBox checkBoxChecked;
  private ContactGroupCheckable groupCheckable;
  
  public ContactListGroupItemView(Context context, ContactGroupCheckable groupCheckable)
  {
    super(context);
    inflate(context, R.layout.contact_list_group_item_view, this);
    // inflate here does not trigger onFinishInflate, so it is called directly to find the child
    // views before binding.
    onFinishInflate();
    setContactGroup(groupCheckable);
  }
  
  public ContactListGroupItemView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
    
    textViewName = (TextView) findViewById(R.id.name);
    checkBoxChecked = (CheckBox) findViewById(R.id.checked);
  }
  
  public void setContactGroup(ContactGroupCheckable groupCheckable)
  {
    this.groupCheckable = groupCheckable;
    
    textViewName.setText(groupCheckable.getContactGroup().getName());
    // Copies the checked state onto the checkbox; nothing in this class writes checkbox changes
    // back to the group.
    checkBoxChecked.setChecked(groupCheckable.isChecked());
  }
  
  public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener)
  {
    checkBoxChecked.setOnCheckedChangeListener(onCheckedChangeListener);
  }
  
  public ContactGroupCheckable getContactGroup()
  {
    return groupCheckable;
  }
    
  @Override
  public void applyTheme(MysmsTheme theme)
  {
    // Styles the row background, the name text and the checkbox from their theme attributes.
    theme.applyStyle(this, R.attr.contactListGroupItemBackgroundStyle, R.styleable.contactListGroupItemBackground);
    theme.applyStyle(textViewName, R.attr.contactListGroupItemStyle, R.styleable.contactListGroupItem);
    theme.applyStyle(checkBoxChecked, android.R.attr.checkboxStyle, R.styleable.checkBox);
  }
}
