package com.zenmevia.android.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.connectors.TouchListAdapter;

/**
 * ListView whose rows can be reordered by dragging a grab handle. Dragging is active only while a
 * DropListener is set, and the adapter must be a TouchListAdapter.
 */
public class TouchListView extends ListView 
{
	public TouchListView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public TouchListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		
		if(attrs != null)
		{
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TouchListView, 0, 0);
			// Both ids default to -1 when the attribute is absent.
			expandViewId = a.getResourceId(R.styleable.TouchListView_expand_view, -1);
			grabberId = a.getResourceId(R.styleable.TouchListView_grabber, -1);
			dragndropBackgroundColor = a.getColor(R.styleable.TouchListView_dragndrop_background, 0);
			a.recycle();
		}
	}

	public interface DragListener
	{
	}
	
	/**
	 * Notified when a dragged item is dropped at a new position.
	 */
	public interface DropListener
	{
		void drop(int from, int to);
	}    
	
	@Override
	public final void addHeaderView(View view, Object data, boolean isSelectable)
	{
		// Drag positions are passed straight to the adapter as indices, so a header would shift
		// them by one. Footer additions below are silently ignored.
		throw new RuntimeException("Headers are not supported with TouchListView");
	}
	
	@Override
	public final void addHeaderView(View v)
	{
		throw new RuntimeException("Headers are not supported with TouchListView");
	}
	
	@Override
	public final void addFooterView(View v)
	{
	}
	
	@Override
	public final void addFooterView(View v, Object data, boolean isSelectable)
	{
	}
	
	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// Every drag step casts getAdapter() to TouchListAdapter, so any other adapter is rejected
		// here.
		if(!(adapter instanceof TouchListAdapter))
		{
			throw new RuntimeException("TouchListView needs TouchListAdapter");
		}
		
		super.setAdapter(adapter);
	}
	
	/*
	 * id of the view that is expanded to make room for the dragged item
	 */
	private int expandViewId = -1;
	
	/*
	 * set this to the grab handle id
	 */
	private int grabberId = -1;
	
	/*
	 * background color of the dragged view
	 */
	private int dragndropBackgroundColor = 0;
	

	private int mHeight;
	private int mCoordOffset;
	private DropListener mDropListener;
	private int mUpperBound;
	private final int mTouchSlop;
	
	private int mLowerBound;
	private int mDragPoint; // at what offset inside the item did the user grab it
	private int mDragHeight;
	private int mDragExpandHeight;
	private int mFirstDragPos;
	private int mDragPos; // position where the item would be dropped
	private View mDragView;
	private View mCollapsedView; // row collapsed at the original slot while dragging
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowParams;
	private Rect mTempRect = new Rect();
	
	/**
	 * indicates whether an item is draggable (eg. for disabling dragging of header / footer views)
	 * 
	 * @param view the view to check valid to drag
	 * @return true if the item should be draggable 
	 */
	protected boolean isDraggableRow(View view)
	{
		// With grabberId left at -1, findViewById finds nothing, so no row is draggable.
		return view.findViewById(grabberId) != null;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if(mDropListener != null)
		{
			int action = ev.getAction();
			
			switch(action)
			{
				case MotionEvent.ACTION_DOWN:
				{                   
					int x = (int)ev.getX();
					int y = (int)ev.getY();
					
					int itemnum = pointToPosition(x, y);
					
					if(itemnum == AdapterView.INVALID_POSITION)
					{
						break;
					}
					
					View item = getViewAt(itemnum);

					if(!isDraggableRow(item))
					{
						break;
					}

					int offset = item.getTop(); 
					
					mDragPoint = y - offset;
					
					// Offset between screen and view coordinates, used to place the floating
					// window. For example, rawY 500 and y 200 give 300.
					mCoordOffset = ((int)ev.getRawY()) - y;

					View grabberThingy = item.findViewById(grabberId);
					Rect r = mTempRect;
					r.left = grabberThingy.getLeft();
					r.right = grabberThingy.getRight();
					r.top = grabberThingy.getTop();
					r.bottom = grabberThingy.getBottom();
					
					// Only the horizontal range of the handle is tested, so any height within the
					// handle's column starts a drag.
					if((r.left < x) && (x < r.right))
					{
						Rect rect = new Rect();

						getGlobalVisibleRect(rect, null);
						// mDragHeight is the height of the view as it was BEFORE the expansion
						mDragHeight = item.getHeight();
						View v = item.findViewById(expandViewId);
						// Every draggable row needs the expand view. Its height at drag start is
						// also the height it is restored to later.
						mDragExpandHeight = v.getHeight();

						startDragging(((TouchListAdapter)getAdapter()).createView(itemnum), rect.left, y);
						mDragPos = itemnum;
						mFirstDragPos = mDragPos;
						mHeight = getHeight();
						int touchSlop = mTouchSlop;
						// Starting inside a third of the list must not scroll at once. With h 900,
						// slop 16 and y 200, upper is 184 rather than 300, and lower is 600.
						mUpperBound = Math.min(y - touchSlop, mHeight / 3);
						mLowerBound = Math.max(y + touchSlop, mHeight * 2 / 3);
						
						// mDragPos is the position where the item would be dropped
						
						doExpansion();
						
						return false;
					}
					
					// A press outside the handle leaves no drag, so onTouchEvent falls through to
					// the list.
					mDragView = null;
					break;
				}
			}
		}
		
		return super.onInterceptTouchEvent(ev);
	}

	/*
	 * Finds the adapter position whose view's hit rect contains the point.
	 */
	private int myPointToPosition(int x, int y)
	{
		Rect frame = mTempRect;
		final int count = getCount();
		
		for(int i = 0; i < count; ++i)
		{
			View child = getViewAt(i);
			child.getHitRect(frame);
			
			if(frame.contains(x, y))
			{
				return i;
			}
		}
		
		return AdapterView.INVALID_POSITION;
	}
	
/*
 * Always dragging down, our dragged item starts *below* its rightful place
 */
	private int getItemForPosition(int y)
	{
		// Probe half a row above the dragged item's top. With y 400, grab offset 30 and height
		// 100, the probe is at 320.
		int adjusted_y = y - mDragPoint - (mDragHeight / 2);
		int pos = myPointToPosition(0, adjusted_y);
		
		if(pos >= 0)
		{
			// Rows up to the original slot shift by one, because that slot is collapsed.
			if(pos <= mFirstDragPos)
			{
				pos += 1;
			}
		}
		else
		if(adjusted_y < 0)
		{
			// Above the first row maps to 0. Below the last row stays INVALID_POSITION.
			pos = 0;
		}
		
		return pos;
	}
	
	private void adjustScrollBounds(int y)
	{
		int h = mHeight;
		
		// Once the finger passes a third of the list, the bounds relax to the plain thirds.
		if(y >= h / 3)
		{
			mUpperBound = h / 3;
		}
		
		if(y <= h * 2 / 3)
		{
			mLowerBound = h * 2 / 3;
		}
	}

	private int unexpand(View view)
	{
		int expansion = mDragExpandHeight;
		
		{
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = expansion;
			view.setLayoutParams(params);
		}
		
		return expansion;
	}

	/*
	 * Adjust visibility and position of list items so that we
	 * appear to be dragging the item that was at mFirstDragPos,
	 * with room made at the drop position mDragPos.
	 */
	private void doExpansion()
	{
		int childnum_to_move = mFirstDragPos;
		int target_list_pos = mDragPos;
		int vheight_new = mDragExpandHeight;
		int vheight_old = mDragHeight;
		int adjust = 0;
		
		if(target_list_pos > childnum_to_move)
		{
			// The collapsed original slot still occupies a child, so targets below it move down by
			// one.
			target_list_pos++;
		}
		
		for(int child = 0; child < getCount(); ++child)
		{
			View ct = getViewAt(child);
			View expando = ct.findViewById(expandViewId);
			int height_expando = vheight_new;
			
			if(child == childnum_to_move)
			{
				{  // original slot of the dragged item; 0 height, invisible
					ViewGroup.LayoutParams params = ct.getLayoutParams();
					
					params.height = 1;
					ct.setLayoutParams(params);
				}
				
				ct.setVisibility(View.INVISIBLE);
				mCollapsedView = ct;
				
				adjust--;
			}
			else
			{
				// Dropping onto its own slot makes room at the row just after it.
				if((child == target_list_pos) || ((childnum_to_move == target_list_pos) && (child == (childnum_to_move + 1))))
				{
					// list position where the drop will happen
					if(child < getCount())
					{
						// make room for the dragged item
						height_expando = vheight_old + 1;
						updatePosition(mDragView, adjust);
						adjust++;
					}
				}
		
				if((child > 0) && (expando != null))
				{  // the first item's expand view is left alone
					ViewGroup.LayoutParams params = expando.getLayoutParams();
					
					params.height = height_expando;
					expando.setLayoutParams(params);
				}
			}
		
			updatePosition(ct, adjust);
			adjust++;
		}

		// Applies the height changes made above.
		layoutChildren();
	}
	
	private void updatePosition(View c, int position)
	{
		((TouchListAdapter)getAdapter()).updatePosition(c, position);
	}
	
	/* Returns the adapter's view for the given position. */
	private View getViewAt(int index)
	{
		return ((TouchListAdapter)getAdapter()).getViewAt(index);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if(mDropListener != null)
		{
			if(mDragView != null)
			{
				Rect r = mTempRect;
				int action = ev.getAction(); 
				
				switch(action)
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
					{
						int x = (int)ev.getX();
						int y = (int)ev.getY();
						int itemnum;
						
						dragView(x, y);
						itemnum = getItemForPosition(y);
						
						// The first and last rows are never drop targets. The drop clamp below
						// uses the same rule.
						if((itemnum > 0) && (itemnum < getCount() - 1))
						{
							if((action == MotionEvent.ACTION_DOWN) || (itemnum != mDragPos))
							{
								mDragPos = itemnum;
								doExpansion();
							}
						}

						adjustScrollBounds(y);
						
						int speed = 0;
						
						if(y > mLowerBound)
						{
							// scroll the list up a bit
							speed = y > (mHeight + mLowerBound) / 2 ? 16 : 4;
						}
						else
						if(y < mUpperBound)
						{
							// scroll the list down a bit
							speed = y < mUpperBound / 2 ? -16 : -4;
						}
						
						if(speed != 0)
						{
							int ref = pointToPosition(0, mHeight / 2);
							
							if(ref == AdapterView.INVALID_POSITION)
							{
								//we hit a divider or an invisible view, check somewhere else
								ref = pointToPosition(0, mHeight / 2 + getDividerHeight() + 64);
							}
							
							if(ref != AdapterView.INVALID_POSITION)
							{
								View v = getViewAt(ref);
								
								if(v != null)
								{
									int pos = v.getTop();
									
									// Moving the reference row's top by speed scrolls the list by
									// that many pixels.
									setSelectionFromTop(ref, pos - speed);
								}
							}
						}
						
						break;
					}

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					{
						mDragView.getDrawingRect(r);
						
						// The floating window is removed before the listener runs.
						stopDragging();
						
						if(mDropListener != null)
						{
							if(mDragPos == 0)
							{
								mDragPos = 1;
							}
							
							if(mDragPos >= getCount() - 1)
							{
								mDragPos = getCount() - 2;
							}
							
							// With only one row, the clamps give -1, so no drop is reported.
							if((mDragPos >= 0) && (mDragPos < getCount()))
							{
								mDropListener.drop(mFirstDragPos, mDragPos);
							}
						}
						
						// Expand views are restored after the listener has seen the drop.
						unExpandViews();
						break;
					}
				}
				
				// return true if we handled it
				return true;
			}
		}
		
		return super.onTouchEvent(ev);
	}

	private void unExpandViews()
	{
		for(int x = 0; x < getCount(); x++)
		{
			View view = getViewAt(x);
			View expando = view.findViewById(expandViewId);
			
			if(expando != null)
			{
				unexpand(expando);
			}
		}
		
		if(mCollapsedView != null)
		{
			ViewGroup.LayoutParams params = mCollapsedView.getLayoutParams();
			params.height = mDragHeight;
			mCollapsedView.setLayoutParams(params);
			mCollapsedView.setVisibility(View.VISIBLE);
			mCollapsedView = null;
		}
	}

	private void dragView(int x, int y)
	{
		// Keeps the grabbed point under the finger in screen coordinates.
		mWindowParams.y = y - mDragPoint + mCoordOffset;

		mWindowManager.updateViewLayout(mDragView, mWindowParams);
	}
	
	private void startDragging(View view, int x, int y)
	{
		// Only one floating view exists at a time.
		stopDragging();
		mWindowParams = new WindowManager.LayoutParams();
		mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
		mWindowParams.x = x;
		mWindowParams.y = y - mDragPoint + mCoordOffset;
		ViewGroup.LayoutParams params = view.getLayoutParams();

		// The view from createView must carry layout params. Their size becomes the window's size.
		mWindowParams.height = params.height;
		mWindowParams.width = params.width;
		// Not touchable, so touches keep reaching the list underneath.
		mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		mWindowParams.format = PixelFormat.TRANSLUCENT;
		mWindowParams.windowAnimations = 0;
		
		view.setBackgroundColor(dragndropBackgroundColor);
		
		mWindowManager = ((WindowManager)getContext().getSystemService("window"));
		
		mWindowManager.addView(view, mWindowParams);
		mDragView = view;
	}
	
	private void stopDragging()
	{
		if(mDragView != null)
		{
			WindowManager wm = (WindowManager)getContext().getSystemService("window");
			
			wm.removeView(mDragView);
			mDragView = null;
		}
	}
	
	public void setDragListener(DragListener l)
	{
	}
	
	public void setDropListener(DropListener l)
	{
		mDropListener = l;
	}
}
