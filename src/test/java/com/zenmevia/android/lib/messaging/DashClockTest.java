/*
 * Checks the app's DashClock extension end to end. A line length set on the settings screen limits
 * the body that is shown. An incoming SMS publishes an update with the count, sender, cut body and
 * a click intent to the thread. Reading the message from its notification then publishes a null
 * update. The test plays DashClock's side by binding the service and passing a host stub that
 * records each published update, so the latest entry is what would be displayed.
 */
package com.zenmevia.android.lib.messaging;

import static com.zenmevia.android.testing.NotificationTestHelper.deliverSms;
import static com.zenmevia.android.testing.NotificationTestHelper.notification;
import static com.zenmevia.android.testing.NotificationTestHelper.runStartedService;
import static com.zenmevia.android.testing.NotificationTestHelper.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.NumberPicker;

import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.lib.activity.preference.PreferencesDashClockActivity;
import com.zenmevia.android.lib.service.NotificationActionService;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.NotificationTestHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DashClockTest extends AppTestBase {

  /**
   * The sender number, also used to find the chat notification.
   */
  private static final String SENDER = "+4366099887766";

  private final Application app = RuntimeEnvironment.getApplication();

  /** What DashClock shows of the extension, in the order the extension published it. */
  private final List<ExtensionData> shown = new ArrayList<>();

  /** DashClock binds the extension and hands it its host. */
  private void bindFromDashClock() throws Exception {
    // The intent carries DashClock's extension action and targets the DashClock service directly.
    Intent intent = new Intent("com.google.android.apps.dashclock.Extension").setClass(app, DashClock.class);
    DashClock extension = Robolectric.buildService(DashClock.class, intent).create().get();
    // The binder from onBind is wrapped as IExtension and initialized with the recording host. The
    // other host callbacks do nothing, since only published data is checked.
    IExtension.Stub.asInterface(extension.onBind(intent)).onInitialize(new IExtensionHost.Stub() {
      @Override
      public void publishUpdate(ExtensionData data) {
        shown.add(data);
      }

      @Override
      public void addWatchContentUris(String[] uris) {
      }

      @Override
      public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) {
      }

      @Override
      public void removeAllWatchContentUris() {
      }
    }, false);
  }

  @Test
  public void theExtensionShowsAnUnreadMessageCutToTheLineLengthSetOpensItsThreadAndHidesOnceRead() throws Exception {
    NotificationTestHelper.defaultSmsApp();
    // the line length, set on the extension's settings screen
    PreferencesDashClockActivity settings = Robolectric.buildActivity(PreferencesDashClockActivity.class).setup().get();
    // Clicking the preference opens a number picker dialog.
    settings.onPreferenceClick(settings.findPreference("dashclock_single_line_limit"));
    AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
    ((NumberPicker) picker.findViewById(R.id.number_picker)).setValue(12);
    // Confirming 12 updates the summary. Idling the main looper lets the change apply before the
    // summary is read.
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(settings.getString(R.string.preference_dashclock_single_line_limit_summary, 12),
        settings.findPreference("dashclock_single_line_limit").getSummary().toString());

    bindFromDashClock();
    deliverSms(SENDER, "Are we still meeting today?");
    shadowOf(Looper.getMainLooper()).idle();

    // Only the latest published update counts, since earlier ones can come from before the
    // message.
    ExtensionData data = shown.get(shown.size() - 1);
    assertTrue(data.visible());
    assertEquals("1", data.status());
    assertEquals(SENDER, data.expandedTitle());
    // A limit of 12 characters cuts "Are we still meeting today?" to "Are we still".
    assertEquals("Are we still", data.expandedBody());
    assertEquals(SplashActivity.class.getName(), data.clickIntent().getComponent().getClassName());
    // The only thread here has id 1.
    assertEquals(1L, data.clickIntent().getLongExtra("threadId", 0));

    // read from the notification: DashClock hides it
    Notification chat = notification(SENDER, 7609);
    for (Notification.Action action : chat.actions) {
      // Only the action titled with the read text is tapped. contentEquals compares the String
      // with the action's CharSequence title.
      if (app.getString(R.string.notification_button_read_text).contentEquals(action.title)) {
        tap(action.actionIntent);
      }
    }
    // The tap starts NotificationActionService. Running it and idling lets its change reach the
    // extension.
    runStartedService(NotificationActionService.class);
    shadowOf(Looper.getMainLooper()).idle();
    // A null update is what the extension publishes once nothing is unread.
    assertNull(shown.get(shown.size() - 1));
  }
}
