/*
 * A themeable header row. After inflation it finds its child with id text; setText writes into
 * that child, and applyTheme styles both the layout and the text. Call setText only after
 * inflation has finished, since the child is looked up only then.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.theme.Themeable;

public class ListCategoryView extends LinearLayout implements Themeable
{
	private TextView text;

	public void setText(String string) {
		text.setText(string);
	}
	
	public ListCategoryView(Context context)
	{
		super(context);		
	}
	
	public ListCategoryView(Context context, AttributeSet attrs)
	{
		super(context, attrs);		
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		text = (TextView)findViewById(R.id.text);		
	}

	@Override
    public void applyTheme(MysmsTheme theme)
    {
        // A null theme leaves the styling unchanged.
        if (theme != null)
        {
            theme.applyStyle(this, R.attr.friendsListInfoStyle, R.styleable.friendsListInfo);
            theme.applyStyle(text, R.attr.friendsListItemMsisdnStyle, R.styleable.friendsListInfoFrameText);
        }        
    }
}
