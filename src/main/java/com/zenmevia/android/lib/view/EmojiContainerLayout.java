/*
 * Hosts an emoji keyboard in a PopupWindow anchored to this layout and keeps it in step with the
 * soft keyboard. showEmojiPopup opens the popup. When the soft keyboard is the only input
 * (useImeOverlay), the popup covers the keyboard area, and the soft keyboard is toggled open if
 * none is showing. Otherwise a bottom margin of emoji_container_height is added to this layout and
 * the popup fills that space. Every onLayout estimates the keyboard height from the visible
 * display frame and routes to handleImeShown or handleImeHidden, which reposition or dismiss the
 * popup. Emoji and backspace events from EmojiKeyboardView are passed on to the emoji listener.
 */
package com.zenmevia.android.lib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zenmevia.android.lib.R;

/**
 * Serves as the Callbacks of the keyboard view it inflates, so key events reach the outer
 * listeners through this layout.
 */
@SuppressLint("NewApi") public class EmojiContainerLayout extends LinearLayout implements EmojiKeyboardView.Callbacks
{
    /**
     * onEmojiShown receives the useImeOverlay result: true when the popup covers the soft keyboard
     * area, false when it sits in the added margin.
     */
    public interface OnEmojiActionListener
    {
        public void onEmojiShown(boolean overlap);
        public void onEmojiHidden();
        public void onEmojiSelected(String featureType, boolean smiley);
        public void onBackspaceSelected();
    }
    
    public interface OnImeActionListener
    {
        public void onImeShown();
        public void onImeHidden();
    }
    
    private OnEmojiActionListener onEmojiActionListener = null;
    private OnImeActionListener onImeActionListener = null;
    
    /**
     * Keyboard visibility from the last onLayout; it lets onImeShown and onImeHidden fire only on
     * a change of state.
     */
    private boolean imeShown = false;
    private boolean emojiShown = false;
    /**
     * Bottom margin in pixels added by showEmojiPopup, with 0 meaning none. It also sets the popup
     * height, and onLayout adds it to the keyboard height estimate, so the margin area counts as
     * keyboard.
     */
    private int marginSet = 0;
    /**
     * Set when showEmojiPopup has toggled the soft keyboard open. A layout that runs before the
     * keyboard appears goes through handleImeHidden, which dismisses the popup and clears
     * emojiShown. This flag lets the first layout that detects the keyboard show the popup again.
     */
    private boolean forceShowEmoji = false;
    
    private PopupWindow emojiPopup = null;
    private boolean emojiFixed = false;
    private EmojiKeyboardView emojiView = null;
    
    public EmojiContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    private void createEmojiView()
    {
        // Inflated once and reused by every popup; inflating with this as root and attachToRoot
        // false gives it matching params without adding it as a child.
        if (emojiView == null) {
            emojiView = (EmojiKeyboardView) LayoutInflater.from(getContext()).inflate(R.layout.emoji_keyboard_view, this, false);
            emojiView.setCallbacks(this);
        }
    }
    
    private void showEmojiPopupView()
    {
        emojiFixed = false;
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Without a margin, the popup covers the area below the visible frame. For example, on a
        // 1920-pixel display with the frame ending at 1100, height is 820 and top is 1100.
        int height = metrics.heightPixels - r.bottom;
        int width = metrics.widthPixels;
        int l = 0;
        int t = r.bottom;
        // With a margin, the popup is sized to the margin and placed at the display bottom, offset
        // by the root view's screen position. For example, margin 300 with the root at y 50 gives
        // t = 1920 - 300 - 50 = 1570.
        if (marginSet > 0) {
            int[] location = new int[2];
            getRootView().getLocationOnScreen(location);
            height = marginSet;
            t = metrics.heightPixels - marginSet - location[1];
            l = 0 - location[0];
        }
        // The first call creates and shows the popup; later calls move and resize the same window.
        // The popup is not focusable, and clipping is on only in overlay mode.
        if (emojiPopup == null) {
            createEmojiView();
            emojiPopup = new PopupWindow(emojiView, width, height, false);
            emojiPopup.setClippingEnabled(useImeOverlay());
            emojiPopup.showAtLocation(this, Gravity.TOP | Gravity.LEFT, l, t);
        }
        else {
            emojiPopup.setClippingEnabled(useImeOverlay());
            emojiPopup.update(l, t, width, height);
        }
        emojiView.updateActiveState();
        emojiShown = true;
        if (onEmojiActionListener != null) {
            onEmojiActionListener.onEmojiShown(useImeOverlay());
        }
    }
    
    private boolean useImeOverlay()
    {
        // return true (IME overlap) when there is no hardware keyboard or it is hidden
        Configuration configuration = getResources().getConfiguration();
        return configuration.keyboard == Configuration.KEYBOARD_NOKEYS || configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
    }
    
    /**
     * Dismisses the popup and drops it so the next show builds a new window, while the emoji view
     * itself is kept. It then removes any margin added by showEmojiPopup and notifies the
     * listener, even when nothing was showing.
     */
    public void hideEmojiPopup()
    {
        if (emojiPopup != null) {
            emojiPopup.dismiss();
            emojiPopup = null;
        }
        
        if (marginSet > 0) {
            ViewGroup.LayoutParams params = this.getLayoutParams();
            
            if ((params instanceof ViewGroup.MarginLayoutParams)) {
                ((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, 0);
                requestLayout();
            }
            marginSet = 0;
        }
        
        emojiShown = false;
        if (onEmojiActionListener != null) {
            onEmojiActionListener.onEmojiHidden();
        }
    }
    
    @Override
    public void onBackspaceSelected()
    {
        if (onEmojiActionListener != null) {
            onEmojiActionListener.onBackspaceSelected(); 
        }
    }
    
    /**
     * Shows the popup first, then makes room for it. The margin is added only once, and only when
     * this layout's params support margins; otherwise marginSet stays 0. After requestLayout,
     * onLayout counts the margin as keyboard, so handleImeShown repositions the popup into the
     * margin.
     */
    public void showEmojiPopup()
    {
        showEmojiPopupView();
        
        if (useImeOverlay()) {
            if (!imeShown) {
                forceShowEmoji = true;
                InputMethodManager imm = ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                // imeShown is false here, so toggling opens the soft keyboard.
                imm.toggleSoftInput(0, 0);
            }
        }
        else {
            if (marginSet == 0) {
                ViewGroup.LayoutParams params = this.getLayoutParams();
                
                if ((params instanceof ViewGroup.MarginLayoutParams)) {
                    marginSet = (int) this.getResources().getDimension(R.dimen.emoji_container_height);
                    ((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, marginSet);
                    requestLayout();
                }
            }
        }
    }
    
    @Override
    public void onEmojiSelected(String featureType, boolean smiley)
    {
        // The first selection after the popup is shown or moved sets the flag and requests a
        // layout; later selections are only forwarded.
        if (!emojiFixed) {
            emojiFixed = true;
            requestLayout();
        }
        
        if (onEmojiActionListener != null) {
            onEmojiActionListener.onEmojiSelected(featureType, smiley);
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        try {
            super.onLayout(changed, l, t, r, b);
            // detect changes in keyboard visibility
            Rect rect = new Rect();
            getWindowVisibleDisplayFrame(rect);
            // estimate the keyboard height from the visible display frame
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // For example, a 1920-pixel display with frame bottom 1920 and no margin gives 0, so
            // the keyboard counts as hidden. A frame bottom of 1100 gives 820, which is above 100,
            // so it counts as shown.
            int estimatedKeyboardHeight = metrics.heightPixels - rect.bottom + marginSet;
            // determine keyboard visibility
            if (estimatedKeyboardHeight > 100) {   
                handleImeShown();
            }
            else {
                handleImeHidden();
            }
        }
        catch (Exception e) {
            // ignore
        }
    }
    
    /**
     * Runs on every layout while no keyboard is detected, so hideEmojiPopup and its onEmojiHidden
     * callback run each time. onImeHidden fires only on the change from shown to hidden.
     */
    private void handleImeHidden()
    {
        // keyboard is not showing
        if (onImeActionListener != null && imeShown) {
            onImeActionListener.onImeHidden();
        }
        
        hideEmojiPopup();
        imeShown = false;
    }
    
    private void handleImeShown()
    {
        // While the popup is showing, each layout repositions it to follow changes in keyboard
        // height.
        if (emojiShown || forceShowEmoji) {
            showEmojiPopupView();
            forceShowEmoji = false;
        }
        
        if (onImeActionListener != null && !imeShown) {
            onImeActionListener.onImeShown();
        }
        imeShown = true;
    }
    
    public void setOnEmojiActionListener(OnEmojiActionListener onEmojiActionListener) 
    {
        this.onEmojiActionListener = onEmojiActionListener;
    }
    
    public void setOnImeActionistener(OnImeActionListener onImeActionListener)
    {
        this.onImeActionListener = onImeActionListener;
    }
}
