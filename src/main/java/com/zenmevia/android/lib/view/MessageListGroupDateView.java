/*
 * A TextView that shows a day header: setDate stores a time in milliseconds and rewrites the text
 * with the format string resource, and applyTheme styles the view as a group header.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.theme.Themeable;

public class MessageListGroupDateView extends TextView implements Themeable
{
	private long date;

	public MessageListGroupDateView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setDate(long date)
	{
		this.date = date;
		update();
	}

	private void update()
	{
		setText(DateFormat.format(getContext().getString(
				R.string.message_list_group_date_format), date));
	}

	@Override
    public void applyTheme(MysmsTheme theme)
    {
	    // The theme is used without a null check, so callers must pass one.
	    theme.applyStyle(this, R.attr.messageListGroupHeaderStyle, R.styleable.messageListGroupHeader);
    }
	
}
