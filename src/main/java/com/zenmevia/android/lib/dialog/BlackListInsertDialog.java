/*
 * Activity shown as a dialog where the user types one number to blacklist. Add with an empty field
 * just closes; otherwise a question offers block or sync, and the chosen button stores the number
 * with type 0 or 1 after I18n.normalizeMsisdnFilter, broadcasts the change to this app only, and
 * finishes. Cancel closes without storing.
 */
package com.zenmevia.android.lib.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.BlacklistUtil;
import com.zenmevia.android.theme.activity.ThemedActivity;

public class BlackListInsertDialog extends ThemedActivity implements View.OnClickListener {

  private LinearLayout bottomBar;
  private Button buttonAdd, buttonCancel;
  private View info;

  private TextView titleTextView, numberField;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Must precede setContentView, so it comes before super.onCreate and the layout.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.blacklist_insert_dialog);

    buttonCancel = (Button) findViewById(R.id.buttonCancel);
    buttonCancel.setOnClickListener(this);

    buttonAdd = (Button) findViewById(R.id.buttonAdd);
    buttonAdd.setOnClickListener(this);

    bottomBar = (LinearLayout) findViewById(R.id.bottomBar);

    titleTextView = (TextView) findViewById(R.id.alertTitle);
    titleTextView.setText(R.string.blacklist_activity_insert_dialog_title);

    numberField = (TextView) findViewById(R.id.number);

    info = findViewById(R.id.info);

  }

  @Override
  public void onClick(View v) {
    if (v.equals(buttonAdd)) {

      // Final so the two button handlers can capture the text read when Add was pressed.
      final String number;

      // Only a completely empty field counts as empty; a field of spaces still goes on to the
      // question.
      if (numberField.length() == 0) {
        finish();
      } else {
        number = numberField.getText().toString();

        AlertUtil
            .createThemedDialog(BlackListInsertDialog.this, R.string.blacklist_contacts_dialog_select_type_title,
                R.string.blacklist_contacts_dialog_select_type_message, false)
            .setPositiveButton(R.string.blacklist_contacts_dialog_select_type_block, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // type 0: block
                BlacklistUtil.insert(I18n.normalizeMsisdnFilter(number), 0);

                Intent intent = new Intent("com.zenmevia.android.lib.INTENT_BLACKLIST_UPDATED");
                // setPackage keeps the update broadcast inside this app.
                intent.setPackage(getPackageName());
                sendBroadcast(intent, null);

                finish();
              }
            }).setNegativeButton(R.string.blacklist_contacts_dialog_select_type_sync, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // type 1: sync
                BlacklistUtil.insert(I18n.normalizeMsisdnFilter(number), 1);

                Intent intent = new Intent("com.zenmevia.android.lib.INTENT_BLACKLIST_UPDATED");
                intent.setPackage(getPackageName());
                sendBroadcast(intent, null);

                finish();
              }
            }).show();
      }

    } else if (v.equals(buttonCancel)) {
      finish();
    }
  }

}
