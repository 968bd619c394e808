/*
 * Tests that the contact sync sends the phone's address book to the server and learns which
 * contacts use the app. The address book gets two contacts: one for a newly made user and one for
 * a number no user has. The test registers the device, runs the started syncs, and checks three
 * things: both contacts got a server id, only the user's number is a friend in FriendsCache, and
 * the friend list update was broadcast.
 */
package com.zenmevia.android.lib.net.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.provider.ContactSyncProvider;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.testing.SyncTestHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ContactSyncActionTest extends AppTestBase {

  @Test
  public void sendsTheAddressBookAndLearnsWhichContactsAreFriends() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // newUser returns the new user's number without a plus sign, so it is written as "+" + friend
    // wherever it is used.
    long friend = ScreenHelper.newUser();
    // the phone's address book: a friend, who uses the app, and someone who does not
    SyncTestHelper.provider(ContactsContract.AUTHORITY)
        .add(Phone.CONTENT_URI, Phone.CONTACT_ID, 21L, ContactsContract.Contacts.DISPLAY_NAME, "Anna",
            Phone.NUMBER, "+" + friend, Phone.TYPE, Phone.TYPE_MOBILE)
        .add(Phone.CONTENT_URI, Phone.CONTACT_ID, 22L, ContactsContract.Contacts.DISPLAY_NAME, "Ben",
            Phone.NUMBER, "+436641111111", Phone.TYPE, Phone.TYPE_MOBILE);
    SyncTestHelper.registeredDevice();

    SyncTestHelper.runStarted(SyncService.class);

    // Both contacts are given a server id, server_contact_id > 0, whether or not they are friends.
    try (Cursor synced = app.getContentResolver().query(ContactSyncProvider.ContactSync.getContentUri(), null,
        "server_contact_id > 0", null, null)) {
      assertEquals(2, synced.getCount());
    }
    assertTrue(FriendsCache.isFriendAvailable("+" + friend));
    assertTrue(!FriendsCache.isFriendAvailable("+436641111111"));
    boolean told = false;
    // told becomes true if any recorded broadcast carried INTENT_FRIENDLIST_UPDATED, in any
    // position.
    for (android.content.Intent intent : shadowOf(app).getBroadcastIntents()) {
      told |= "com.zenmevia.android.lib.INTENT_FRIENDLIST_UPDATED".equals(intent.getAction());
    }
    assertTrue(told);
  }
}
