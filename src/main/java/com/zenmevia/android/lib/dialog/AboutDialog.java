/*
 * Shows an about dialog inside the BaseDialog frame, filling the frame's title and a teaser text
 * whose mail links SupportUtil processes; displayBlackListTexts reuses the same dialog to show
 * blacklist info text instead.
 */
package com.zenmevia.android.lib.dialog;

import android.content.Context;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.SupportUtil;

public class AboutDialog extends BaseDialog {

  private TextView teaser, titleTextView;

  public AboutDialog(Context context) {
    super(context);

    setContentView(R.layout.about_dialog);

    titleTextView = ((TextView) findViewById(R.id.alertTitle));
    titleTextView.setText(R.string.about_dialog_title);
    teaser = (TextView) findViewById(R.id.teaser);
    SupportUtil.parseMailLink(getContext(), teaser);

    context.getResources().getColor(R.color.secondary_text_color);

    findViewById(R.id.titleDivider).setBackgroundColor(context.getResources().getColor(R.color.alert_dialog_title_color));
    ((TextView) findViewById(R.id.alertTitle)).setTextColor(context.getResources().getColor(R.color.alert_dialog_title_color));
  }

  /**
   * Replaces the title and teaser text set in the constructor with the blacklist info strings.
   */
  public void displayBlackListTexts() {
    titleTextView.setText(R.string.blacklist_activity_conversation_info_dialog_title);
    teaser.setText(R.string.blacklist_activity_conversation_info_dialog_text);
  }

}
