package com.zenmevia.android.lib.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.lib.view.ContactListFriendsView;
import com.zenmevia.android.lib.view.ContactListView;
import com.zenmevia.android.theme.activity.ThemedActivity;
import com.zenmevia.api.domain.group.Group;
import com.zenmevia.api.domain.group.GroupInviteUsersResponse;

import java.util.ArrayList;

/**
 * Invites the friends checked in the list into a group chat; the group's member count is raised
 * by the invited ones.
 */
public class GroupInviteFriendsActivity extends ThemedActivity implements View.OnClickListener,
        ContactListView.ContactsSelectedListener {

    private int groupId;
    private ContactListFriendsView friendsList;
    private Button invite;

    public static void startActivity(Context context, int groupId) {
        Intent intent = new Intent(context, GroupInviteFriendsActivity.class);
        intent.putExtra("group_id", groupId);
        context.startActivity(intent);
    }

    private void inviteFriends() {
        final ArrayList<String> numbers = friendsList.getCheckedNumbers();
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_inviting_friends), true);

        new GroupsUtil.InviteTask(groupId, I18n.normalizeMsisdnApi(numbers)) {
            @Override
            protected void onPostExecute(GroupInviteUsersResponse response) {
                progressDialog.dismiss();

                if (response.getErrorCode() == 0) {
                    Group group = GroupsUtil.getGroup(GroupInviteFriendsActivity.this, groupId);
                    if (group != null) {
                        GroupsUtil.updateGroup(GroupInviteFriendsActivity.this, groupId, null, group.getUsers() + numbers.size());
                    }

                    Toast.makeText(GroupInviteFriendsActivity.this, R.string.info_group_friends_invited, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    AlertUtil.showDialog(GroupInviteFriendsActivity.this, response.getErrorCode(), R.string.alert_inviting_failed_title);
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View view) {
        if (view.equals(invite)) {
            inviteFriends();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_invite_friends_activity);

        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.menu_group_invite);

        groupId = getIntent().getIntExtra("group_id", 0);

        friendsList = (ContactListFriendsView) findViewById(R.id.friendsList);
        friendsList.setContactsSelectedListener(this);
        friendsList.setAvatarsEnabled(true);
        friendsList.populate(null);

        // Without friends there is no one to invite.
        if (friendsList.getAdapter().getCount() == 0) {
            Toast.makeText(this, R.string.info_group_no_mysms_friends_available, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        invite = (Button) findViewById(R.id.invite);
        invite.setOnClickListener(this);
        invite.setEnabled(false);
    }

    @Override
    public void onFriendsSelected(int checkedCount) {
        invite.setEnabled(checkedCount > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
