/*
 * A FrameLayout that runs its normal measure pass and then resizes the child with id
 * pullToRefreshCustomHeader. That child gets the full width and the container's measured height,
 * or the action bar height dimension while the measured height is zero. Only the first such child
 * is resized.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.messaging.Conversation;

public class PullToRefreshContainerView extends FrameLayout
{
	
	public PullToRefreshContainerView(Context context, Conversation conversation)	
	{
		super(context);
	}
	
	public PullToRefreshContainerView(Context context, AttributeSet attrs)	
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		for (int i = 0; i < getChildCount(); i++)
		{
			if (getChildAt(i).getId() == R.id.pullToRefreshCustomHeader)
			{
				if(getMeasuredHeight() > 0) {
					getChildAt(i).setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getMeasuredHeight()));
				} else {
					getChildAt(i).setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.action_bar_height)));
				}
				break;
			}
		}
	}
}
