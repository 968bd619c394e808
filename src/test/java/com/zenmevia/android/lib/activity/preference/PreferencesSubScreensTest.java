/*
 * Checks the sub-screens reached from the settings sections, the DashClock settings screen opened
 * through the extension's manifest entry, and the SMS usage screen's counts per billing cycle. The
 * two helpers read the PreferenceFragment from an activity's container and assert that a
 * preference key is present, with the activity's class in the failure message. The usage test
 * sends real messages through compose, the send service and the platform's sent intents before
 * opening the usage screen, and then moves the cycle's start day to widen the counted range.
 */
package com.zenmevia.android.lib.activity.preference;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessagingTestHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.telephony.SmsManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.ComposeMessageActivity;
import com.zenmevia.android.lib.dialog.SmsUsageDialog;
import com.zenmevia.android.lib.messaging.DashClock;
import com.zenmevia.android.lib.messaging.MessageSendService;
import com.zenmevia.android.lib.util.DatabaseHelper;
import com.zenmevia.android.testing.SettingsTestHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class PreferencesSubScreensTest extends AppTestBase {

  /**
   * Every preference activity here places its fragment in the theme module's container.
   */
  private static PreferenceFragment fragmentOf(Activity activity) {
    return (PreferenceFragment) activity.getFragmentManager().findFragmentById(com.zenmevia.android.theme.R.id.container);
  }

  /**
   * The failure message names the screen's class and the key, so a failed row shows which
   * sub-screen lacked it.
   */
  private static void assertShows(Activity activity, String key) {
    assertNotNull(activity.getClass().getSimpleName() + " shows " + key, fragmentOf(activity).findPreference(key));
  }

  @Test
  public void theSectionsOfTheDrawerOpenEachOfTheirSubScreens() throws Exception {
    // The intent comes from clicking the send/receive item in the inbox's drawer, so the drawer's
    // wiring is tested as well.
    Activity sendReceive = Robolectric.buildActivity(PreferencesActivity.class,
        SettingsTestHelper.clickDrawerItem(SettingsTestHelper.openInbox(), R.string.navigation_drawer_item_send_receive)).setup().get();
    // openRow clicks the row with this title and returns the activity it starts, whose fragment
    // must show the advanced SMS keys.
    assertShows(SettingsTestHelper.openRow(sendReceive, R.string.preference_message_advanced_sms_title), "delivery_report_enabled");
    // the access point screen is offered once a custom access point is switched on
    App.getAccountPreferences().setMmsApnEnabled(true);
    Activity mms = SettingsTestHelper.openRow(sendReceive, R.string.preference_message_advanced_mms_title);
    assertShows(mms, "mms_sending_enabled");
    // The access point screen is reached from the MMS screen, one level further down.
    assertShows(SettingsTestHelper.openRow(mms, R.string.preference_mms_apn_title), "mms_apn_mmsc");
    assertShows(SettingsTestHelper.openRow(sendReceive, R.string.preference_attachment_download_title), "attachment_download_wifi");

    // The notifications section is opened directly, with the send/receive screen only as the
    // context for the intent.
    Activity notifications = Robolectric.buildActivity(PreferencesActivity.class,
        App.getIntentPreferences(sendReceive, R.xml.preferences_notifications)).setup().get();
    assertShows(SettingsTestHelper.openRow(notifications, R.string.preference_notification_sound_title), "notification_sound");
    assertShows(SettingsTestHelper.openRow(notifications, R.string.preference_notification_vibrate_title), "notification_vibrate");
    assertShows(SettingsTestHelper.openRow(notifications, R.string.preference_notification_led_title), "notification_led");
    assertShows(SettingsTestHelper.openRow(notifications, R.string.preference_toast_title), "toast_sending_confirmation");
  }

  @Test
  public void dashClockOpensItsSettingsWithTheStoredLineLimit() throws Exception {
    // An arbitrary value, so the summary proves it was read from storage.
    App.getAccountPreferences().setDashClockSingleLineLimit(42);
    // DashClock opens the screen the extension names in its manifest entry
    ServiceInfo extension = RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(
        new ComponentName(RuntimeEnvironment.getApplication(), DashClock.class), android.content.pm.PackageManager.GET_META_DATA);
    // The class name is taken from the extension's settingsActivity meta-data, so a manifest entry
    // pointing at another screen breaks the build of this intent.
    Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), extension.metaData.getString("settingsActivity"));
    PreferencesDashClockActivity settings = Robolectric.buildActivity(PreferencesDashClockActivity.class, intent).setup().get();
    // The summary's format argument must be the stored limit, 42.
    assertEquals(settings.getString(R.string.preference_dashclock_single_line_limit_summary, 42),
        settings.findPreference("dashclock_single_line_limit").getSummary().toString());
  }

  @Test
  public void smsUsageShowsWhatWasSentInTheCycleThatHoldsToday() throws Exception {
    // The phone must be registered for compose to offer sending.
    MessagingTestHelper.registeredPhone();
    // three texts went out yesterday, before the cycle that starts on today's day (the app's first start day)
    Calendar day = Calendar.getInstance();
    // Yesterday's date; the row below uses its midnight as the timestamp.
    day.add(Calendar.DAY_OF_MONTH, -1);
    ContentValues yesterday = new ContentValues();
    yesterday.put("timestamp", new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
        day.get(Calendar.DAY_OF_MONTH)).getTimeInMillis());
    yesterday.put("sms", 3);
    yesterday.put("remote", 0);
    yesterday.put("mms", 0);
    yesterday.put("remote_mms", 0);
    // Written straight into the sms_usage table, so these three texts exist only as usage, not as
    // messages.
    DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("sms_usage", null, yesterday);

    // two texts and an MMS to two numbers, each in a new conversation and reported sent by the platform
    App.getAccountPreferences().setMmsSendingEnabled(true);
    // Two single numbers send texts; the comma-separated pair sends one MMS to both.
    for (String to : new String[] {"+436991234567", "+436997654321", "+436991111111,+436992222222"}) {
      Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + to)).putExtra("sms_body", "Hi");
      ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
      // Waits until compose shows the carrier info for the expected kind, MMS for the pair and SMS
      // otherwise, before Send is clicked.
      MessagingTestHelper.awaitCarrier(compose, to.contains(",") ? R.string.carrier_info_mms : R.string.carrier_info_sms);
      compose.findViewById(R.id.send).performClick();
      // Services are not run on their own in Robolectric, so the send service started by the click
      // is run here.
      MessagingTestHelper.runStartedServices(MessageSendService.class);
      if (to.contains(",")) {
        // The sent intent is fired with RESULT_OK as the platform would, and the send is counted
        // as done only on that report.
        shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams().getSentIntent().send(Activity.RESULT_OK);
      } else {
        shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents().get(0).send(Activity.RESULT_OK);
      }
      // Processes the sent report on the main looper before the next message.
      shadowOf(Looper.getMainLooper()).idle();
    }

    Activity sendReceive = Robolectric.buildActivity(PreferencesActivity.class,
        App.getIntentPreferences(RuntimeEnvironment.getApplication(), R.xml.preferences_send_receive)).setup().get();
    Activity usage = SettingsTestHelper.openRow(sendReceive, R.string.preference_sms_usage_title);
    // The cycle starts today, so yesterday's 3 are left out: 2 texts and 1 MMS.
    assertEquals("2", ((TextView) usage.findViewById(R.id.smsCounter)).getText().toString());
    assertEquals("1", ((TextView) usage.findViewById(R.id.mmsCounter)).getText().toString());

    // a start day after today's: the cycle began last month and holds yesterday too
    // (on a month's last day that is the 1st, whose cycle holds yesterday as well)
    day.add(Calendar.DAY_OF_MONTH, 2);
    // Opens the start-day dialog, which holds a number picker.
    usage.findViewById(R.id.cycleText).performClick();
    SmsUsageDialog dialog = (SmsUsageDialog) ShadowDialog.getLatestDialog();
    ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(day.get(Calendar.DAY_OF_MONTH));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Lets the screen apply the new cycle and recount.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(usage.getString(R.string.sms_usage_activity_cycle_change_text, day.get(Calendar.DAY_OF_MONTH)),
        ((TextView) usage.findViewById(R.id.cycleText)).getText().toString());
    // With the cycle starting on the 12th, last month's 12th onward holds the 9th, so 3 + 2 = 5
    // texts.
    assertEquals("5", ((TextView) usage.findViewById(R.id.smsCounter)).getText().toString());
    // The MMS was sent today, which either cycle holds, so the count stays 1.
    assertEquals("1", ((TextView) usage.findViewById(R.id.mmsCounter)).getText().toString());
  }
}
