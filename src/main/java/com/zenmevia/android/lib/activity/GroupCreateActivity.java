package com.zenmevia.android.lib.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.lib.view.ContactListFriendsView;
import com.zenmevia.android.lib.view.ContactListView;
import com.zenmevia.android.theme.activity.ThemedActivity;
import com.zenmevia.api.domain.group.GroupCreateResponse;

import java.util.ArrayList;

/**
 * Creates a group chat from a name and the friends checked in the list. The server's group is
 * stored in the groups table and its conversation opened.
 */
public class GroupCreateActivity extends ThemedActivity implements View.OnClickListener,
        ContactListView.ContactsSelectedListener {

    private EditText groupName;
    private ContactListFriendsView groupMembers;
    private Button ok;

    private void createGroup() {
        final String name = groupName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            groupName.setError(getString(R.string.textfield_group_name_hint));
            groupName.requestFocus();
            return;
        }

        final ArrayList<String> numbers = groupMembers.getCheckedNumbers();
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.progress_group_add), true);

        new GroupsUtil.CreateGroupTask(name, I18n.normalizeMsisdnApi(numbers)) {
            @Override
            protected void onPostExecute(GroupCreateResponse response) {
                progressDialog.dismiss();

                if (response.getErrorCode() == 0) {
                    // The user is a member too.
                    GroupsUtil.insertGroup(GroupCreateActivity.this, response.getGroupId(), name, numbers.size() + 1);

                    Toast.makeText(GroupCreateActivity.this, R.string.info_group_added, Toast.LENGTH_SHORT).show();

                    String address = App.getContactManager().getAddressFromGroupId(response.getGroupId());
                    startActivity(App.getIntentComposeMessage(GroupCreateActivity.this, address, null));
                    finish();
                } else {
                    AlertUtil.showDialog(GroupCreateActivity.this, response.getErrorCode(), R.string.alert_group_adding_failed_title);
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View view) {
        if (view.equals(ok)) {
            createGroup();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_create_activity);

        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.menu_group_new);

        groupName = (EditText) findViewById(R.id.groupName);

        groupMembers = (ContactListFriendsView) findViewById(R.id.groupMembers);
        groupMembers.setContactsSelectedListener(this);
        groupMembers.setAvatarsEnabled(true);
        groupMembers.populate(null);

        // Without friends there is no one to make a group with.
        if (groupMembers.getAdapter().getCount() == 0) {
            Toast.makeText(this, R.string.info_group_no_mysms_friends_available, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(this);
        ok.setEnabled(false);
    }

    @Override
    public void onFriendsSelected(int checkedCount) {
        ok.setEnabled(checkedCount > 0);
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
