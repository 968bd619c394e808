package com.zenmevia.android.lib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.SearchView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.activity.registration.DefaultSmsAppActivity;
import com.zenmevia.android.lib.activity.registration.ImsiChangedActivity;
import com.zenmevia.android.lib.activity.registration.RegistrationSuccessfulActivity;
import com.zenmevia.android.lib.dialog.CrmMessageDialog;
import com.zenmevia.android.lib.dialog.PlayStoreReviewDialog;
import com.zenmevia.android.lib.net.socket.SocketConnectionService;
import com.zenmevia.android.lib.util.PermissionUtil;
import com.zenmevia.android.lib.util.RingtonePreferences;
import com.zenmevia.android.lib.util.SubscriptionUtil;
import com.zenmevia.android.lib.util.connectors.SmsConnectorsCache;
import com.zenmevia.android.lib.util.ics.IcsUtil;
import com.zenmevia.android.lib.view.ConversationListView;
import com.zenmevia.android.theme.activity.ThemedDrawerActivity;
import com.zenmevia.android.theme.util.ThemeUtil;

/**
 * The inbox: the conversation list with the navigation drawer, a search over the list and a button
 * for a new message. A tap opens the thread, a long press selects conversations for deletion. It
 * reloads when a message or conversation changes. On every resume it first runs the checks that may
 * send the user elsewhere (welcome, default SMS app, permissions), then does what a notification
 * that opened the app asks for (CRM action, subscription) or offers the store review when due.
 */
public class ConversationListActivity extends AbstractThemedDrawerActivity implements RingtonePreferences.RingtonePickerListener {

    // the request code App.showDefaultAppScreen and App.isDefaultSmsApp use
    private static final int REQUEST_CODE_DEFAULT_APP = 777;

    // the request code RingtonePreferences.showRingtoneChooser uses
    private static final int REQUEST_CODE_RINGTONE = 11;

    private ConversationListView conversationListView;

    private String ringtoneMsisdn;

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            conversationListView.reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.conversation_list_activity);
        initToolbar();
        initDrawer(R.id.drawerLayout, new ThemedDrawerActivity.DrawerListener() {
            @Override
            public void onDrawerClosed() {
            }

            @Override
            public void onDrawerStartOpening() {
            }
        });

        conversationListView = (ConversationListView) findViewById(R.id.conversationList);
        conversationListView.setRingtonePickerListener(this);
        conversationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the item id is the thread id
                Intent intent = new Intent(ConversationListActivity.this, MessageListActivity.class);
                intent.putExtra("threadId", id);
                startActivity(intent);
            }
        });
        IcsUtil.getInstance(this).createContextualMenu(conversationListView, R.menu.conversation_list_activity_context,
                conversationListView.getContextualActionListener());

        findViewById(R.id.newMessageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(App.getIntentComposeMessage(ConversationListActivity.this, null, null));
            }
        });

        IntentFilter filter = new IntentFilter("com.zenmevia.android.lib.CONVERSATION_LIST_UPDATE");
        filter.addAction("com.zenmevia.android.lib.MESSAGE_RECEIVED");
        filter.addAction("com.zenmevia.android.lib.MESSAGE_SENT");
        filter.addAction("com.zenmevia.android.lib.CONVERSATION_READ");
        filter.addAction("com.zenmevia.android.lib.CONVERSATION_DELETE");
        filter.addAction("com.zenmevia.android.lib.CONTACTS_REFRESHED");
        registerReceiver(updateReceiver, filter);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Without no_device_create a device is registered when the account has none; the screens that
     * log in register it themselves.
     */
    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("open_evernote_settings", false)) {
            RegistrationSuccessfulActivity.showEvernoteSettings(this);
        }
        if (!intent.getBooleanExtra("no_device_create", false)) {
            CreateDeviceActivity.createDevice(this, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the push channel stays open while the list is shown, for its typing indicators
        SocketConnectionService.disableAutoClose(this);
        // contacts changed while the app was in the background are loaded anew
        App.getContactManager().refreshContacts();

        // Each screen or check may take over; the default-SMS check runs only if none did.
        if (App.showWelcomeScreen(this)) {
            return;
        }
        ImsiChangedActivity.checkImsi(this);
        if (App.showDefaultAppScreen(this)) {
            return;
        }
        if (PermissionUtil.checkRequiredPermission(this, true, 0) == -3) {
            return;
        }
        CrmMessageDialog.checkCrmEvent(this, 2);
        // the second SIM and the connector apps installed meanwhile join the routing order
        SmsConnectorsCache.update();
        // Not being the default SMS app brings up its info screen, which then does the rest.
        if (App.isDefaultSmsApp(this, true)) {
            // what the notifications that open the app ask for, as on DefaultSmsAppInfoActivity
            AccountPreferences accountPreferences = App.getAccountPreferences();
            if (getIntent().hasExtra("extra_crm_event_action")) {
                CrmMessageDialog.handleCrmEventAction(this, getIntent().getIntExtra("extra_crm_event_action", 0), null);
                getIntent().removeExtra("extra_crm_event_action");
            } else if (accountPreferences.isSubscriptionUpgradePending()) {
                startActivity(new Intent(this, SubscriptionUpgradeActivity.class));
            } else if (accountPreferences.isSubscriptionRunout()) {
                SubscriptionUtil.getInstance().showSubscriptionRunout(this);
            } else {
                // only once its time has come
                PlayStoreReviewDialog.show(this);
            }
        }

        conversationListView.reload();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SocketConnectionService.enableAutoClose(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.conversation_list_activity, menu);
        ThemeUtil.themeMenuItems(this, menu);

        SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
        ThemeUtil.themeSearchView(this, search);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // An empty query shows all conversations again.
                conversationListView.setFilterEnabled(query.length() > 0);
                conversationListView.getConversationListAdapter().getFilter().filter(query);
                return true;
            }
        });
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_DEFAULT_APP && resultCode == DefaultSmsAppActivity.RESULT_CODE_EXIT) {
            // back on the default SMS app screens leaves the app
            finish();
        } else if (requestCode == REQUEST_CODE_RINGTONE && resultCode == RESULT_OK && ringtoneMsisdn != null) {
            // a picked silence comes back as null and is stored as "", the contact's silent setting
            Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            RingtonePreferences.setRingtone(ringtoneMsisdn, ringtone != null ? ringtone.toString() : "");
        }
    }

    @Override
    public void onPickRingtone(String msisdn) {
        ringtoneMsisdn = msisdn;
        RingtonePreferences.showRingtoneChooser(this, msisdn, App.getAccountPreferences());
    }
}
