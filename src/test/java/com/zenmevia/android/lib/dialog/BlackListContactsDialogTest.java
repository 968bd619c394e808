/*
 * Tests the screen that lists address-book numbers for blocking. Three mobile contacts are put
 * into the contacts provider, and the third number is inserted into the blacklist beforehand, so
 * the list must leave it out. Checking a row, pressing the button and confirming the alert must
 * block only the checked number and close the screen.
 */
package com.zenmevia.android.lib.dialog;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.testing.SyncTestHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.BlacklistUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class BlackListContactsDialogTest extends AppTestBase {

  @Test
  public void checkedContactsOfTheAddressBookAreBlockedAndNumbersKeptFromTheSyncAreNotListed() throws Exception {
    ScreenHelper.signInNewUser();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    SyncTestHelper.provider(ContactsContract.AUTHORITY)
        .add(Phone.CONTENT_URI, Phone.CONTACT_ID, 21L, ContactsContract.Contacts.DISPLAY_NAME, "Anna",
            Phone.NUMBER, "+436641111111", Phone.TYPE, Phone.TYPE_MOBILE)
        .add(Phone.CONTENT_URI, Phone.CONTACT_ID, 22L, ContactsContract.Contacts.DISPLAY_NAME, "Ben",
            Phone.NUMBER, "+436642222222", Phone.TYPE, Phone.TYPE_MOBILE)
        .add(Phone.CONTENT_URI, Phone.CONTACT_ID, 23L, ContactsContract.Contacts.DISPLAY_NAME, "Carl",
            Phone.NUMBER, "+436643333333", Phone.TYPE, Phone.TYPE_MOBILE);
    BlacklistUtil.insert("+436643333333", 1);

    BlackListContactsDialog dialog = Robolectric.buildActivity(BlackListContactsDialog.class).setup().get();
    ListView list = dialog.findViewById(R.id.contactList);
    // The adapter is loaded in the background: three contacts minus the one already listed leave
    // two rows.
    ScreenHelper.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    // Checks the second contact's row, found by its number.
    ScreenHelper.clickRow(list, "+436642222222");
    dialog.findViewById(R.id.button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The button only asks for confirmation, and the alert's positive button applies the block.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(dialog.isFinishing());
    assertTrue(BlacklistUtil.isMsisdnBlocked("+436642222222"));
    // The first contact was left unchecked and must stay unblocked.
    assertFalse(BlacklistUtil.isMsisdnBlocked("+436641111111"));
    // The list still shows the same two rows after the block.
    assertEquals(2, list.getAdapter().getCount());
  }
}
