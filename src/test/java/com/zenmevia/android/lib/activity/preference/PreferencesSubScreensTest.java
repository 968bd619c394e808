package com.zenmevia.android.lib.activity.preference;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.preference.PreferenceFragment;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.messaging.DashClock;
import com.zenmevia.android.testing.SettingsTestHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PreferencesSubScreensTest extends AppTestBase {

  private static PreferenceFragment fragmentOf(Activity activity) {
    return (PreferenceFragment) activity.getFragmentManager().findFragmentById(com.zenmevia.android.theme.R.id.container);
  }

  private static void assertShows(Activity activity, String key) {
    assertNotNull(activity.getClass().getSimpleName() + " shows " + key, fragmentOf(activity).findPreference(key));
  }

  @Test
  public void theSectionsOfTheDrawerOpenEachOfTheirSubScreens() throws Exception {
    Activity sendReceive = Robolectric.buildActivity(PreferencesActivity.class,
        SettingsTestHelper.clickDrawerItem(SettingsTestHelper.openInbox(), R.string.navigation_drawer_item_send_receive)).setup().get();
    assertShows(SettingsTestHelper.openRow(sendReceive, R.string.preference_message_advanced_sms_title), "delivery_report_enabled");
    // the access point screen is offered once a custom access point is switched on
    App.getAccountPreferences().setMmsApnEnabled(true);
    Activity mms = SettingsTestHelper.openRow(sendReceive, R.string.preference_message_advanced_mms_title);
    assertShows(mms, "mms_sending_enabled");
    assertShows(SettingsTestHelper.openRow(mms, R.string.preference_mms_apn_title), "mms_apn_mmsc");
    assertShows(SettingsTestHelper.openRow(sendReceive, R.string.preference_attachment_download_title), "attachment_download_wifi");

    Activity notifications = Robolectric.buildActivity(PreferencesActivity.class,
        App.getIntentPreferences(sendReceive, R.xml.preferences_notifications)).setup().get();
    assertShows(SettingsTestHelper.openRow(notifications, R.string.preference_notification_sound_title), "notification_sound");
    assertShows(SettingsTestHelper.openRow(notifications, R.string.preference_notification_vibrate_title), "notification_vibrate");
    assertShows(SettingsTestHelper.openRow(notifications, R.string.preference_notification_led_title), "notification_led");
    assertShows(SettingsTestHelper.openRow(notifications, R.string.preference_toast_title), "toast_sending_confirmation");
  }

  @Test
  public void dashClockOpensItsSettingsWithTheStoredLineLimit() throws Exception {
    App.getAccountPreferences().setDashClockSingleLineLimit(42);
    // DashClock opens the screen the extension names in its manifest entry
    ServiceInfo extension = RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(
        new ComponentName(RuntimeEnvironment.getApplication(), DashClock.class), android.content.pm.PackageManager.GET_META_DATA);
    Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), extension.metaData.getString("settingsActivity"));
    PreferencesDashClockActivity settings = Robolectric.buildActivity(PreferencesDashClockActivity.class, intent).setup().get();
    assertEquals(settings.getString(R.string.preference_dashclock_single_line_limit_summary, 42),
        settings.findPreference("dashclock_single_line_limit").getSummary().toString());
  }
}
