/*
 * A text view that shows a message group's date, formatted with the pattern from the
 * message_list_group_date_format string, and styled as a group header by the theme.
 */
package com.zenmevia.android.sms.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.Themeable;

public class MessageListGroupDateView extends TextView implements Themeable {

  private long date;

  public MessageListGroupDateView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * date is in epoch milliseconds; the text is reformatted only when this is called, not later on
   * its own.
   */
  public void setDate(long date) {
    this.date = date;

    update();
  }

  private void update() {
    setText(DateFormat.format(getContext().getString(R.string.message_list_group_date_format), date));
  }

  public void applyTheme(MysmsTheme theme) {
    theme.applyStyle(this, R.attr.messageListGroupHeaderStyle, R.styleable.messageListGroupHeader);
  }
}
