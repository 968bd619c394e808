package com.zenmevia.android.lib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.dialog.AboutDialog;
import com.zenmevia.android.lib.dialog.BlackListContactsDialog;
import com.zenmevia.android.lib.dialog.BlackListInsertDialog;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.view.BlacklistView;
import com.zenmevia.android.theme.activity.ThemedActivity;

/**
 * The blacklist: the blocked numbers and those kept from the sync, where checked entries are
 * removed. The menu adds a number typed in or contacts of the address book, or tells how to block
 * the number of a conversation. The list reloads when the blacklist changes.
 */
public class BlacklistActivity extends ThemedActivity {

    private BlacklistView blacklist;

    private BroadcastReceiver blacklistUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            blacklist.update();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blacklist_activity);

        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.preference_blacklist_title);

        blacklist = (BlacklistView) findViewById(R.id.blacklist);
        blacklist.update();

        registerReceiver(blacklistUpdatedReceiver, new IntentFilter("com.zenmevia.android.lib.INTENT_BLACKLIST_UPDATED"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blacklist_activity, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(blacklistUpdatedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.add) {
            showAddDialog();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The numbers of a conversation are blocked from its contact sheet, so that choice only says
     * so.
     */
    private void showAddDialog() {
        String[] items = { getString(R.string.blacklist_activity_dialog_add_number),
                getString(R.string.blacklist_activity_dialog_add_phone_book),
                getString(R.string.blacklist_activity_dialog_add_conversation) };
        AlertUtil.createThemedDialog(this, getString(R.string.blacklist_activity_dialog_add_title),
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            startActivity(new Intent(BlacklistActivity.this, BlackListInsertDialog.class));
                        } else if (which == 1) {
                            startActivity(new Intent(BlacklistActivity.this, BlackListContactsDialog.class));
                        } else {
                            AboutDialog info = new AboutDialog(BlacklistActivity.this);
                            info.displayBlackListTexts();
                            info.show();
                        }
                    }
                }).show();
    }
}
