package com.zenmevia.android.lib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Filterable;

import androidx.appcompat.widget.SearchView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.lib.view.FriendsListView;
import com.zenmevia.android.theme.activity.ThemedActivity;

/**
 * Lists the user's friends (contacts who use the app); a tap opens a conversation with one. The
 * search field filters the list by name or number, and with groups enabled the menu offers a new
 * group. The list reloads when the friend list changes.
 */
public class FriendsListActivity extends ThemedActivity {

    private FriendsListView friendsList;

    private BroadcastReceiver friendsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            friendsList.updateInfo();
        }
    };

    private void filter(String text) {
        if (friendsList.getAdapter() instanceof Filterable) {
            ((Filterable) friendsList.getAdapter()).getFilter().filter(text);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.friends_list_activity);

        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        friendsList = (FriendsListView) findViewById(R.id.friendsList);
        friendsList.reload();

        registerReceiver(friendsUpdatedReceiver, new IntentFilter("com.zenmevia.android.lib.INTENT_FRIENDLIST_UPDATED"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(GroupsUtil.isGroupsEnabled() ? R.menu.friends_list_activity
                : R.menu.friends_list_activity_no_groups, menu);

        SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                filter(query);
                return true;
            }
        });

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(friendsUpdatedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.add) {
            startActivity(App.getIntentCreateGroup(this));
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
