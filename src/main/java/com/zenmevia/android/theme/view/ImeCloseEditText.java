/*
 * An EditText that reports two events to optional listeners: the back key, seen before the input
 * method handles it, and the view's first draw. It also skips setMinLines calls that repeat the
 * value it last stored.
 */
package com.zenmevia.android.theme.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ImeCloseEditText extends EditText
{
	private OnImeCloseListener onImeCloseListener;

	public ImeCloseEditText(Context context)
	{
		super(context);
	}
	
	public ImeCloseEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ImeCloseEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setOnImeCloseListener(OnImeCloseListener onImeCloseListener)
	{
		this.onImeCloseListener = onImeCloseListener;		
	}
	
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		// The result of super is returned unchanged, so the listener does not consume the key, and
		// it fires for each back event passed in, press and release alike.
		boolean res = super.onKeyPreIme(keyCode, event);
		
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if (onImeCloseListener != null) 
			{
				onImeCloseListener.onImeClose();
			}			
		}
		
		return res;
	}
	
	public void setMinLines(int minLines)
	{
		// The cached value starts at 0, so a first call with 0 never reaches super.
		if (this.minLines != minLines)
		{
			super.setMinLines(minLines);
			this.minLines = minLines;
		}
	}
	
	private int minLines = 0;
		
	public interface OnImeCloseListener
	{
		public void onImeClose();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Fires once per view; a listener set after the first draw is never called.
		if(listener != null && !viewDrawn)
		{
			listener.onViewDrawn();
			viewDrawn = true;
		}
	}
	
	public interface OnViewDrawnListener
	{
		public void onViewDrawn();
	}
	
	public void setOnViewDrawnListener(OnViewDrawnListener listener)
	{
		this.listener = listener;
	}
	
	private OnViewDrawnListener listener = null;
	private boolean viewDrawn = false;;
}
