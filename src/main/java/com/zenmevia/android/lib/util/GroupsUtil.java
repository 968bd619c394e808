/*
 * Keeps a local table of chat groups, served by the groups content provider, in step with the
 * server and with the contact cache. The insert, update and delete helpers write rows through the
 * ContentResolver. On success they then evict or patch the group's cached contact and send a
 * package-scoped broadcast so listeners reload. The dialog helpers ask the user to delete
 * conversations or leave groups; leaving runs a server call on an AsyncTask, and the local group
 * row is removed from that task's onPostExecute. Each nested AsyncTask wraps one GroupEndpoint
 * call and hands its response to the onPostExecute override supplied by the caller.
 */
package com.zenmevia.android.lib.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.Toast;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactManager;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.net.api.GroupEndpoint;
import com.zenmevia.android.lib.provider.GroupsProvider;
import com.zenmevia.android.lib.provider.GroupsProvider.GroupsSync;
import com.zenmevia.api.domain.group.Group;
import com.zenmevia.api.domain.group.GroupCreateResponse;
import com.zenmevia.api.domain.group.GroupGetUsersResponse;
import com.zenmevia.api.domain.group.GroupInviteUsersResponse;
import com.zenmevia.api.domain.group.GroupLeaveResponse;
import com.zenmevia.api.domain.group.GroupRenameResponse;

import java.util.ArrayList;
import java.util.List;

public class GroupsUtil {

    /**
     * Stays null until the first isGroupsEnabled call, then holds the resource value for the rest
     * of the process.
     */
    private static Boolean groupsEnabled;

    /**
     * Compares the current time with the stored last sync time against 86,400,000 ms (24 h). If
     * the last sync was 25 hours ago, the difference is 90,000,000 ms, which exceeds the limit, so
     * a groups sync is started; otherwise nothing happens.
     */
    public static void checkLastSync() {
        // resync groups once a day
        if ((System.currentTimeMillis() - App.getAccountPreferences().getLastGroupsSyncTime()) > 86400000L) {
            DaggerApp.getApplicationGraph().get(SyncManager.class)
                    .startGroupsSync(0);
        }
    }

    /**
     * Passes no selection, so every row is removed. The result is true only if at least one row
     * went, so an already empty table gives false. No broadcast is sent and no cache entry is
     * touched.
     */
    public static boolean clearGroupsTable(Context context) {
        return context.getContentResolver().delete(GroupsSync.getContentUri(), null, null) > 0;
    }
    
    /**
     * The row URI is the table URI with the id appended (id 42 gives .../42). Only when a row was
     * actually deleted is the group's cached contact evicted and the update broadcast sent. When
     * nothing matches, the method returns false with no side effects.
     */
    public static boolean deleteGroup(Context context, int groupId) {
        Uri uri = ContentUris.withAppendedId(GroupsProvider.GroupsSync.getContentUri(), groupId);
        if (context.getContentResolver().delete(uri, null, null) > 0) {
            ContactManager contactManager = App.getContactManager();
            contactManager.deleteNumberFromCache(contactManager.getAddressFromGroupId(groupId));
            GroupsUtil.sendGroupsUpdatedBroadcast();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null cursor from the provider gives null, while a table with no rows gives an empty list,
     * so callers must handle both results.
     */
    public static List<Group> getAllGroups(Context context) {
        List<Group> result = new ArrayList<Group>();
        Cursor cursor = context.getContentResolver().query(GroupsSync.getContentUri(), null, null, null, null);
        if (cursor == null) {
            return null;
        }
        while (cursor.moveToNext()) {
            result.add(getGroupFromCursor(cursor));
        }
        cursor.close();
        return result;
    }

    /**
     * A null cursor makes moveToNext throw, and that exception lands in the empty catch like any
     * other failure. A null result therefore means either that no row matched or that the query
     * failed.
     */
    public static Group getGroup(Context context, int groupId) {
        Group group = null;
        try {
            Uri uri = ContentUris.withAppendedId(GroupsProvider.GroupsSync.getContentUri(), groupId);
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor.moveToNext()) {
                group = getGroupFromCursor(cursor);
            }
            cursor.close();
        } catch (Exception e) {

        }
        return group;
    }

    /**
     * Reads the row the cursor is currently positioned on, so callers must move it first.
     * getColumnIndexOrThrow throws IllegalArgumentException if the provider's projection lacks any
     * of the three columns.
     */
    private static Group getGroupFromCursor(Cursor cursor) {
        Group group = null;
        if (cursor != null) {
            group = new Group();
            group.setGroupId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            group.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            group.setUsers(cursor.getInt(cursor.getColumnIndexOrThrow("users")));
        }
        return group;
    }

    /**
     * Omits each value that is not usable (id not above zero, null name, user count not above
     * zero), so the provider or column defaults fill those fields. A non-null returned URI counts
     * as success and triggers cache eviction and the broadcast.
     */
    public static boolean insertGroup(Context context, int groupId, String groupName, int groupUsers) {
        ContentValues values = new ContentValues();
        if (groupId > 0) {
            values.put("_id", groupId);
        }
        if (groupName != null) {
            values.put("name", groupName);
        }
        if (groupUsers > 0) {
            values.put("users", groupUsers);
        }
        Uri uri = context.getContentResolver().insert(GroupsSync.getContentUri(), values);
        if (uri != null) {
            ContactManager contactManager = App.getContactManager();
            contactManager.deleteNumberFromCache(contactManager.getAddressFromGroupId(groupId));
            GroupsUtil.sendGroupsUpdatedBroadcast();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inserts one row per group. After each successful insert, an already cached group contact is
     * patched in place instead of evicted.
     */
    public static boolean insertGroups(Context context, Group[] groups) {

        ContactManager contactManager = App.getContactManager();

        Uri uri = null;
        // uri is overwritten on every pass, so the final result reflects only the last insert. If
        // the first two of three inserts succeed and the third fails, the method returns false and
        // no broadcast is sent. An empty array leaves uri null and also returns false.
        for (Group group : groups) {
            ContentValues values = new ContentValues();
            if (group.getGroupId() > 0) {
                values.put("_id", group.getGroupId());
            }
            if (group.getName() != null) {
                values.put("name", group.getName());
            }
            if (group.getUsers() > 0) {
                values.put("users", group.getUsers());
            }
            uri = context.getContentResolver().insert(GroupsSync.getContentUri(), values);

            if (uri != null) {
                Contact groupContact = contactManager.getContact(contactManager.getAddressFromGroupId(group.getGroupId()),
                        false);
                if (groupContact != null) {
                    groupContact.setName(group.getName());
                    // The user count is shown as the contact's info text, so a group of 5 shows
                    // "5".
                    groupContact.setInfoText(String.valueOf(group.getUsers()));
                    // Clears the loaded flag so the group's avatar is not treated as current after
                    // the change.
                    groupContact.setAvatarLoaded(false);
                }
            }
        }

        if (uri != null) {
            GroupsUtil.sendGroupsUpdatedBroadcast();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unboxes the cached Boolean; later calls skip the resource lookup.
     */
    public static boolean isGroupsEnabled() {
        if (groupsEnabled == null) {
            groupsEnabled = App.getContext().getResources().getBoolean(R.bool.groups_enabled);
        }
        return groupsEnabled;
    }

    /**
     * setPackage limits delivery to receivers in this app's own package.
     */
    public static void sendGroupsUpdatedBroadcast() {
        Context context = App.getContext();
        Intent intent = new Intent("com.zenmevia.android.lib.INTENT_GROUPS_UPDATED");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Shows the dialog immediately and returns it. The checkbox decides whether the group chats
     * among the selected conversations are also left on the server.
     */
    public static AlertDialog showDeleteMultipleThreadDialog(final Context context, final List<Conversation> deleteConversations,
            final CompleteListener listener) {
        final CheckBox checkBox = new CheckBox(context);
        checkBox.setText(R.string.dialog_group_leave_multiple_checkbox_text);

        AlertDialog dialog = AlertUtil.createThemedDialog(context, context.getString(R.string.dialog_delete_title),
                context.getString(R.string.dialog_delete_multiple_threads_text), checkBox, true)
                .setPositiveButton(R.string.button_yes_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The progress dialog is indeterminate and not cancelable. It stays up
                        // until the worker thread below dismisses it.
                        final ProgressDialog progressDialog = ProgressDialog.show(context, null,
                                context.getString(R.string.progress_multiple_threads_deleting_text), true, false);

                        Thread t = new Thread() {
                            public void run() {
                                // Only conversations whose first recipient is a group chat
                                // contribute an id. This assumes every conversation has at least
                                // one recipient.
                                if (checkBox.isChecked()) {
                                    final ArrayList<Integer> groupIdList = new ArrayList<Integer>();
                                    final ContactManager cm = App.getContactManager();
                                    for (Conversation c : deleteConversations) {
                                        if (c.getRecipients().get(0).isGroupChat()) {
                                            groupIdList.add(App.getContactManager().getGroupId(c.getRecipients().get(0).getNumber()));
                                        }
                                    }
                                    // Leaves all collected groups in one request with quiet always
                                    // true. Only an error code of 0 deletes each group row and
                                    // evicts its cache entries, under both the group address and
                                    // the plain id string. Any other code shows an error dialog
                                    // and leaves local groups untouched.
                                    new LeaveMultipleGroupsTask(ArrayUtil.convertIntegerArrayListToArray(groupIdList), true) {
                                        @Override
                                        protected void onPostExecute(GroupLeaveResponse response) {
                                            if (response.getErrorCode() == 0) {
                                                for (int groupId : groupIdList) {
                                                    deleteGroup(context, groupId);
                                                    cm.deleteNumberFromCache(cm.getAddressFromGroupId(groupId));
                                                    App.getContactManager().deleteNumberFromCache(String.valueOf(groupId));
                                                }
                                            } else {
                                                AlertUtil.showDialog(context, response.getErrorCode(),
                                                        R.string.alert_leaving_failed_title);
                                            }
                                        }
                                    }.execute();
                                }

                                // Conversations are deleted whether or not the checkbox was set,
                                // and without waiting for the leave request's response.
                                for (Conversation conversation : deleteConversations) {
                                    MessageManager.deleteConversation(context, conversation.getThreadId(), true);
                                }
                                // The listener is notified on this worker thread before the
                                // progress dialog is dismissed.
                                listener.onComplete();
                                progressDialog.dismiss();

                            }
                        };
                        t.start();

                    }
                }).setNegativeButton(R.string.button_cancel_text, null).show();
        return dialog;
    }

    /**
     * Deletes a single conversation. A server leave is made only when the checkbox is ticked, and
     * the quiet flag is then always true.
     */
    public static AlertDialog showDeleteThreadDialog(final Context context, final int groupId, final Conversation c,
            final CompleteListener listener) {
        final CheckBox checkBox = new CheckBox(context);
        checkBox.setText(R.string.dialog_group_leave_checkbox_text);

        AlertDialog dialog = AlertUtil
                .createThemedDialog(context, context.getString(R.string.dialog_delete_title),
                        context.getString(R.string.dialog_delete_thread_text), checkBox, true)
                .setPositiveButton(R.string.button_yes_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        final ProgressDialog progressDialog = ProgressDialog.show(context, null,
                                context.getString(R.string.progress_thread_deleting_text), true, false);

                        // Captured before the thread starts, so the box's state at the moment of
                        // the tap is what counts.
                        final boolean quiet = checkBox.isChecked();
                        Thread t = new Thread() {
                            public void run() {

                                if (quiet) {
                                    // On error code 0 the local row and both cache keys are
                                    // cleared and a confirmation toast is shown. Otherwise a
                                    // failure dialog is shown with the server's error code.
                                    new LeaveGroupTask(groupId, quiet) {
                                        @Override
                                        protected void onPostExecute(GroupLeaveResponse result) {
                                            if (result.getErrorCode() == 0) {
                                                deleteGroup(context, groupId);
                                                ContactManager cm = App.getContactManager();
                                                cm.deleteNumberFromCache(cm.getAddressFromGroupId(groupId));
                                                Toast.makeText(context, context.getResources().getString(R.string.info_group_left),
                                                        Toast.LENGTH_LONG).show();
                                                App.getContactManager().deleteNumberFromCache(String.valueOf(groupId));
                                            } else {
                                                AlertUtil
                                                        .showDialog(context, result.getErrorCode(), R.string.alert_leaving_failed_title);
                                            }
                                        }
                                    }.execute();

                                }
                                // The conversation is removed regardless of the leave outcome,
                                // since this line does not wait for the task.
                                MessageManager.deleteConversation(context, c.getThreadId(), true);
                                progressDialog.dismiss();
                                // Unlike the multiple-thread dialog, the listener here runs after
                                // the progress dialog is dismissed, still on the worker thread.
                                listener.onComplete();
                            }
                        };
                        t.start();
                    }
                }).setNegativeButton(R.string.button_cancel_text, null).show();

        return dialog;
    }

    /**
     * Always calls the server to leave. The checkbox both sets the quiet flag and decides whether
     * the conversation is deleted after a successful leave.
     */
    public static AlertDialog showLeaveGroupDialog(final Context context, final int groupId, final Conversation c) {
        final CheckBox checkBox = new CheckBox(context);
        checkBox.setText(R.string.dialog_group_leave_delete_messages_text);

        AlertDialog dialog = AlertUtil.createThemedDialog(context, context.getString(R.string.menu_leave_group),
                context.getString(R.string.dialog_group_leave_text), checkBox, true)
                .setPositiveButton(R.string.button_yes_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final boolean quiet = checkBox.isChecked();
                        final ProgressDialog progressDialog = ProgressDialog.show(context, null,
                                context.getString(R.string.progress_leaving_group), true);
                        new LeaveGroupTask(groupId, quiet) {
                            @Override
                            protected void onPostExecute(GroupLeaveResponse result) {
                                if (result.getErrorCode() == 0) {
                                    Toast.makeText(context, context.getResources().getString(R.string.info_group_left),
                                            Toast.LENGTH_LONG).show();
                                    if (quiet) {
                                        MessageManager.deleteConversation(context, c.getThreadId(), true);
                                    }
                                    // When launched from an activity, that screen is closed once
                                    // the group has been left.
                                    if (context instanceof Activity) {
                                        ((Activity) context).finish();
                                    }

                                    // clear number-contact cache for the group
                                    App.getContactManager().deleteNumberFromCache(String.valueOf(groupId));

                                } else {
                                    AlertUtil.showDialog(context, result.getErrorCode(), R.string.alert_leaving_failed_title);
                                }
                                // These steps run on both success and failure. The local group row
                                // and its cached contact are removed even when the server reported
                                // an error, and then the conversation list update broadcast goes
                                // out.
                                deleteGroup(context, groupId);
                                ContactManager cm = App.getContactManager();
                                cm.deleteNumberFromCache(cm.getAddressFromGroupId(groupId));
                                progressDialog.dismiss();
                                Intent intentConversationListUpdate = new Intent("com.zenmevia.android.lib.CONVERSATION_LIST_UPDATE");
                                intentConversationListUpdate.setPackage(context.getPackageName());
                                context.sendBroadcast(intentConversationListUpdate);
                            }
                        }.execute();
                    }
                }).setNegativeButton(R.string.button_cancel_text, null).show();
        return dialog;
    }

    /**
     * Updates only the fields supplied: a null name or a user count not above zero leaves that
     * column and the matching contact field unchanged. Zero affected rows returns false without
     * touching the cache or broadcasting.
     */
    public static boolean updateGroup(Context context, int groupId, String groupName, int groupUsers) {
        ContentValues values = new ContentValues();
        values.put("_id", groupId);
        if (groupName != null) {
            values.put("name", groupName);
        }
        if (groupUsers > 0) {
            values.put("users", groupUsers);
        }
        Uri uri = ContentUris.withAppendedId(GroupsProvider.GroupsSync.getContentUri(), groupId);
        if (context.getContentResolver().update(uri, values, "_id", null) > 0) {
            ContactManager contactManager = App.getContactManager();
            // Patches the cached contact in place rather than evicting it. The avatar flag is
            // reset only when the user count changed.
            Contact groupContact = contactManager.getContact(contactManager.getAddressFromGroupId(groupId), false);
            if (groupContact != null) {
                if (groupName != null) {
                    groupContact.setName(groupName);
                }
                if (groupUsers > 0) {
                    groupContact.setInfoText(String.valueOf(groupUsers));
                    groupContact.setAvatarLoaded(false);
                }
            }
            sendGroupsUpdatedBroadcast();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called from the worker threads started by the delete dialogs, not from the main thread.
     */
    public interface CompleteListener {
        void onComplete();
    }

    /**
     * Sends the new group's name and member msisdns in doInBackground. Callers read the response
     * in their own onPostExecute override.
     */
    public static class CreateGroupTask extends AsyncTask<Void, Void, GroupCreateResponse> {

        private String name;
        private long[] msisdns;

        public CreateGroupTask(String name, long[] msisdns) {
            super();
            this.name = name;
            this.msisdns = msisdns;
        }

        @Override
        protected GroupCreateResponse doInBackground(Void... params) {
            return GroupEndpoint.create(name, msisdns);
        }
    }

    /**
     * The quiet flag is forwarded unchanged to the server leave call.
     */
    public static class LeaveGroupTask extends AsyncTask<Void, Void, GroupLeaveResponse> {

        private int groupId;
        private boolean quiet;

        public LeaveGroupTask(int groupId, boolean quiet) {
            super();
            this.groupId = groupId;
            this.quiet = quiet;
        }

        @Override
        protected GroupLeaveResponse doInBackground(Void... params) {
            return GroupEndpoint.leave(groupId, quiet);
        }
    }

    /**
     * Leaves every id in the array with a single request, and the one response covers all of them.
     */
    public static class LeaveMultipleGroupsTask extends AsyncTask<Void, Void, GroupLeaveResponse> {

        private int[] groupIds;
        private boolean quiet;

        public LeaveMultipleGroupsTask(int[] groupIds, boolean quiet) {
            super();
            this.groupIds = groupIds;
            this.quiet = quiet;
        }

        @Override
        protected GroupLeaveResponse doInBackground(Void... params) {
            return GroupEndpoint.leaveMultipleGroups(groupIds, quiet);
        }
    }

    /**
     * Sends the new name for the given group id. The local table is not changed here.
     */
    public static class RenameGroupTask extends AsyncTask<Void, Void, GroupRenameResponse> {

        private int groupId;
        private String name;

        public RenameGroupTask(int groupId, String name) {
            super();
            this.name = name;
            this.groupId = groupId;
        }

        @Override
        protected GroupRenameResponse doInBackground(Void... params) {
            return GroupEndpoint.rename(groupId, name);
        }
    }

    /**
     * Fetches the member list of one group. Unlike the other tasks, the constructor does not call
     * super() explicitly, which has the same effect.
     */
    public static class GetGroupUsers extends AsyncTask<Void, Void, GroupGetUsersResponse> {

        private int groupId;

        public GetGroupUsers(int groupId) {
            this.groupId = groupId;
        }

        @Override
        protected GroupGetUsersResponse doInBackground(Void... params) {
            return GroupEndpoint.getUsers(groupId);
        }
    }

    /**
     * Sends the msisdns to invite into an existing group. The caller handles the response in
     * onPostExecute.
     */
    public static class InviteTask extends AsyncTask<Void, Void, GroupInviteUsersResponse> {

        private int groupId;
        private long[] msisdns;

        public InviteTask(int groupId, long[] msisdns) {
            super();
            this.groupId = groupId;
            this.msisdns = msisdns;
        }

        @Override
        protected GroupInviteUsersResponse doInBackground(Void... params) {
            return GroupEndpoint.inviteUsers(groupId, msisdns);
        }
    }
    
}
