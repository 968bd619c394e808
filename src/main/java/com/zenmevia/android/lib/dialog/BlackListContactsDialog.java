/*
 * Activity shown as a dialog that lists all contacts with avatars for picking numbers to
 * blacklist. The button collects the checked numbers and, if there are any, asks whether to block
 * or sync them; each choice stores every normalized number with that type, broadcasts the
 * blacklist change only to this app's package, and finishes. With nothing checked the button just
 * closes.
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
import com.zenmevia.android.lib.theme.ThemedFontDialogActivity;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.BlacklistUtil;
import com.zenmevia.android.lib.view.ContactListAllView;
import com.zenmevia.android.lib.view.ContactListView;

import java.util.ArrayList;

public class BlackListContactsDialog extends ThemedFontDialogActivity implements View.OnClickListener {

  private LinearLayout bottomBar;
  private Button button;

  private ContactListView contactList;

  /**
   * Starts empty and is passed to populate in onCreate; the button handler replaces it with the
   * checked numbers, which the choice handlers then read.
   */
  private ArrayList<String> blackList = new ArrayList<String>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Requested before super.onCreate and setContentView, since window features cannot be
    // requested once content is added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.blacklist_contacts_dialog);

    button = (Button) findViewById(R.id.button);
    button.setOnClickListener(this);

    bottomBar = (LinearLayout) findViewById(R.id.bottomBar);

    contactList = (ContactListAllView) findViewById(R.id.contactList);

    findViewById(R.id.titleDivider).setBackgroundColor(getResources().getColor(R.color.alert_dialog_title_color));
    ((TextView) findViewById(R.id.alertTitle)).setTextColor(getResources().getColor(R.color.alert_dialog_title_color));

    ((TextView) findViewById(R.id.alertTitle)).setText(R.string.blacklist_contacts_dialog_title);

    bottomBar.setBackgroundColor(getResources().getColor(R.color.secondary_color));

    contactList.setBlackList(true);
    contactList.setAvatarsEnabled(true);
    contactList.populate(blackList);
  }

  @Override
  public void onClick(View v) {
    if (v.equals(button)) {
      blackList = contactList.getCheckedNumbers();

      // An empty selection closes without asking the question or sending a broadcast.
      if (blackList.size() == 0) {
        finish();
      } else {
        AlertUtil
            .createThemedDialog(BlackListContactsDialog.this, R.string.blacklist_contacts_dialog_select_type_title,
                R.string.blacklist_contacts_dialog_select_type_message, false)
            .setPositiveButton(getString(R.string.blacklist_contacts_dialog_select_type_block), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // type 0: block
                for (String number : blackList) {
                  BlacklistUtil.insert(I18n.normalizeMsisdn(number), 0);
                }
                
                Intent intent = new Intent("com.zenmevia.android.lib.INTENT_BLACKLIST_UPDATED");
                // setPackage limits the broadcast to receivers in this app.
                intent.setPackage(getPackageName());
                sendBroadcast(intent, null);

                finish();
              }
            }).setNegativeButton(getString(R.string.blacklist_contacts_dialog_select_type_sync), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // type 1: sync
                for (String number : blackList) {
                  // Same loop as the block choice, but each number is stored with type 1.
                  BlacklistUtil.insert(I18n.normalizeMsisdn(number), 1);
                }

                Intent intent = new Intent("com.zenmevia.android.lib.INTENT_BLACKLIST_UPDATED");
                intent.setPackage(getPackageName());
                sendBroadcast(intent, null);

                finish();
              }
            }).show();
      }
    }

  }
}
