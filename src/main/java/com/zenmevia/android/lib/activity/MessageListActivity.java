package com.zenmevia.android.lib.activity;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.dialog.CrmMessageDialog;
import com.zenmevia.android.lib.fragment.MessageListFragment;
import com.zenmevia.android.lib.net.socket.SocketConnectionService;
import com.zenmevia.android.lib.util.RingtonePreferences;
import com.zenmevia.android.theme.activity.ThemedActivity;

/**
 * The thread of the extra threadId: a MessageListFragment with its own toolbar. The extra sms_body
 * is put into the editor, and the message of the extra messageId is selected once the list is
 * loaded. The extras actionModeEnabled, show_toolbar and show_spacer are handed to the fragment
 * (defaults: selection on, toolbar on, no spacer).
 */
public class MessageListActivity extends ThemedActivity implements MessageListFragment.MessageListEventListener,
        RingtonePreferences.RingtonePickerListener {

    // the request code RingtonePreferences.showRingtoneChooser uses
    private static final int REQUEST_CODE_RINGTONE = 11;

    private MessageListFragment fragment;

    private String ringtoneMsisdn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        long threadId = intent.getLongExtra("threadId", 0);
        if (threadId <= 0) {
            finish();
            return;
        }

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            fragment = MessageListFragment.newInstance(threadId, intent.getBooleanExtra("actionModeEnabled", true),
                    intent.getBooleanExtra("show_toolbar", true), intent.getBooleanExtra("show_spacer", false), 0);
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        } else {
            fragment = (MessageListFragment) getFragmentManager().findFragmentById(android.R.id.content);
        }
        fragment.setEventListener(this);
        CrmMessageDialog.checkCrmEvent(this, 3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the push channel stays open while the thread is shown: typing goes out and comes in
        SocketConnectionService.disableAutoClose(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SocketConnectionService.enableAutoClose(this);
    }

    @Override
    public void onBackPressed() {
        // the fragment first closes its search
        if (fragment == null || !fragment.backPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // the fragment reloads what changed while the window had no focus
        if (hasFocus && fragment != null && fragment.getMessageListView() != null) {
            fragment.onWindowFocus();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_RINGTONE && resultCode == RESULT_OK && ringtoneMsisdn != null) {
            // a picked silence comes back as null and is stored as "", the contact's silent setting
            Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            RingtonePreferences.setRingtone(ringtoneMsisdn, ringtone != null ? ringtone.toString() : "");
        } else if (fragment != null) {
            // the pickers of the fragment's DraftAttachmentHandler are started on this activity
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPickRingtone(String msisdn) {
        ringtoneMsisdn = msisdn;
        RingtonePreferences.showRingtoneChooser(this, msisdn, App.getAccountPreferences());
    }

    /**
     * The list has loaded the first time: the extras that act on the shown thread are applied once.
     */
    @Override
    public void onAttached() {
        Intent intent = getIntent();
        String body = intent.getStringExtra("sms_body");
        if (body != null) {
            fragment.onUpdateText(body);
            intent.removeExtra("sms_body");
        }
        long messageId = intent.getLongExtra("messageId", 0);
        if (messageId > 0) {
            fragment.getMessageListView().reload(messageId);
            intent.removeExtra("messageId");
        }
    }

    @Override
    public void onMessageQueued() {
    }

    @Override
    public void onConversationRead() {
    }

    @Override
    public void onConversationDeleted() {
        finish();
    }

    @Override
    public void onConversationIndicatorClick() {
    }

    /**
     * Also called without a user action when the thread does not exist.
     */
    @Override
    public void onToolbarCloseClicked(boolean userAction) {
        finish();
    }
}
