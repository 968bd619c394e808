/*
 * Robolectric tests of how address-book changes and failing lookups reach the contact layer. The
 * first test takes the inbox activity through its lifecycle and counts the contacts-refreshed
 * broadcasts that the application shadow recorded. A change seen while the inbox is visible must
 * cause no reload. A change seen after the UI was hidden must cause exactly one reload when the
 * inbox returns. The second test runs a number lookup on a worker thread against a contacts
 * provider that fails, and expects it to finish with null.
 */
package com.zenmevia.android.lib.contact;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.provider.ContactsContract;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.activity.ConversationListActivity;
import com.zenmevia.android.lib.util.ContentResolverUtilTest;
import com.zenmevia.android.testing.MessageStoreProvider;
import com.zenmevia.android.testing.PushHelper;
import com.zenmevia.android.testing.ScreenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class ContactManagerTest extends AppTestBase {

  private static final String REFRESHED = "com.zenmevia.android.lib.CONTACTS_REFRESHED";

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Counts every broadcast with the refreshed action sent so far in this test. The shadow keeps
   * all sent broadcasts, so the count only grows, which is why the checks expect 0 and then 1.
   */
  private int refreshes() {
    int count = 0;
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if (REFRESHED.equals(intent.getAction())) {
        count++;
      }
    }
    return count;
  }

  @Test
  public void contactsChangedWhileTheAppWasInTheBackgroundAreReloadedWhenTheInboxIsShownAgain() throws Exception {
    MessageStoreProvider.install();
    App.getAccountPreferences().setMsisdnPassword("+4366012345678", "secret");
    App.getAccountPreferences().setDeviceId(7);
    PushHelper.defaultSmsAppWithPermissions();
    // the contact manager of a process started with the contacts permission (Robolectric keeps
    // the one of an earlier test, made without it)
    ReflectionHelpers.setStaticField(App.class, "contactManager", null);
    // setup() takes the inbox through create, start and resume, so it is in the foreground before
    // the first change notification.
    ActivityController<ConversationListActivity> inbox = Robolectric.buildActivity(ConversationListActivity.class).setup();

    // a change in the address book while the app is shown waits
    app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_LOOKUP_URI, null);
    inbox.pause().resume();
    // An always-true condition only drains pending work once, so any refresh that was about to be
    // posted is broadcast before the count is read.
    ScreenHelper.idleUntil(() -> true);
    assertEquals(0, refreshes());

    // the user leaves the app, changes a contact and comes back
    inbox.pause().stop();
    // Reporting the UI as hidden after the stop is what makes the change notified next count as
    // one seen in the background.
    app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_LOOKUP_URI, null);
    inbox.restart().start().resume();
    // The wait holds only while the count is exactly 1, so a second reload would keep the
    // condition false.
    ScreenHelper.idleUntil(() -> refreshes() == 1);
    // the inbox lists the contacts anew
    assertTrue(shadowOf(app).getReceiversForIntent(new Intent(REFRESHED)).size() > 0);

    // only once
    inbox.pause().resume();
    ScreenHelper.idleUntil(() -> true);
    // The extra pause and resume, with no new change, must not reload again.
    assertEquals(1, refreshes());
  }

  @Test
  public void aPhoneBookThatFailsToAnswerGivesNoContact() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    Robolectric.setupContentProvider(ContentResolverUtilTest.FailingProvider.class, ContactsContract.AUTHORITY);
    // The slot starts with a non-null Contact, so the null assertion proves the lookup wrote its
    // own result into it.
    Contact[] found = {new Contact()};
    Thread lookup = new Thread(() -> found[0] = ContactApi.getInstance(app).getContactFromNumber("+436641234567"));
    lookup.start();
    // The wait is bounded at ten seconds, and the isAlive check turns a hanging lookup into a
    // failure rather than a stuck test.
    lookup.join(10000);
    assertFalse(lookup.isAlive());
    assertNull(found[0]);
  }
}
