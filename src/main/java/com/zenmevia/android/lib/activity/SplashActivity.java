/*
 * Routes each start of the app. When App.showWelcomeScreen is true it opens a welcome screen and
 * stops. Otherwise, on a fresh start, App.showDefaultAppScreen either returns false, so openApp
 * runs at once, or the answer later arrives in onActivityResult, which finishes or calls openApp.
 * openApp forwards the incoming extras, starts the conversation list and, when threadId is set,
 * the thread above it, then finishes, so the splash never stays on the back stack.
 */
package com.zenmevia.android.lib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.activity.registration.DefaultSmsAppActivity;
import com.zenmevia.android.lib.activity.registration.WelcomeActivity;
import com.zenmevia.android.sms.activity.FirstStartActivity;

/**
 * The launcher and the target of every intent that opens the app. Without credentials it opens the
 * welcome screen, on the very first start the one that records it. Otherwise it offers the default
 * SMS app screen when the account asks for it, then opens the conversation list, with the thread of
 * the extra threadId above it, and the changelog after an update. It shows nothing itself.
 */
public class SplashActivity extends Activity {

    // the request code App.showDefaultAppScreen uses
    private static final int REQUEST_CODE_DEFAULT_APP = 777;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before anything else; finish keeps the splash from being returned to with back.
        if (App.showWelcomeScreen()) {
            boolean firstStart = App.getAccountPreferences().isFirstStart();
            startActivity(new Intent(this, firstStart ? FirstStartActivity.class : WelcomeActivity.class));
            finish();
            return;
        }

        // The default SMS app screen answers in onActivityResult, also after a recreation, and
        // the app is opened from there.
        if (savedInstanceState == null && !App.showDefaultAppScreen(this)) {
            openApp();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes are ignored.
        if (requestCode == REQUEST_CODE_DEFAULT_APP) {
            // Back on the default SMS app screen leaves the app.
            if (resultCode == DefaultSmsAppActivity.RESULT_CODE_EXIT) {
                finish();
            } else {
                openApp();
            }
        }
    }

    /**
     * The extras go on unchanged: the conversation list reads open_evernote_settings and
     * no_device_create, the thread threadId, sms_body and messageId.
     */
    private void openApp() {
        Intent conversationList = new Intent(this, ConversationListActivity.class);
        conversationList.putExtras(getIntent());
        // With these flags a conversation list already in the task is brought forward with the
        // screens above it cleared and gets the intent in onNewIntent, rather than a second copy
        // being stacked.
        conversationList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A missing threadId reads as 0, so only positive ids open a thread.
        if (getIntent().getLongExtra("threadId", 0) > 0) {
            Intent messageList = new Intent(this, MessageListActivity.class);
            messageList.putExtras(getIntent());
            // Back from the thread leads to the conversation list.
            startActivities(new Intent[] { conversationList, messageList });
        } else {
            startActivity(conversationList);
        }

        // Started last, so it is shown above the screens opened here.
        App.showChangelogDialog(this);
        finish();
    }
}
