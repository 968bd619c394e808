/*
 * Rebalances a popup layout depending on how much of the screen's bottom is covered, for example
 * by the soft keyboard. onFinishInflate must run first: it looks up the two spacer views and
 * creates the Handler that onLayout uses. Each layout pass measures the covered height and
 * compares it with a 100-pixel threshold. When the result crosses that threshold, the top spacer's
 * weight switches between 1 and 3 and the bottom spacer is hidden or shown. A relayout is then
 * posted, and focus is given back to the editor if it had focus.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.theme.view.ImeCloseEditText;

/**
 * Container view of the notification popup
 */
public class NotifyPopupContainerView extends LinearLayout {
	private View topSpacer;
	private View bottomSpacer;
	/**
	 * Holds the last detected state, so the spacer changes run only on a transition and not on
	 * every layout pass.
	 */
	private boolean keyboardVisible = false;
	private ImeCloseEditText editor;
	private Handler handler;

	public NotifyPopupContainerView(Context context) {
		super(context);
	}

	public NotifyPopupContainerView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Must exist before the first onLayout that detects a change, because that pass posts its
		// relayout through this handler.
		handler = new Handler();
		topSpacer = findViewById(R.id.topSpacer);
		bottomSpacer = findViewById(R.id.bottomSpacer);
	}

	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);
        // height of the screen area covered below the visible frame, e.g. by the soft keyboard
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels - rect.bottom;
        
        boolean layoutChanged = false;
        // Example: with heightPixels 1920 and rect.bottom 1200, 720 is covered, so this branch
        // runs; with rect.bottom 1920, 0 is covered and the else branch restores the spacers.
        if (screenHeight > 100 && !keyboardVisible) {
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        	topSpacer.setLayoutParams(params);
        	bottomSpacer.setVisibility(View.GONE);
        	layoutChanged = !keyboardVisible;
        	keyboardVisible = true;
        } else if (screenHeight <= 100 && keyboardVisible) {
        	bottomSpacer.setVisibility(View.VISIBLE);
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 3);
        	topSpacer.setLayoutParams(params);
        	layoutChanged = keyboardVisible;
    		keyboardVisible = false;
        }
        
        if (layoutChanged) {
        	// Focus is read now, before the posted relayout, so it can be requested again once the
        	// new spacer parameters have been laid out.
        	final boolean focus = editor != null ? editor.hasFocus() : false; 
        	// The relayout is posted so it runs in a fresh layout pass after this one ends,
        	// picking up the changed spacer parameters.
        	handler.post(new Runnable() {
				@Override
                public void run() {
        	        requestLayout();
					
        	        if (editor != null && focus) {
                    	editor.requestFocus();
                    }
				}
			});
        }
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		// Forces a new layout pass, so onLayout measures the covered height again after state is
		// restored.
		refreshView();
	}

	public void refreshView() {
		requestLayout();
	}

	/** EXTERNAL METHODS */
	
	public void setEditor(ImeCloseEditText editor) {
		// May stay null; then no focus is restored after a relayout.
		this.editor = editor;
	}	
}
