/*
 * Sets up a phone for messaging tests and drives the app the way the system and the user would.
 * registeredPhone runs first: it installs the message store, makes the app the default SMS app,
 * grants permissions, then signs in and registers a device, so the later calls act on a signed-in
 * device. The compose helpers work on the send button, reading its private info field or opening
 * its routing dialog. runStartedServices drains the shadow application's started-service queue,
 * running the matching services one at a time and putting the others back.
 */
package com.zenmevia.android.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.net.api.UserDeviceEndpoint;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderData;
import com.zenmevia.api.domain.userDevice.UserDeviceCreateResponse;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the messaging tests share: a phone with the device's message store, the app as its default
 * SMS app with the permissions it asks for, signed in to a new account whose device is registered
 * on stubs/server; and the system's part in starting the services the app asks for.
 */
public final class MessagingTestHelper {

  private MessagingTestHelper() {
  }

  /** The phone of a new user; returns the user's number. */
  public static long registeredPhone() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    MessageStoreProvider.install();
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
        Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission.SEND_SMS,
        Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    long msisdn = ScreenHelper.signInNewUser();
    // Registration must succeed with error code 0, and the new device id is kept in the account
    // preferences for the rest of the test.
    UserDeviceCreateResponse device = UserDeviceEndpoint.createDevice(null, false, 0);
    assertEquals(0, device.getErrorCode());
    App.getAccountPreferences().setDeviceId(device.getDeviceId());
    return msisdn;
  }

  /**
   * Waits until the compose screen's send button shows the carrier the routing picked for the
   * recipients, which it does a second after they were last changed.
   */
  public static void awaitCarrier(Activity compose, int carrierInfo) throws InterruptedException {
    View send = compose.findViewById(com.zenmevia.android.lib.R.id.send);
    // Advancing the main looper's clock by one second runs the delayed carrier update; idleUntil
    // then polls until the send view's private field info equals the expected string, read by
    // reflection because no public getter is used.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    ScreenHelper.idleUntil(() -> compose.getString(carrierInfo).equals(ReflectionHelpers.getField(send, "info")));
  }

  /**
   * Long-presses the compose screen's send button and picks the first carrier of the routing list
   * that the check accepts, as the user does.
   */
  public static void pickCarrier(Activity compose, Predicate<SmsConnectorOrderData> carrier) {
    // The long press opens the routing dialog, and its list is taken from the latest dialog shown.
    compose.findViewById(com.zenmevia.android.lib.R.id.send).performLongClick();
    ListView carriers = ShadowAlertDialog.getLatestDialog().findViewById(com.zenmevia.android.lib.R.id.list);
    int position = 0;
    // Walks the adapter from position 0 until the predicate accepts an item; the click passes the
    // adapter's own item id, so the list's listener gets the same values as on a real tap.
    while (!carrier.test((SmsConnectorOrderData) carriers.getAdapter().getItem(position))) {
      position++;
    }
    carriers.performItemClick(null, position, carriers.getAdapter().getItemId(position));
  }

  /**
   * Starts the services of the type the app asked the system for, as the system does, and lets
   * each finish its work before the next; the app's other service requests stay for a later call.
   * Returns how many were started.
   */
  public static int runStartedServices(Class<? extends Service> type) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    int started = 0;
    List<Intent> others = new ArrayList<>();
    Intent intent;
    // getNextStartedService removes each intent from the queue, so intents of other types are set
    // aside in others and started again after the loop; restarting them inside the loop would hand
    // them straight back and the loop would never end.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (!intent.getComponent().getClassName().equals(type.getName())) {
        others.add(intent);
        continue;
      }
      // Matching services get startId 1, 2, 3 and so on; each runs until it stops itself and is
      // destroyed before the next is built, so two never run at once.
      ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create()
          .startCommand(0, ++started);
      Service service = controller.get();
      ScreenHelper.idleUntil(() -> shadowOf(service).isStoppedBySelf());
      controller.destroy();
    }
    // Restarting the others puts them back in the queue in their original order, for a later call
    // to pick up.
    for (Intent other : others) {
      app.startService(other);
    }
    return started;
  }

  /**
   * What the push channel does when the server says the user's messages changed (the socket's
   * MessagesOutOfSyncEvent), then the sync service the app asks for, run to its end.
   */
  public static void pushMessagesOutOfSync() throws Exception {
    // The action, category and event_data extra together form the out-of-sync event as the push
    // channel broadcasts it.
    Intent event = new Intent("com.zenmevia.android.lib.SOCKET_EVENT_RECEIVED");
    event.addCategory("MessagesOutOfSyncEvent");
    event.putExtra("event_data", "{\"name\":\"MessagesOutOfSyncEvent\"}");
    RuntimeEnvironment.getApplication().sendBroadcast(event);
    // Idling delivers the broadcast on the main looper, so the sync service start it leads to is
    // queued before runStartedServices looks for it.
    shadowOf(Looper.getMainLooper()).idle();
    runStartedServices(SyncService.class);
  }
}
