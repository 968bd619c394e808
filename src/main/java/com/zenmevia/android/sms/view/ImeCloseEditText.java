/*
 * An EditText that tells a listener about the back key before the input method handles it, which
 * is when a soft keyboard would close. It also skips setMinLines calls that repeat the last value.
 */
package com.zenmevia.android.sms.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ImeCloseEditText extends EditText {

  public interface OnImeCloseListener {
    public void onImeClose();
  }

  private OnImeCloseListener onImeCloseListener;
  /**
   * Starts at 0, so a first call with 0 never reaches the base class.
   */
  private int minLines = 0;

  public ImeCloseEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ImeCloseEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ImeCloseEditText(Context context) {
    super(context);
  }

  public void setOnImeCloseListener(OnImeCloseListener onImeCloseListener) {
    this.onImeCloseListener = onImeCloseListener;
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // The base handling runs first and its result is returned unchanged, so the listener cannot
    // consume the key; it is called for every back event, key down and key up alike.
    boolean res = super.onKeyPreIme(keyCode, event);

    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      if (onImeCloseListener != null) {
        onImeCloseListener.onImeClose();
      }
    }

    return res;
  }

  // only passes changed values on to the base class
  @Override
  public void setMinLines(int minLines) {
    if (this.minLines != minLines) {
      super.setMinLines(minLines);

      this.minLines = minLines;
    }
  }
}
