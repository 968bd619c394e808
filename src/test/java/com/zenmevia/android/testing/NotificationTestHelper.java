/*
 * Sets up and drives the app as the signed-in default SMS app for notification and widget tests.
 * defaultSmsApp runs first and returns the fresh message store. deliverSms then broadcasts an SMS
 * and idles the main looper so the app's receiver can queue its service start. runStartedService
 * runs that service until it stops itself. storedSms, notification and tap read back or act on
 * what those steps produced, and pushEvent feeds a server event through the push channel's handler
 * without a socket.
 */
package com.zenmevia.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.messaging.SmsReceiverService;
import com.zenmevia.android.lib.net.socket.JSONEventHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephony;

/**
 * What the notification and widget tests share: the app set up as the signed-in default SMS app
 * with the device's message store, SMS delivered as the system delivers them, and the services
 * the app starts run as the system would run them.
 */
public final class NotificationTestHelper {

  private NotificationTestHelper() {
  }

  /**
   * The signed-in default SMS app with its message permissions (not the contacts: the host has no
   * contacts provider, so senders show as numbers) and an empty message store.
   */
  public static MessageStoreProvider defaultSmsApp() {
    Application app = RuntimeEnvironment.getApplication();
    // Credentials go straight into the account preferences instead of through a sign-in.
    App.getAccountPreferences().setMsisdnPassword("+4366012345678", "secret");
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
        Manifest.permission.RECEIVE_MMS, Manifest.permission.SEND_SMS,
        Manifest.permission.READ_PHONE_STATE);
    return MessageStoreProvider.installNewPhone();
  }

  /**
   * Delivers an SMS as the system delivers it to the default SMS app (SMS_DELIVER with its PDU) and
   * runs the receiving service the app starts for it.
   */
  public static void deliverSms(String from, String body) throws InterruptedException {
    Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
    // The pdus extra holds a single PDU, and format names its encoding, as the platform's
    // SMS_DELIVER intent carries them.
    intent.putExtra("pdus", new Object[] {MessageJobsHelper.deliverPdu(from, body, -1)});
    intent.putExtra("format", "3gpp");
    RuntimeEnvironment.getApplication().sendBroadcast(intent);
    // Idling delivers the broadcast on the main looper, so the receiver has queued its start of
    // SmsReceiverService before that service is run.
    shadowOf(Looper.getMainLooper()).idle();
    runStartedService(SmsReceiverService.class);
  }

  /**
   * Runs the next service the app started, of the given class, until it stops itself (services
   * that work on a thread of their own stop once done).
   */
  public static <T extends Service> T runStartedService(Class<T> serviceClass) throws InterruptedException {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = shadowOf(app).getNextStartedService();
    // Starts of other classes are taken off the queue and dropped, unlike runStartedServices,
    // which puts them back; if no start of the class is left, the test fails with an
    // AssertionError.
    while (intent != null && !serviceClass.getName().equals(intent.getComponent().getClassName())) {
      intent = shadowOf(app).getNextStartedService();
    }
    if (intent == null) {
      throw new AssertionError(serviceClass.getSimpleName() + " was not started");
    }
    // A single start with startId 1; the service is destroyed once it stops itself and is returned
    // so the test can still inspect it.
    ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    T service = controller.get();
    ScreenHelper.idleUntil(() -> shadowOf(service).isStoppedBySelf());
    controller.destroy();
    return service;
  }

  /** The notification the app shows under the id (and the tag, for one chat's notification). */
  public static Notification notification(String tag, int id) {
    NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(manager).getNotification(tag, id);
  }

  /** Read, seen and type flags, address and body of each SMS in the store, one line each. */
  public static String storedSms() {
    StringBuilder rows = new StringBuilder();
    try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Telephony.Sms.CONTENT_URI,
        new String[] {"read", "seen", "type", "address", "body"}, null, null, "_id")) {
      while (cursor.moveToNext()) {
        rows.append(cursor.getInt(0)).append(cursor.getInt(1)).append(cursor.getInt(2)).append(' ')
            .append(cursor.getString(3)).append(' ').append(cursor.getString(4)).append('\n');
      }
    }
    return rows.toString();
  }

  /** Sends a PendingIntent of a notification or widget as the system does on a tap. */
  public static void tap(PendingIntent pendingIntent) throws Exception {
    pendingIntent.send();
    // Idling runs whatever the sent intent posted to the main looper before the test checks the
    // result.
    shadowOf(Looper.getMainLooper()).idle();
  }


  /** Hands an event to the push channel's dispatch as a frame from the server. */
  public static void pushEvent(JSONObject data) throws JSONException {
    // The event is wrapped as the server frames it, with the event data as a JSON string rather
    // than a nested object.
    JSONObject frame = new JSONObject().put("event", "master").put("id", 5).put("data", data.toString());
    // The handler's send is overridden to report success without a connection, so any reply it
    // sends goes nowhere.
    new JSONEventHandler(RuntimeEnvironment.getApplication()) {
      @Override
      public boolean send(JSONObject obj) {
        return true;
      }
    }.handleEvent(frame);
  }
}
