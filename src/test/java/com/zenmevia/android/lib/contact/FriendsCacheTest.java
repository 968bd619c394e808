/*
 * Tests of how contacts who use the app become, or stop being, friends, both in FriendsCache and
 * in the routing provider's table, against the server the testing helpers reach. Three paths are
 * covered: the full contact sync started through the sync manager and run in SyncService, a
 * routing request for a single number, and a push over the socket service when a contact
 * registers. Each test checks the in-memory cache and the stored routing row together, plus the
 * friend-list broadcast or notification that announces the change.
 */
package com.zenmevia.android.lib.contact;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.manager.impl.DefaultSyncManager;
import com.zenmevia.android.lib.net.api.UserContactSyncEndpoint;
import com.zenmevia.android.lib.net.api.UserEndpoint;
import com.zenmevia.android.lib.net.api.UserSmsRoutingThread;
import com.zenmevia.android.lib.net.socket.SocketConnectionService;
import com.zenmevia.android.lib.net.sync.ContactSyncAction;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.lib.provider.RoutingProvider;
import com.zenmevia.android.testing.PushHelper;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.api.domain.userContact.UserContactSync;
import com.zenmevia.api.domain.userContact.UserContactSyncRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class FriendsCacheTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  /** Whether the routing table stores the number as reachable through the app. */
  private boolean storedAsFriend(String number) {
    // The query matches the address and also requires a2a_available=1, so a row that exists but is
    // marked unavailable counts as not a friend. The cursor is closed by try-with-resources.
    try (Cursor cursor = app.getContentResolver().query(RoutingProvider.ContactRouting.getContentUri(),
        RoutingProvider.ContactRouting.PROJECTION, "address=? AND a2a_available=1", new String[] {number}, null)) {
      return cursor.moveToFirst();
    }
  }

  /**
   * Counts the friend-list-updated broadcasts that the application shadow has recorded since the
   * test began.
   */
  private int friendListBroadcasts() {
    int count = 0;
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if ("com.zenmevia.android.lib.INTENT_FRIENDLIST_UPDATED".equals(intent.getAction())) {
        count++;
      }
    }
    return count;
  }

  private ServiceController<SocketConnectionService> socket;

  @After
  public void closeSocket() {
    if (socket != null) {
      socket.destroy();
    }
  }

  /** The user's address book as the server has it from the user's devices. */
  private static void contactsOnServer(String... numbers) {
    // Builds one address-book entry that holds all the given numbers, with device contact id 1 and
    // operation 1. Any error code other than 0 fails the test before a sync runs.
    UserContactSync contact = new UserContactSync();
    contact.setDeviceContactId(1);
    contact.setOperation(1);
    contact.setName("Friend");
    contact.setMsisdns(numbers);
    UserContactSyncRequest request = new UserContactSyncRequest();
    // The device id is read from the account preferences, so a device must already be signed in,
    // which the callers do first.
    request.setDeviceId(App.getAccountPreferences().getDeviceId());
    request.setSyncs(new UserContactSync[] {contact});
    assertEquals(0, UserContactSyncEndpoint.request(request).getErrorCode());
  }

  @Test
  public void theContactSyncMarksTheContactsWhoUseTheAppAsFriends() throws Exception {
    PushHelper.signInNewDevice();
    // Both numbers are normalized so they compare equal to what the sync stores. Only the first
    // has an account made by newUser, so it is the only one expected to come back as a friend.
    String friend = I18n.normalizeMsisdn(ScreenHelper.newUser());
    String other = I18n.normalizeMsisdn(PushHelper.newNumber());
    contactsOnServer(friend, other);

    PushHelper.grantPermissions();
    PushHelper.startedServices();
    // as the contact sync dialog starts it
    ((DefaultSyncManager) DaggerApp.getApplicationGraph().get(SyncManager.class)).startContactSync(false, ContactSyncAction.SyncMode.FULL, 0);
    Intent sync = PushHelper.startedService(SyncService.class);
    Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
    // The sync announces its result with one friend-list broadcast, and the checks below wait for
    // it.
    ScreenHelper.idleUntil(() -> friendListBroadcasts() == 1);

    assertTrue(FriendsCache.isFriendAvailable(friend));
    assertTrue(storedAsFriend(friend));
    assertFalse(FriendsCache.isFriendAvailable(other));
    assertFalse(storedAsFriend(other));
  }

  @Test
  public void aFriendWhoNoLongerTakesAppMessagesIsDroppedWhenTheRoutingIsAsked() throws Exception {
    ScreenHelper.signInNewUser();
    long friend = ScreenHelper.newUser();
    // The friend is first stored locally as available, then turns off receiving app messages on
    // the server, so cache and server disagree until routing is asked.
    FriendsCache.setFriendAvailable(I18n.normalizeMsisdn(friend), true, false);
    PushHelper.postAs(friend, "/user/setting/set", new JSONObject().put("a2aSendEnabled", true).put("a2aReceiveEnabled", false));

    // as the compose screen asks when its recipient is chosen
    UserSmsRoutingThread routing = new UserSmsRoutingThread(UserSmsRoutingThread.SyncAction.GET, I18n.normalizeMsisdn(friend));
    routing.start();
    // The routing thread is waited on for up to ten seconds before the cache, the table and the
    // broadcast count are read.
    routing.join(10000);

    assertFalse(FriendsCache.isFriendAvailable(I18n.normalizeMsisdn(friend)));
    assertFalse(storedAsFriend(I18n.normalizeMsisdn(friend)));
    assertEquals(1, friendListBroadcasts());
  }

  @Test
  public void aContactWhoJoinsIsAnnouncedAsANewFriendOverThePushChannel() throws Exception {
    PushHelper.signInNewDevice();
    long joining = PushHelper.newNumber();
    contactsOnServer(I18n.normalizeMsisdn(joining));
    PushHelper.startedServices();
    // as a shown screen holds the channel
    SocketConnectionService.disableAutoClose(Robolectric.buildActivity(Activity.class).setup().get());
    socket = PushHelper.connect(PushHelper.startedService(SocketConnectionService.class));

    // Registering the number, which the server already holds in this user's contacts, is what
    // makes the server push the new friend.
    assertEquals(0, UserEndpoint.create(joining, ScreenHelper.PASSWORD, 0).getErrorCode());
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The notification with this id must appear, and its content intent must open the joining
    // number as a tel: URI.
    ScreenHelper.idleUntil(() -> shadowOf(notifications).getNotification(7611) != null);
    assertTrue(FriendsCache.isFriendAvailable(I18n.normalizeMsisdn(joining)));
    assertTrue(storedAsFriend(I18n.normalizeMsisdn(joining)));
    assertEquals("tel:" + I18n.normalizeMsisdn(joining),
        shadowOf(shadowOf(notifications).getNotification(7611).contentIntent).getSavedIntent().getDataString());
  }
}
