/*
 * Frame layout that can be told once to stop animating. Nothing turns this back off.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * 
 * Used as message separator for message list, but can be used anywhere.
 * 
 */
public class MessageSeparator extends FrameLayout {

  private boolean refuseToAnimate = false;

  public MessageSeparator(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public Animation getAnimation() {
    // After refuseToAnimate, any attached animation is cleared before the getter returns, and
    // setAnimation and startAnimation calls are ignored.
    if (refuseToAnimate) {
      clearAnimation();
    }
    return super.getAnimation();
  }

  public void refuseToAnimate() {
    refuseToAnimate = true;
  }

  @Override
  public void setAnimation(Animation animation) {
    if (!refuseToAnimate) {
      super.setAnimation(animation);
    }
  }

  @Override
  public void startAnimation(Animation animation) {
    if (!refuseToAnimate) {
      super.startAnimation(animation);
    }
  }

}
