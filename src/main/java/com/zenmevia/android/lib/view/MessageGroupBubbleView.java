/*
 * Group-chat bubble that always turns off the parent's group mode and shows the avatar only for
 * incoming messages.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MessageGroupBubbleView extends MessageBubbleView {

  public MessageGroupBubbleView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setGroupMode(boolean groupMode) {
    super.setGroupMode(false);
  }
  
  @Override
  public void setIncoming(boolean incoming) {
    // The check runs before super.setIncoming sets initialized and the new direction, so the
    // avatar is also updated on the first call.
    if(!initialized || isIncoming() != incoming) {
      // avatar
      getAvatarView().setVisibility(incoming ? View.VISIBLE : View.GONE);
    }
    super.setIncoming(incoming);
  }

}
