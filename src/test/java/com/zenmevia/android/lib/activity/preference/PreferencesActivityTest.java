/*
 * Checks that PreferencesActivity shows only the section named by the preference XML in its
 * intent, or every section when the intent names none. The helper builds the activity and returns
 * the PreferenceFragment it places in the theme module's container, and the tests read preferences
 * by key from it. One test also shows that a stored value changed while the screen is open is
 * reflected in the summary at once.
 */
package com.zenmevia.android.lib.activity.preference;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceFragment;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PreferencesActivityTest extends AppTestBase {

  /**
   * Robolectric's application, used as context for intents and string lookups.
   */
  private final Application app = RuntimeEnvironment.getApplication();


  /**
   * Runs the whole setup of PreferencesActivity for the given intent and returns the fragment
   * found in its container, which holds whatever preferences that intent selected.
   */
  private PreferenceFragment open(android.content.Intent intent) {
    Activity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
    return (PreferenceFragment) activity.getFragmentManager().findFragmentById(com.zenmevia.android.theme.R.id.container);
  }

  @Test
  public void theDrawersSectionShowsItsSettingsWithTheStoredValues() {
    // Stored before the screen opens, so the summary is built from this value.
    App.getAccountPreferences().setNotificationReminderInterval(5);
    // as the drawer's notifications row opens it (NavigationDrawerAdapter)
    PreferenceFragment notifications = open(App.getIntentPreferences(app, R.xml.preferences_notifications));

    // the interval is counted in hours (MessageReminder)
    assertEquals("Every 5 hours", notifications.findPreference("notification_reminder_interval").getSummary().toString());
    // Only the presence of this key is checked.
    assertNotNull(notifications.findPreference("notification_enabled"));
    // other sections are not shown
    assertNull(notifications.findPreference("signature"));

    // a change made elsewhere, here by the interval picker, shows at once
    App.getAccountPreferences().setNotificationReminderInterval(0);
    // An interval of 0 switches to the disabled summary rather than reading "Every 0 hours".
    assertEquals(app.getString(R.string.preference_notification_reminder_disabled_summary),
        notifications.findPreference("notification_reminder_interval").getSummary().toString());
  }

  @Test
  public void withoutSectionAllSectionsAreShown() {
    // as the sub-screens' Up opens it
    PreferenceFragment all = open(new android.content.Intent(app, PreferencesActivity.class));
    // One key from each section; each lookup carries its key as the failure message, so a missing
    // section is named.
    for (String key : new String[] { "signature", "notification_enabled", "manual_sync", "font_size", "version", "debug" }) {
      assertNotNull(key, all.findPreference(key));
    }
    // The version row's summary is the app's version name.
    assertEquals(App.getVersionName(), all.findPreference("version").getSummary());
  }
}
