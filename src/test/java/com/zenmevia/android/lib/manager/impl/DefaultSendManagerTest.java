/*
 * Exercises the phone's send paths from the compose screen through MessageSendService. Covered are
 * a plain SMS by SIM with its sent and delivery reports, a text to one or several friends through
 * the server, a text to several numbers as one MMS, and scheduled texts by alarm or by the server.
 * Every test builds ComposeMessageActivity from an smsto intent, clicks send, and then runs the
 * started services. Nothing is sent until runStartedServices is called. Results are read from the
 * SmsManager shadow, the message store and the other users' devices.
 */
package com.zenmevia.android.lib.manager.impl;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessagingTestHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.GroupEndpoint;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.lib.util.MessageSyncUtil;
import com.zenmevia.android.lib.activity.ComposeMessageActivity;
import com.zenmevia.android.lib.activity.ScheduleActivity;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageSendReceiver;
import com.zenmevia.android.lib.messaging.MessageSendService;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.testing.SyncTestHelper;

import java.util.List;

import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.SendReq;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

public class DefaultSendManagerTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void aTextGoesOutThroughTheSimAndTheRadiosReportsMarkItSentThenDelivered() throws Exception {
    MessagingTestHelper.registeredPhone();
    // Turns on delivery reports, so the SIM send carries a delivery intent for the test to fire
    // later.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("delivery_report_enabled", true).commit();
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+436991234567"));
    intent.putExtra("sms_body", "Hello there");
    ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
    compose.findViewById(R.id.send).performClick();

    // The send click starts the thread screen through SplashActivity. Its threadId extra names the
    // thread that holds the stored message.
    Intent thread = shadowOf(app).getNextStartedActivity();
    assertEquals(SplashActivity.class.getName(), thread.getComponent().getClassName());
    long threadId = thread.getLongExtra("threadId", 0);
    // Exactly one MessageSendService start is run, and the SIM send happens there, not on the
    // click.
    assertEquals(1, MessagingTestHelper.runStartedServices(MessageSendService.class));

    ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    assertEquals("+436991234567", sent.getDestinationAddress());
    assertEquals(List.of("Hello there"), sent.getParts());
    // The first message of the thread is the one just sent.
    SmsMmsMessage message = MessageManager.getMessages(app, threadId, null).get(0);
    assertEquals("Hello there", message.getBody());

    // the radio reports the part sent, then the network's status report arrives
    sent.getSentIntents().get(0).send(Activity.RESULT_OK);
    ScreenHelper.idleUntil(() -> MessageManager.getMessage(app, message.getId(), 0).getDeliveryStatus() == 32);
    Intent report = new Intent();
    // The delivery intent gets a 3GPP status report PDU built by statusReport for the same number
    // without its plus sign.
    report.putExtra("pdu", statusReport("436991234567"));
    report.putExtra("format", "3gpp");
    PendingIntent delivery = sent.getDeliveryIntents().get(0);
    delivery.send(app, Activity.RESULT_OK, report);
    // Waits until the report sets the status to complete. The message also ends in the sent
    // folder.
    ScreenHelper.idleUntil(() -> MessageManager.getMessage(app, message.getId(), 0).getDeliveryStatus()
        == Telephony.Sms.STATUS_COMPLETE);
    assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT, MessageManager.getMessage(app, message.getId(), 0).getFolder());
  }

  @Test
  public void aTextToAFriendGoesThroughTheServerToTheFriendsDevices() throws Exception {
    long me = MessagingTestHelper.registeredPhone();
    long friend = ScreenHelper.newUser();
    // Marks the friend as available, so the compose screen picks the server path, as awaitCarrier
    // then confirms.
    FriendsCache.setFriendAvailable(I18n.normalizeMsisdn(friend), true, false);
    SyncTestHelper.OtherDevice friendsTablet = new SyncTestHelper.OtherDevice(friend, false);

    ComposeMessageActivity compose = compose("smsto:+" + friend, "Free for you");
    MessagingTestHelper.awaitCarrier(compose, R.string.carrier_info_a2a);
    compose.findViewById(R.id.send).performClick();
    long threadId = shadowOf(app).getNextStartedActivity().getLongExtra("threadId", 0);
    MessagingTestHelper.runStartedServices(MessageSendService.class);

    // sent and waiting for the friend's device to take it
    SmsMmsMessage message = MessageManager.getMessages(app, threadId, null).get(0);
    // The message stays at status 32 but already carries a server message id.
    assertEquals(32, message.getDeliveryStatus());
    assertTrue(MessageSyncUtil.getMessage(app, message).getServerMessageId() > 0);
    JSONObject received = friendsTablet.sync("/user/message/sync").getJSONObject(0);
    assertEquals("Free for you", received.getString("message"));
    // The friend sees the sender's number with a plus, and the message is flagged incoming.
    assertEquals("+" + me, received.getString("address"));
    assertTrue(received.getBoolean("incoming"));
  }

  @Test
  public void aTextToSeveralFriendsMakesAGroupChatAndGoesToItsMembers() throws Exception {
    long me = MessagingTestHelper.registeredPhone();
    long anna = ScreenHelper.newUser();
    long ben = ScreenHelper.newUser();
    FriendsCache.setFriendAvailable(I18n.normalizeMsisdn(anna), true, false);
    FriendsCache.setFriendAvailable(I18n.normalizeMsisdn(ben), true, false);
    SyncTestHelper.OtherDevice bensTablet = new SyncTestHelper.OtherDevice(ben, false);

    // Two recipients are separated by a comma in the smsto URI.
    ComposeMessageActivity compose = compose("smsto:+" + anna + ",+" + ben, "Hi both");
    MessagingTestHelper.awaitCarrier(compose, R.string.carrier_info_a2a);
    compose.findViewById(R.id.send).performClick();
    // Waits for the compose screen to finish before reading the started thread intent.
    ScreenHelper.idleUntil(compose::isFinishing);
    long threadId = shadowOf(app).getNextStartedActivity().getLongExtra("threadId", 0);
    MessagingTestHelper.runStartedServices(MessageSendService.class);

    // the thread is the new group's, which the server has with both friends in it
    SmsMmsMessage message = MessageManager.getMessages(app, threadId, null).get(0);
    // The stored message's address resolves to the new group's id through the contact manager.
    int groupId = App.getContactManager().getGroupId(message.getAddress());
    // 3 counts this user and both friends.
    assertEquals(3, GroupsUtil.getGroup(app, groupId).getUsers());
    long[] members = GroupEndpoint.getUsers(groupId).getMsisdns();
    java.util.Arrays.sort(members);
    // The server's member list, once sorted, must equal the two friends' numbers in ascending
    // order. The sender is not listed.
    assertArrayEquals(new long[] {Math.min(anna, ben), Math.max(anna, ben)}, members);
    JSONObject received = bensTablet.sync("/user/message/sync").getJSONObject(0);
    assertEquals(message.getAddress(), received.getString("address"));
    // Group messages reach members with the sender's number in front, as "+<me>: Hi both".
    assertEquals("+" + me + ": Hi both", received.getString("message"));
    assertEquals(-1, message.getDeliveryStatus());
  }

  @Test
  public void aTextToSeveralNumbersGoesOutAsOneMmsThroughThePlatform() throws Exception {
    MessagingTestHelper.registeredPhone();
    // the user's setting: several recipients get one MMS
    App.getAccountPreferences().setMmsSendingEnabled(true);
    // Two plain numbers with no friend flag, so the MMS setting decides the path.
    ComposeMessageActivity compose = compose("smsto:+436991111111,+436992222222", "Hi all");
    MessagingTestHelper.awaitCarrier(compose, R.string.carrier_info_mms);
    compose.findViewById(R.id.send).performClick();
    long threadId = shadowOf(app).getNextStartedActivity().getLongExtra("threadId", 0);
    MessagingTestHelper.runStartedServices(MessageSendService.class);

    // the platform gets the M-Send.req from the app's PDU provider
    ShadowSmsManager.SendMultimediaMessageParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams();
    byte[] pdu;
    // The shadow records only the content URI. The PDU bytes are read back through the app's own
    // provider.
    try (java.io.InputStream in = app.getContentResolver().openInputStream(sent.getContentUri())) {
      pdu = in.readAllBytes();
    }
    // Parsing must yield a SendReq, and any other PDU type fails here with a ClassCastException.
    SendReq request = (SendReq) new PduParser(pdu, true).parse();
    // Recipients keep the order of the smsto URI.
    assertEquals("+436991111111", request.getTo()[0].getString());
    assertEquals("+436992222222", request.getTo()[1].getString());
    // the slideshow, then its text
    assertEquals("Hi all", new String(request.getBody().getPart(1).getData()));

    // Reports the MMS as sent. The stored MMS is then looked up with 1 where the SMS lookups pass
    // 0.
    sent.getSentIntent().send(Activity.RESULT_OK);
    SmsMmsMessage message = MessageManager.getMessages(app, threadId, null).get(0);
    ScreenHelper.idleUntil(() -> MessageManager.getMessage(app, message.getId(), 1).getDeliveryStatus() == -1);
    assertEquals(Telephony.Mms.MESSAGE_BOX_SENT, MessageManager.getMessage(app, message.getId(), 1).getFolder());
  }

  @Test
  public void aScheduledTextWaitsForItsAlarmAndThenGoesOut() throws Exception {
    MessagingTestHelper.registeredPhone();
    ComposeMessageActivity compose = compose("smsto:+436991234567", "Later");
    MessagingTestHelper.awaitCarrier(compose, R.string.carrier_info_sms);
    // Opens the schedule screen through the menu, and the shadow records it as started for a
    // result.
    shadowOf(compose).clickMenuItem(R.id.schedule_message);
    Intent schedule = shadowOf(compose).getNextStartedActivityForResult().intent;
    assertEquals(ScheduleActivity.class.getName(), schedule.getComponent().getClassName());
    // the schedule screen's answer: a few seconds from now
    long at = System.currentTimeMillis() + 3000;
    // RESULT_FIRST_USER with a schedule_date extra is the schedule screen's answer that the
    // compose screen takes.
    shadowOf(compose).receiveResult(schedule, Activity.RESULT_FIRST_USER, new Intent().putExtra("schedule_date", at));
    // Keeps the last SIM send made so far. It must still be the last one after send is clicked,
    // which shows nothing went out early.
    ShadowSmsManager.TextMultipartParams earlier = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    compose.findViewById(R.id.send).performClick();

    // nothing goes out before the send alarm, which is set for the date
    assertEquals(0, MessagingTestHelper.runStartedServices(MessageSendService.class));
    // The next alarm must trigger at exactly the chosen date and target MessageSendReceiver.
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
        .getNextScheduledAlarm();
    assertEquals(at, alarm.getTriggerAtMs());
    assertEquals(MessageSendReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    assertSame(earlier, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

    // Sleeps until the date has passed. For example, with 3000 ms ahead and 200 ms already spent,
    // it sleeps 2800 ms, and max stops a late run from passing a negative value.
    Thread.sleep(Math.max(0, at - System.currentTimeMillis()));
    // Fires the alarm's pending intent by hand. Idling the main looper delivers it, and the one
    // send service start that results is then run.
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, MessagingTestHelper.runStartedServices(MessageSendService.class));
    assertEquals(List.of("Later"), shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
  }

  @Test
  public void aScheduledTextToAFriendGoesToTheServerAtOnceWhichHoldsItUntilItsDate() throws Exception {
    MessagingTestHelper.registeredPhone();
    long friend = ScreenHelper.newUser();
    FriendsCache.setFriendAvailable(I18n.normalizeMsisdn(friend), true, false);
    SyncTestHelper.OtherDevice friendsTablet = new SyncTestHelper.OtherDevice(friend, false);
    ComposeMessageActivity compose = compose("smsto:+" + friend, "Happy birthday");
    MessagingTestHelper.awaitCarrier(compose, R.string.carrier_info_a2a);
    shadowOf(compose).clickMenuItem(R.id.schedule_message);
    Intent schedule = shadowOf(compose).getNextStartedActivityForResult().intent;
    long at = System.currentTimeMillis() + 3000;
    shadowOf(compose).receiveResult(schedule, Activity.RESULT_FIRST_USER, new Intent().putExtra("schedule_date", at));
    compose.findViewById(R.id.send).performClick();

    // no alarm: the phone hands it on now with its date, and the friend gets it at that date
    assertEquals(1, MessagingTestHelper.runStartedServices(MessageSendService.class));
    // Right after the send, the friend's device has nothing yet.
    assertEquals(0, friendsTablet.sync("/user/message/sync").length());
    JSONArray received = new JSONArray();
    // Polls every 200 ms until something arrives or 5 seconds pass beyond the date, so a missing
    // delivery fails at the assertions instead of hanging.
    while (received.length() == 0 && System.currentTimeMillis() < at + 5000) {
      Thread.sleep(200);
      received = friendsTablet.sync("/user/message/sync");
    }
    // Shows that the server held the message until its date.
    assertTrue(System.currentTimeMillis() >= at);
    assertEquals("Happy birthday", received.getJSONObject(0).getString("message"));
  }

  /**
   * Builds and sets up the compose screen for an smsto URI, with the body filled in through the
   * sms_body extra.
   */
  private ComposeMessageActivity compose(String uri, String body) {
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
    intent.putExtra("sms_body", body);
    return Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
  }

  /** A GSM status report (SMS-STATUS-REPORT) for an international number: delivered. */
  private static byte[] statusReport(String digits) {
    java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
    pdu.write(0x00); // no service centre address
    pdu.write(0x06); // status report
    pdu.write(0x01); // message reference
    // The address length counts digits, not bytes: 12 for 436991234567.
    pdu.write(digits.length());
    pdu.write(0x91);
    // Digits go in swapped pairs, so an odd count is padded with F to fill the last byte.
    String padded = digits.length() % 2 == 0 ? digits : digits + "F";
    for (int i = 0; i < padded.length(); i += 2) {
      // Writes each pair low digit first, so "43" becomes byte 0x34 and "69" becomes 0x96.
      pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
    }
    byte[] time = {0x52, 0x21, 0x41, 0x21, 0x43, 0x65, 0x00};
    pdu.write(time, 0, time.length); // service centre time stamp
    pdu.write(time, 0, time.length); // discharge time
    pdu.write(0x00); // received by the recipient
    return pdu.toByteArray();
  }
}
