/*
 * Drives the app's SMS receiving path end to end under Robolectric. A built PDU goes out in an
 * SMS_DELIVER ordered broadcast, the main looper is drained, and then the started
 * SmsReceiverService is run so its work happens. The first test checks four outcomes: the message
 * lands in the SMS store as an unread inbox row, it gets a sync entry, it raises a notification,
 * and it is passed on to a lower-ranked SMS app. The second test checks that a blacklisted
 * sender's message is dropped, and that a class 0 message opens ClassZeroActivity instead of being
 * stored.
 */
package com.zenmevia.android.lib.messaging;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessageJobsHelper;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.zenmevia.android.lib.activity.ClassZeroActivity;
import com.zenmevia.android.lib.util.BlacklistUtil;
import com.zenmevia.android.lib.util.MessageSyncUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SmsReceiverServiceTest extends AppTestBase {

  /**
   * A second SMS receiver known to the shadow package manager; only its name matters, as the
   * component a passed-on copy should be addressed to.
   */
  private static final ComponentName OTHER_APP = new ComponentName("org.example.sms", "org.example.sms.SmsReceiver");

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Runs before each test so the app is the default SMS app; on Android only that app is sent
   * SMS_DELIVER_ACTION.
   */
  @Before
  public void defaultSmsApp() throws Exception {
    MessageJobsHelper.signInDefaultSmsApp();
  }

  /**
   * Sends one incoming SMS; the tests pass -1 as messageClass for a plain message and 0 for a
   * flash one. Idling the main looper lets every receiver run before the caller goes on, but the
   * service the receiver starts still needs runStartedService.
   */
  private void receive(String sender, String text, int messageClass) {
    app.sendOrderedBroadcast(MessageJobsHelper.smsIntent(Telephony.Sms.Intents.SMS_DELIVER_ACTION,
        MessageJobsHelper.deliverPdu(sender, text, messageClass)), null);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void aDeliveredSmsIsStoredQueuedForSyncNotifiedAndHandedOnToOtherSmsApps() throws Exception {
    // The component must be registered before an intent filter can be attached to it.
    shadowOf(app.getPackageManager()).addReceiverIfNotPresent(OTHER_APP);
    // an SMS app ranked below this one
    IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
    // A negative priority ranks this receiver after the app's own, so any copy reaching it was
    // passed on by the app.
    filter.setPriority(-1);
    shadowOf(app.getPackageManager()).addIntentFilterForReceiver(OTHER_APP, filter);
    // the host hands an addressed broadcast to every receiver of its action, so this one, ranked
    // first, notes whom each is addressed to before this app's receiver takes it
    List<ComponentName> handedOn = new ArrayList<>();
    IntentFilter first = new IntentFilter(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
    first.setPriority(1000);
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Records the component each copy is addressed to; OTHER_APP shows up only if the app
        // re-sends the message to it.
        handedOn.add(intent.getComponent());
      }
    }, first, Context.RECEIVER_EXPORTED);
    // what the store answers for the unread messages once it holds the message
    MessageJobsHelper.storeAnswers("content://sms", "read=0", MessageJobsHelper.row("_id", 1L, "thread_id", 0L,
        "address", "+436601234567", "date", System.currentTimeMillis(), "body", "Hello there", "seen", 0, "type", 1));

    receive("+436601234567", "Hello there", -1);
    // The receiver only starts the service; running it here does the storing, the sync queueing
    // and the notifying.
    MessageJobsHelper.runStartedService(SmsReceiverService.class);

    // Waits until the copy for OTHER_APP has been seen; the store, sync and notification checks
    // run after that point.
    ScreenHelper.idleUntil(() -> handedOn.contains(OTHER_APP));
    ContentValues stored = MessageJobsHelper.storeInserts(Telephony.Sms.CONTENT_URI).get(0);
    assertEquals("+436601234567", stored.getAsString(Telephony.Sms.ADDRESS));
    assertEquals("Hello there", stored.getAsString(Telephony.Sms.BODY));
    assertEquals(Telephony.Sms.MESSAGE_TYPE_INBOX, (int) stored.getAsInteger(Telephony.Sms.TYPE));
    assertEquals(0, (int) stored.getAsInteger(Telephony.Sms.READ));
    // Keyed by 1 and 0, the _id and thread_id of the row the store answers with; the test expects
    // server operation 1 for this new message.
    MessageSyncEntry sync = MessageSyncUtil.getMessage(app, 1, 0);
    assertEquals(1, sync.getServerOperation());
    assertEquals("Hello there", sync.getBody());
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Only the first posted notification is checked, so its text must be the message body.
    assertEquals("Hello there", shadowOf(notifications).getAllNotifications().get(0).extras
        .getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void aBlacklistedSendersSmsAndAFlashSmsAreNotStored() throws Exception {
    // The sender is blacklisted before its message arrives; 0 is passed as the second argument.
    BlacklistUtil.insert("+436609999999", 0);
    receive("+436609999999", "Buy now", -1);
    // class 0: shown at once on the flash message screen
    receive("+436601111111", "Alert", 0);
    MessageJobsHelper.runStartedService(SmsReceiverService.class);

    // Waits only until some activity is started, then takes that one.
    ScreenHelper.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent flash = shadowOf(app).getNextStartedActivity();
    assertEquals(ClassZeroActivity.class.getName(), flash.getComponent().getClassName());
    // The activity receives the raw PDU under "pdu", and decoding it as 3GPP must give the
    // original text back.
    assertEquals("Alert", SmsMessage.createFromPdu(flash.getByteArrayExtra("pdu"), "3gpp").getDisplayMessageBody());
    // Neither message may reach the SMS store: one is blacklisted, the other only shown.
    assertTrue(MessageJobsHelper.storeInserts(Telephony.Sms.CONTENT_URI).isEmpty());
  }
}
