/*
 * Drives the blacklist screen end to end. A signed-in user with contacts permission reaches it
 * through the send-and-receive settings. The user adds one number by typing it and one by picking
 * a contact, removes the typed one through the list's selection mode, and finds that the third add
 * choice only shows an info dialog. The helpers choose, block and listed wrap the add menu's
 * choice dialog, the follow-up confirmation and the reading of the list's rows. For each addition
 * they run in that order, because block answers whichever alert dialog was shown last.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ActionMode;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.preference.PreferencesActivity;
import com.zenmevia.android.lib.dialog.BlackListContactsDialog;
import com.zenmevia.android.lib.dialog.BlackListInsertDialog;
import com.zenmevia.android.lib.util.BlacklistUtil;
import com.zenmevia.android.lib.view.BlacklistView;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.testing.SettingsTestHelper;
import com.zenmevia.android.testing.SyncTestHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class BlacklistActivityTest extends AppTestBase {

  /** Taps the menu's add button and the choice at the position; answers the screen it starts. */
  private static Intent choose(BlacklistActivity blacklist, int position) {
    // clickMenuItem returns false when no enabled add item exists, so asserting it makes a missing
    // menu fail here instead of at the dialog lookup below.
    assertTrue(shadowOf(blacklist).clickMenuItem(R.id.add));
    // The latest alert dialog is taken, so this relies on no other dialog being shown between the
    // menu click and this lookup.
    ListView choices = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
    // performItemClick needs a row view; asking the adapter for the view at the position avoids
    // depending on the list having laid out its children.
    choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, 0);
    // Returns null when the choice starts no activity, which the third-choice check relies on.
    return shadowOf(blacklist).getNextStartedActivity();
  }

  /** Answers the question what the entries are for with block. */
  private static void block() {
    // Idling first lets the confirmation dialog posted by the add screen appear so it can be
    // found; idling after the click lets the insert and the list refresh finish.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The numbers the list shows, with their rows. */
  private static Map<String, Integer> listed(ListView list) {
    Map<String, Integer> numbers = new HashMap<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Only BlacklistListItem rows are recorded, and each keeps its adapter position so it can be
      // passed to setItemChecked.
      if (list.getAdapter().getItem(i) instanceof BlacklistView.BlacklistListItem) {
        // Keyed by getMsisdnSearch, so the checks compare the stored form: the contact typed as
        // "0664 111 1111" is expected back as "+436641111111".
        numbers.put(((BlacklistView.BlacklistListItem) list.getAdapter().getItem(i)).getMsisdnSearch(), i);
      }
    }
    return numbers;
  }

  @Test
  public void aNumberTypedInAndAContactAreListedAndAnEntryIsRemoved() throws Exception {
    ScreenHelper.signInNewUser();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    // The fake contacts provider gets exactly one mobile number, so the contacts dialog has a
    // single row to wait for and tap.
    SyncTestHelper.provider(ContactsContract.AUTHORITY).add(Phone.CONTENT_URI, Phone.CONTACT_ID, 21L,
        ContactsContract.Contacts.DISPLAY_NAME, "Anna", Phone.NUMBER, "0664 111 1111", Phone.TYPE, Phone.TYPE_MOBILE);
    // Opens the inbox, taps the send-and-receive drawer item and builds the preferences screen
    // from the intent that tap produced.
    Activity sendReceive = Robolectric.buildActivity(PreferencesActivity.class,
        SettingsTestHelper.clickDrawerItem(SettingsTestHelper.openInbox(), R.string.navigation_drawer_item_send_receive)).setup().get();
    BlacklistActivity blacklist = (BlacklistActivity) SettingsTestHelper.openRow(sendReceive, R.string.preference_blacklist_title);
    ListView list = blacklist.findViewById(R.id.blacklist);

    // Choice 0 starts the typing dialog; its intent is built into a real activity because
    // Robolectric only records activity starts.
    BlackListInsertDialog insert = Robolectric.buildActivity(BlackListInsertDialog.class, choose(blacklist, 0)).setup().get();
    ((TextView) insert.findViewById(R.id.number)).setText("+436609999999");
    insert.findViewById(R.id.buttonAdd).performClick();
    block();
    BlackListContactsDialog contacts = Robolectric.buildActivity(BlackListContactsDialog.class, choose(blacklist, 1)).setup().get();
    ListView addressBook = contacts.findViewById(R.id.contactList);
    // The contact list loads asynchronously, so the test idles until the adapter exists and shows
    // the single contact before tapping it.
    ScreenHelper.idleUntil(() -> addressBook.getAdapter() != null && addressBook.getAdapter().getCount() == 1);
    ScreenHelper.clickRow(addressBook, "0664 111 1111");
    contacts.findViewById(R.id.button).performClick();
    block();
    assertEquals(Set.of("+436609999999", "+436641111111"), listed(list).keySet());

    // checking the typed-in entry opens the selection mode, whose remove action unblocks it
    list.setItemChecked(listed(list).get("+436609999999"), true);
    // The list keeps its action mode in a private ListView field; reading it by reflection gives
    // the menu whose delete item a user would tap.
    ActionMode selection = ReflectionHelpers.getField(list, "mChoiceActionMode");
    assertTrue(selection.getMenu().performIdentifierAction(R.id.delete, 0));
    // The list is read again only after idling, so the removal and refresh have run.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Set.of("+436641111111"), listed(list).keySet());
    assertFalse(BlacklistUtil.isMsisdnBlocked("+436609999999"));
    assertTrue(BlacklistUtil.isMsisdnBlocked("+436641111111"));

    // a conversation's numbers are blocked from its contact sheet, which the third choice tells
    assertNull(choose(blacklist, 2));
    assertEquals(blacklist.getString(R.string.blacklist_activity_conversation_info_dialog_text),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.teaser)).getText().toString());
  }
}
