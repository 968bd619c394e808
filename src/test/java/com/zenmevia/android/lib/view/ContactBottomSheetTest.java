/*
 * Robolectric tests drive the contact bottom sheet of a message thread from start to finish.
 * openThread puts a message into the shadowed SMS store and opens MessageListActivity on its
 * thread. openSheet taps the toolbar's people entry and returns the ContactBottomSheet that
 * appears. entries and tap read and click the sheet's GridView by menu item id, so the assertions
 * compare lists of resource ids in the order shown. The @Before method installs the message store,
 * grants permissions and signs in a new device before every test. The group tests create each
 * group on the server and insert it locally, then check server state through serverName.
 */
package com.zenmevia.android.lib.view;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.GroupInviteFriendsActivity;
import com.zenmevia.android.lib.activity.MessageListActivity;
import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.dialog.InviteFriendDialog;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.GroupEndpoint;
import com.zenmevia.android.lib.util.BlacklistUtil;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.testing.MessageStoreProvider;
import com.zenmevia.android.testing.PushHelper;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.theme.view.BottomSheet;
import com.zenmevia.api.domain.group.Group;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class ContactBottomSheetTest extends AppTestBase {

  /**
   * The Robolectric application: its content resolver holds the SMS rows, and its shadow records
   * the activities the sheet starts.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void phone() throws Exception {
    MessageStoreProvider.install();
    PushHelper.grantPermissions();
    PushHelper.signInNewDevice();
  }

  /** The thread of a message received from the address, as the inbox opens it when tapped. */
  private MessageListActivity openThread(String address) throws Exception {
    // The message is marked read, so it only creates the thread without counting as unread.
    ContentValues sms = new ContentValues();
    sms.put("address", address);
    sms.put("body", "Hi");
    sms.put("read", 1);
    Uri uri = app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
    long threadId;
    // The store assigns the thread of the inserted row; reading its thread_id back gives the value
    // the activity's "threadId" extra needs.
    try (Cursor cursor = app.getContentResolver().query(uri, new String[] {"thread_id"}, null, null, null)) {
      cursor.moveToFirst();
      threadId = cursor.getLong(0);
    }
    Intent intent = new Intent(app, MessageListActivity.class).putExtra("threadId", threadId);
    MessageListActivity thread = Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
    ScreenHelper.idleUntil(() -> true);
    return thread;
  }

  /** Taps the contact entry of the thread's toolbar; the sheet it shows. */
  private static ContactBottomSheet openSheet(MessageListActivity thread) throws Exception {
    Toolbar toolbar = thread.findViewById(R.id.toolbar);
    // performIdentifierAction returns true only when the menu handled the id, so a missing
    // peopleOptions entry fails here instead of timing out below.
    assertTrue(toolbar.getMenu().performIdentifierAction(R.id.peopleOptions, 0));
    // The sheet may appear only after posted work has run, so this waits until the latest dialog
    // is the sheet rather than reading it at once.
    ScreenHelper.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ContactBottomSheet);
    return (ContactBottomSheet) ShadowDialog.getLatestDialog();
  }

  /**
   * Collects the ids of the sheet's BottomSheet.MenuItem entries in adapter order; tests compare
   * whole lists, so both order and membership matter.
   */
  private static List<Integer> entries(ContactBottomSheet sheet) {
    GridView list = sheet.findViewById(R.id.bottom_sheet_gridview);
    List<Integer> ids = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      ids.add(((BottomSheet.MenuItem) list.getAdapter().getItem(i)).id);
    }
    return ids;
  }

  private static void tap(ContactBottomSheet sheet, int id) {
    GridView list = sheet.findViewById(R.id.bottom_sheet_gridview);
    // The adapter position is found by id, so taps keep working when entries before it come or go,
    // as the blacklist entry does.
    int position = entries(sheet).indexOf(id);
    // performItemClick returns true only if an item click listener handled the click.
    assertTrue(list.performItemClick(list.getAdapter().getView(position, null, list), position, position));
  }

  private static ListView list(View view) {
    return (ListView) list(view, ListView.class);
  }

  /**
   * Depth-first search of the view tree for the first view of the given type, checking the view
   * itself before its children; returns null when none is found.
   */
  private static View list(View view, Class<? extends View> type) {
    if (type.isInstance(view)) {
      return view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = list(((ViewGroup) view).getChildAt(i), type);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  @Test
  public void theSheetOfAContactDialsBlocksAndInvitesIt() throws Exception {
    // The number is normalized so that the expected "tel:" data and the blocked-number check use
    // the same form as the thread's address.
    String number = I18n.normalizeMsisdn(PushHelper.newNumber());
    MessageListActivity thread = openThread(number);

    ContactBottomSheet sheet = openSheet(thread);
    // a number not in the address book, not blocked and not using the app
    assertEquals(List.of(R.id.call_contact, R.id.add_contact, R.id.set_ringtone, R.id.add_to_blacklist, R.id.invite_to_mysms),
        entries(sheet));
    // Dialing hands off to the dialer rather than calling, and the tap also closes the sheet.
    tap(sheet, R.id.call_contact);
    Intent dial = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:" + number, dial.getDataString());
    assertFalse(sheet.isShowing());

    // the contact's own notification sound is picked with the device's picker
    tap(openSheet(thread), R.id.set_ringtone);
    // The ringtone entry first shows a dialog with a list of choices; its first row leads to the
    // system picker.
    ListView choices = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
    // The picker is started for a result from the thread activity, so the thread receives the
    // chosen sound under request code 11.
    ShadowActivity.IntentForResult picker = shadowOf(thread).getNextStartedActivityForResult();
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
    assertEquals(11, picker.requestCode);

    tap(openSheet(thread), R.id.add_to_blacklist);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Blocking completes in the background, so this waits for the stored state rather than
    // asserting right away.
    ScreenHelper.idleUntil(() -> BlacklistUtil.isMsisdnBlocked(number));
    // A freshly opened sheet reflects the block: the add entry is replaced by the remove entry.
    sheet = openSheet(thread);
    assertTrue(entries(sheet).contains(R.id.remove_from_blacklist));
    assertFalse(entries(sheet).contains(R.id.add_to_blacklist));

    // the invitation goes out as a sponsored SMS, which the server takes with 204
    tap(sheet, R.id.invite_to_mysms);
    Dialog invite = ShadowDialog.getLatestDialog();
    assertTrue(invite instanceof InviteFriendDialog);
    invite.findViewById(R.id.send).performClick();
    // The dialog closing is the success check; the refusal test below shows that it stays open
    // when the server declines.
    ScreenHelper.idleUntil(() -> !invite.isShowing());
  }

  @Test
  public void aFriendIsNotInvitedAndANumberThatIsNoPhoneIsNeitherCalledNorInvited() throws Exception {
    String friend = I18n.normalizeMsisdn(ScreenHelper.newUser());
    // A registered user marked as available in FriendsCache counts as a friend, so the sheet
    // offers no invitation.
    FriendsCache.setFriendAvailable(friend, true, false);
    assertFalse(entries(openSheet(openThread(friend))).contains(R.id.invite_to_mysms));

    // An alphanumeric sender such as "INFO" can't be dialed, saved or invited, so all three
    // entries are left out.
    List<Integer> service = entries(openSheet(openThread("INFO")));
    assertFalse(service.contains(R.id.invite_to_mysms));
    assertFalse(service.contains(R.id.call_contact));
    assertFalse(service.contains(R.id.add_contact));
  }

  @Test
  public void anInvitationTheServerRefusesKeepsTheDialogOpenWithTheReason() throws Exception {
    MessageListActivity thread = openThread(I18n.normalizeMsisdn(PushHelper.newNumber()));
    // the stored password no longer fits the account
    App.getAccountPreferences().setMsisdnPassword(App.getAccountPreferences().getMsisdn(), "changed1");
    App.invalidateAuthToken();

    tap(openSheet(thread), R.id.invite_to_mysms);
    Dialog invite = ShadowDialog.getLatestDialog();
    invite.findViewById(R.id.send).performClick();
    // The sheet reports the failure as an alert; the test waits for its text and then checks that
    // the invite dialog is still showing.
    ScreenHelper.idleUntil(() -> ScreenHelper.latestAlertMessage() != null);
    assertEquals(app.getString(R.string.alert_credentials_wrong_text), ScreenHelper.latestAlertMessage());
    assertTrue(invite.isShowing());
  }

  /** A group of the user and a member on the server, known to the phone, with a message in it. */
  private int group(long member) throws Exception {
    // The group is created on the server with the one member, and the same id is stored locally so
    // the phone knows the thread as a group.
    int groupId = GroupEndpoint.create("Climbing", new long[] {member}).getGroupId();
    GroupsUtil.insertGroup(app, groupId, "Climbing", 2);
    return groupId;
  }

  /**
   * Looks up the server's name for the group, or returns null when the server lists no such group
   * or no groups at all; the tests use it both to check a rename and to confirm a group was left.
   */
  private static String serverName(int groupId) {
    Group[] groups = GroupEndpoint.getGroups().getGroups();
    for (Group group : groups == null ? new Group[0] : groups) {
      if (group.getGroupId() == groupId) {
        return group.getName();
      }
    }
    return null;
  }

  @Test
  public void theSheetOfAGroupChatListsItsMembersAndRenamesTheGroup() throws Exception {
    long member = ScreenHelper.newUser();
    int groupId = group(member);
    MessageListActivity thread = openThread(App.getContactManager().getAddressFromGroupId(groupId));

    // the members come from the server; the first row invites more
    ContactBottomSheet sheet = openSheet(thread);
    // A group sheet lists the invite row with id -1 and then the single member with id 0, whose
    // text is the member's normalized number.
    assertEquals(List.of(-1, 0), entries(sheet));
    assertEquals(I18n.normalizeMsisdn(member), String.valueOf(((BottomSheet.MenuItem) ((GridView) sheet.findViewById(
        R.id.bottom_sheet_gridview)).getAdapter().getItem(1)).text));

    // a name too short is refused and the sheet stays
    EditText name = sheet.findViewById(R.id.titleContactEdit);
    // Dismissing the sheet is what applies a rename, so an empty name is checked at that point:
    // the sheet stays open and an alert gives the minimum length of 1.
    name.setText("");
    sheet.dismiss();
    assertTrue(sheet.isShowing());
    assertEquals(app.getString(R.string.dialog_recipients_chars_text, 1), ScreenHelper.latestAlertMessage());

    name.setText("Bouldering");
    sheet.dismiss();
    // The new name is stored locally first; the server's copy is then checked as well.
    ScreenHelper.idleUntil(() -> "Bouldering".equals(GroupsUtil.getGroup(app, groupId).getName()));
    assertEquals("Bouldering", serverName(groupId));

    // more members are invited from the first row
    tap(openSheet(thread), -1);
    Intent invite = shadowOf(app).getNextStartedActivity();
    assertEquals(GroupInviteFriendsActivity.class.getName(), invite.getComponent().getClassName());
    // The invite screen receives the group id; 0 would mean the extra is missing.
    assertEquals(groupId, invite.getIntExtra("group_id", 0));
  }

  @Test
  public void leavingTheGroupFromItsSheetLeavesItOnTheServerAndDeletesItsConversation() throws Exception {
    long member = ScreenHelper.newUser();
    int groupId = group(member);
    String address = App.getContactManager().getAddressFromGroupId(groupId);
    MessageListActivity thread = openThread(address);

    ContactBottomSheet sheet = openSheet(thread);
    // The leave icon opens a confirmation whose checkbox also deletes the group's messages.
    sheet.findViewById(R.id.groupLeaveIcon).performClick();
    AlertDialog leave = (AlertDialog) ShadowDialog.getLatestDialog();
    // with its messages
    ((android.widget.CheckBox) list(leave.getWindow().getDecorView(), android.widget.CheckBox.class)).setChecked(true);
    leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Leaving runs in the background; the local group row going away marks the end.
    ScreenHelper.idleUntil(() -> GroupsUtil.getGroup(app, groupId) == null);

    assertEquals(null, serverName(groupId));
    // No SMS row with the group's address remains, so the conversation is gone from the store.
    try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://sms"), null, "address=?", new String[] {address}, null)) {
      assertEquals(0, cursor.getCount());
    }
    // When asked as the remaining member, the server lists no numbers for the group.
    assertEquals(0, PushHelper.postAs(member, "/group/get/users", new org.json.JSONObject().put("groupId", groupId))
        .getJSONArray("msisdns").length());
  }
}
