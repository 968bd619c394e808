/*
 * A list row for one contact group, showing its name and a checkbox bound to a
 * ContactGroupCheckable. The child views are looked up in onFinishInflate. The framework calls it
 * for XML inflation, and the code-built constructor calls it itself after inflating the layout
 * into this view. setContactGroup needs those lookups done, and applyTheme styles the row, the
 * name and the checkbox.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.ContactGroupCheckable;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.theme.Themeable;

public class ContactListGroupItemView extends RelativeLayout implements Themeable {

    private ContactGroupCheckable groupCheckable;

    private TextView textViewName;

    private CheckBox checkBoxChecked;

    public ContactListGroupItemView(Context context, ContactGroupCheckable groupCheckable) {
	super(context);
	inflate(context, R.layout.contact_list_group_item_view, this);
	// Inflating into this view does not run this view's own onFinishInflate, so it is called here
	// to find the children before setContactGroup uses them.
	onFinishInflate();
	setContactGroup(groupCheckable);
    }

    /**
     * When inflated from XML, no group is bound until setContactGroup is called.
     */
    public ContactListGroupItemView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
	super.onFinishInflate();

	textViewName = (TextView) findViewById(R.id.name);
	checkBoxChecked = (CheckBox) findViewById(R.id.checked);
    }

    public void setContactGroup(ContactGroupCheckable groupCheckable) {
	// The group is stored before the checkbox is set, so a listener fired by setChecked already
	// finds the new group through getContactGroup.
	this.groupCheckable = groupCheckable;

	textViewName.setText(groupCheckable.getContactGroup().getName());
	checkBoxChecked.setChecked(groupCheckable.isChecked());
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
	// The listener is attached to the checkbox. The list adapter reaches the group through the
	// checkbox's parent view.
	checkBoxChecked.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public ContactGroupCheckable getContactGroup() {
	return groupCheckable;
    }

    @Override
    public void applyTheme(MysmsTheme theme) {
	// The background style applies to the row itself, and the text and checkbox get their own
	// styles.
	theme.applyStyle(this, R.attr.contactListGroupItemBackgroundStyle, R.styleable.contactListGroupItemBackground);
	theme.applyStyle(textViewName, R.attr.contactListGroupItemStyle, R.styleable.contactListGroupItem);
	theme.applyStyle(checkBoxChecked, android.R.attr.checkboxStyle, R.styleable.checkBox);
    }
}
