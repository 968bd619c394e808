/*
 * Row view for one blacklist entry. It shows either the raw search string or a looked-up contact's
 * name, with a faded type label, above the number. The two text views are found in
 * onFinishInflate, and update needs them. update therefore runs there when an item was already
 * set, and otherwise from setBlacklistListItem. updateCheckedState swaps a tinted background in or
 * out according to the item's checked flag.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.theme.util.ThemeUtil;

public class BlacklistItemView extends LinearLayout {

	private BlacklistView.BlacklistListItem blacklistListItem;
	private TextView textViewName;
	private TextView textViewMsisdn;

	public BlacklistItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void update() {
		
		String msisdnSearch = blacklistListItem.getMsisdnSearch();
        // Search strings containing ? or * are shown exactly as stored, without a contact lookup,
        // and the name line is hidden.
        if (msisdnSearch.contains("?") || msisdnSearch.contains("*")) {
        	this.textViewMsisdn.setText(msisdnSearch);
    		this.textViewName.setVisibility(View.GONE);
        }
        else {
    		Contact contact = App.getContactManager().getContact(blacklistListItem.getMsisdnSearch(), false);
    		String name = contact.getName();
    		String msisdnPretty = contact.getNumber();
    		String typeName = contact.getTypeName();
    		if (name == msisdnPretty) {
    			this.textViewMsisdn.setText(msisdnPretty);
        		this.textViewName.setVisibility(View.GONE);
    			return;
    		}    		
    		// Set back to visible because a recycled row may have hidden the name for an earlier
    		// item.
    		this.textViewName.setVisibility(View.VISIBLE);
    		if (typeName != null && typeName.length() > 0) {
    			SpannableStringBuilder builder = new SpannableStringBuilder(name);
    			builder.append(" " + typeName);
    			// The type colour keeps the RGB bits of the name's default colour and replaces
    			// only its alpha byte with a fixed value.
    			int mainTextColor = this.textViewName.getTextColors().getDefaultColor();
    			int typeColor = mainTextColor & 0x00FFFFFF;
    			typeColor |= 0x90000000;
    			// The span covers just the last typeName.length() characters, leaving the space
    			// uncoloured. Example: name "Ann" and type "Work" give "Ann Work", length 8, so
    			// the span runs from 4 to 8.
    			builder.setSpan(new ForegroundColorSpan(typeColor), builder.length()-typeName.length(), builder.length(), 0);
    			this.textViewName.setText(builder);
    		}
    		else {
    			this.textViewName.setText(name);
    		}
    		this.textViewMsisdn.setText(contact.getNumber());
        }
	}
	
	public BlacklistView.BlacklistListItem getBlacklistListItem() {
		return this.blacklistListItem;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		this.textViewName = (TextView) this.findViewById(R.id.name);
		this.textViewMsisdn = (TextView) this.findViewById(R.id.msisdn);
		this.textViewMsisdn.setClickable(false);
		
		if (this.blacklistListItem != null) {
			this.update();
		}
	}
	
	public void setBlacklistListItem(BlacklistView.BlacklistListItem blacklistListItem) {
		this.blacklistListItem = blacklistListItem;		
		this.update();
	}
	
	public void updateCheckedState() {
		// keep the original padding after changing the background
    	Rect padding = new Rect(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
    	Drawable backgroundDrawable = this.getResources().getDrawable(R.drawable.list_selected_holo_light);
		// Checked items get the selection drawable tinted, and unchecked items get no background
		// at all.
		this.setBackgroundDrawable(this.blacklistListItem.isChecked() ? ThemeUtil.getTintDrawable(this.getContext(), backgroundDrawable, R.color.tertiary_text_color, false) : null);
    	this.setPadding(padding.left, padding.top, padding.right, padding.bottom);
	}
}
