/*
 * Message row that draws its body inside a tinted bubble, capped at 70 percent of the available
 * width. Text colors come from fixed color resources, with the status color an alpha variant of
 * the outgoing one. The bubble background is rebuilt only on the first setIncoming call or when
 * the direction changes.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.util.ThemeUtil;

/**
 * 
 * Default message item from {@link MessageView} with background image and font
 * color
 * 
 */
public class MessageBubbleView extends MessageView {

  protected View bubbleView;
  protected boolean initialized;

  public MessageBubbleView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  @Override
  protected void initColors() {
    inBodyColor = getContext().getResources().getColor(R.color.message_list_bubble_incoming_text_color);
    outBodyColor = getContext().getResources().getColor(R.color.message_list_bubble_outgoing_text_color);
    statusBodyColor = ThemeUtil.getAlphaColor(outBodyColor);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    bubbleView = findViewById(R.id.bubble);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Resetting to wrap content first lets a short message shrink again after an earlier pass
    // fixed the width. If the bubble then exceeds 70 percent, say 850 px of a 1000 px spec, its
    // width is fixed at 700 and the row is measured again.
    bubbleView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int maxWidth = (int) (View.MeasureSpec.getSize(widthMeasureSpec) * 0.7);
    if (bubbleView.getMeasuredWidth() > maxWidth) {
      bubbleView.getLayoutParams().width = maxWidth;
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
  
  @Override
  public void setIncoming(boolean incoming) {
    if(!initialized || isIncoming() != incoming) {
      // background
      boolean showOutline = ThemePreferences.getBoolean(getContext(), "message_list_bubble_outline", false);
      if (incoming) {
        bubbleView.setBackgroundDrawable(ThemeUtil.getTintDrawable(getContext(),
            getContext().getResources().getDrawable(showOutline ? R.drawable.bubble_outline_incoming : R.drawable.bubble_incoming),
            R.color.message_list_bubble_incoming_color, false));
      } else {
        bubbleView.setBackgroundDrawable(ThemeUtil.getTintDrawable(getContext(),
            getContext().getResources().getDrawable(showOutline ? R.drawable.bubble_outline_outgoing : R.drawable.bubble_outgoing),
            R.color.message_list_bubble_outgoing_color, false));
      }
      initialized = true;
    }
    super.setIncoming(incoming);
  }
  
}
