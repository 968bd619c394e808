/*
 * Provides a dialog frame with its own title bar and a content container, themed dark or light
 * from the stored parent theme. init installs the frame, and every setContentView overload then
 * adds views into the container instead of replacing the frame, so subclasses set content after
 * super has run. Subclasses report events through fireAction to one optional OnActionListener.
 */
package com.zenmevia.android.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.theme.ThemePreferences;

public class BaseDialog extends Dialog {

  private ViewGroup content;
  private View titleDivider;
  private TextView textViewTitle;

  private OnActionListener onActionListener;

  public BaseDialog(Context context) {
    // The dark dialog style is used when the parent theme setting equals "1", otherwise the
    // default style.
    super(new ContextThemeWrapper(context, "1".equals(ThemePreferences.getParentTheme(context)) ? R.style.MysmsDark_Dialog : R.style.Mysms_Dialog));

    init();
  }

  protected void fireAction(int action) {
    if (onActionListener != null) {
      onActionListener.onAction(action);
    }
  }

  protected void init() {
    // The feature must be requested before content is set; the frame goes through
    // super.setContentView because this class's overloads only fill the container.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.setContentView(R.layout.alert_dialog_custom);
    content = (ViewGroup) findViewById(R.id.content);
    titleDivider = (View) findViewById(R.id.titleDivider);
    textViewTitle = ((TextView) findViewById(R.id.alertTitle));

    titleDivider.setBackgroundColor(getContext().getResources().getColor(R.color.alert_dialog_title_color));
    ((TextView) findViewById(R.id.alertTitle)).setTextColor(getContext().getResources().getColor(R.color.alert_dialog_title_color));
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Only the first key-down of a held back key fires, and super still runs so the normal
        // back handling follows.
        if (event.getRepeatCount() == 0) {
          // action 1: cancelled via back key
          fireAction(1);
        }
        break;

      default:
        break;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void setContentView(int layoutResID) {
    // Inflated without a parent, then added to the container by setContentView(View).
    setContentView(getLayoutInflater().inflate(layoutResID, null));
  }

  public TextView getTitleView() {
    return textViewTitle;
  }

  public View getTitleDivider() {
    return titleDivider;
  }

  public void setOnActionListener(OnActionListener onActionListener) {
    this.onActionListener = onActionListener;
  }

  @Override
  public void setTitle(CharSequence title) {
    textViewTitle.setText(title);
  }

  public interface OnActionListener {

    public void onAction(int action);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    content.addView(view, params);
  }

  @Override
  public void setContentView(View view) {
    content.addView(view);
  }

}
