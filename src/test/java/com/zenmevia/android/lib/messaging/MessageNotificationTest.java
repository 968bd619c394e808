/*
 * Checks the chat notification a received SMS produces and what each of its buttons and its
 * dismissal do to the stored message. Each test delivers a text from one sender and finds the
 * notification by that sender's tag and id 7609. It then fires the notification's content, delete
 * or action intents, running NotificationActionService and, for a reply,
 * HeadlessMessageSendService by hand. Results are read back through storedSms, one line per stored
 * message, and through whether the untagged notification under the same id is still posted.
 */
package com.zenmevia.android.lib.messaging;

import static com.zenmevia.android.testing.NotificationTestHelper.deliverSms;
import static com.zenmevia.android.testing.NotificationTestHelper.notification;
import static com.zenmevia.android.testing.NotificationTestHelper.runStartedService;
import static com.zenmevia.android.testing.NotificationTestHelper.storedSms;
import static com.zenmevia.android.testing.NotificationTestHelper.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.lib.service.NotificationActionService;
import com.zenmevia.android.lib.util.RingtonePreferences;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.NotificationTestHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MessageNotificationTest extends AppTestBase {

  /**
   * This number sends every delivered text and is also the tag the chat notification is looked up
   * by.
   */
  private static final String SENDER = "+4366099887766";

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void signedInDefaultSmsApp() {
    NotificationTestHelper.defaultSmsApp();
  }

  /** The action of the chat's notification with the text of the string resource. */
  private Notification.Action action(Notification notification, int title) {
    // Actions are matched by their visible title against the resource string, and contentEquals
    // compares the String with a title that need not be a String.
    for (Notification.Action action : notification.actions) {
      if (app.getString(title).contentEquals(action.title)) {
        return action;
      }
    }
    // A renamed or dropped button fails the test with an assertion error naming the missing title.
    throw new AssertionError("no action " + app.getString(title));
  }

  @Test
  public void aReceivedSmsIsNotifiedInItsChatOpensItsThreadAndIsReadFromTheNotification() throws Exception {
    deliverSms(SENDER, "Hello there");

    Notification chat = notification(SENDER, 7609);
    // A plain chat goes to "chat-single", while the LED test shows a contact with its own colour
    // gets a channel of its own.
    assertEquals("chat-single", chat.getChannelId());
    assertEquals(SENDER, chat.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Hello there", chat.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // Besides the sender-tagged chat notification, an untagged one must exist under the same id.
    assertNotNull(notification(null, 7609));
    Intent content = shadowOf(chat.contentIntent).getSavedIntent();
    assertEquals(SplashActivity.class.getName(), content.getComponent().getClassName());
    // The thread of the first delivered text is expected to be 1.
    assertEquals(1L, content.getLongExtra("threadId", 0));

    // tap fires the Read button's PendingIntent, and the service start it causes is run on the
    // next line.
    tap(action(chat, R.string.notification_button_read_text).actionIntent);
    runStartedService(NotificationActionService.class);

    // A read message gives the line "111", sender and body, while the swipe test expects "011" for
    // a message left unread, so the leading digit is the one reading changes.
    assertEquals("111 " + SENDER + " Hello there\n", storedSms());
    // Reading also removes the untagged notification.
    assertNull(notification(null, 7609));
  }

  @Test
  public void aReplyFromTheNotificationIsQueuedToTheSenderAndMarksTheMessageRead() throws Exception {
    deliverSms(SENDER, "Lunch?");
    Notification.Action reply = action(notification(SENDER, 7609), R.string.notification_button_reply_text);

    // the text the user speaks or types, as the system hands it on
    Intent input = new Intent();
    Bundle results = new Bundle();
    results.putCharSequence("extra_voice_reply", "Yes, at noon");
    // addResultsToIntent only copies results whose key matches a result key of the Reply action's
    // RemoteInputs. If "extra_voice_reply" were not that key, no text would reach the intent.
    RemoteInput.addResultsToIntent(reply.getRemoteInputs(), input, results);
    // The filled intent is merged into the action's PendingIntent when it is sent.
    reply.actionIntent.send(app, 0, input);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    // The action service runs before the headless send service, which then has the queued reply to
    // send.
    runStartedService(NotificationActionService.class);
    runStartedService(HeadlessMessageSendService.class);

    // the reply goes out to the sender; the message it answers is read
    assertEquals("111 " + SENDER + " Lunch?\n112 " + SENDER + " Yes, at noon\n", storedSms());
    // Replying also clears the untagged notification.
    assertNull(notification(null, 7609));
  }

  @Test
  public void swipedAwayTheMessageStaysUnreadButSeenAndDeleteRemovesItFromTheStore() throws Exception {
    deliverSms(SENDER, "First");
    // Firing the delete intent is what swiping the notification away sends.
    tap(notification(SENDER, 7609).deleteIntent);
    runStartedService(NotificationActionService.class);
    // The swiped message stays in the store as "011", unread but seen.
    assertEquals("011 " + SENDER + " First\n", storedSms());

    deliverSms(SENDER, "Second");
    // only the new message is notified
    Notification chat = notification(SENDER, 7609);
    // The first message, already seen, is left out of the new notification's text.
    assertEquals("Second", chat.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    tap(action(chat, R.string.notification_button_delete_text).actionIntent);
    runStartedService(NotificationActionService.class);
    // The Delete action removes "Second" from the store, leaving only the swiped-away first
    // message.
    assertEquals("011 " + SENDER + " First\n", storedSms());
  }

  @Test
  public void aContactWithItsOwnLedColourIsNotifiedInItsOwnChannel() throws Exception {
    // as the contact sheet stores the colour
    RingtonePreferences.setLedColor(SENDER, Color.RED);
    deliverSms(SENDER, "Hi");

    Notification summary = notification(null, 7609);
    // The untagged notification moves to a channel named "chat|" plus the number, for example
    // "chat|+4366099887766".
    assertEquals("chat|" + SENDER, summary.getChannelId());
    // That channel was created with the contact's red light colour.
    assertEquals(Color.RED, app.getSystemService(NotificationManager.class).getNotificationChannel("chat|" + SENDER).getLightColor());
  }
}
