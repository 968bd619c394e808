/*
 * Tests how CRM messages pushed by the server are shown, stored and reported. crmMessage builds
 * the pushed event. With display event 4 the message waits until a widget set-up screen opens and
 * shows it in the dialog container. With 0 it is notified at once. CrmMessagePreferences holds the
 * stored message with its viewed, view-sent and button-click flags, and the tests wait on these as
 * the app reports to the server.
 */
package com.zenmevia.android.lib.dialog;

import static com.zenmevia.android.testing.NotificationTestHelper.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.DialogContainerActivity;
import com.zenmevia.android.lib.net.socket.event.CrmMessageEvent;
import com.zenmevia.android.lib.util.CrmMessagePreferences;
import com.zenmevia.android.lib.widget.ConversationWidgetConfigureActivity;
import com.zenmevia.android.lib.widget.MessageWidgetConfigureActivity;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.NotificationTestHelper;
import com.zenmevia.android.testing.ScreenHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class CrmMessageDialogTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  /** A CRM message as the server pushes it, with the buttons close and view later. */
  private static JSONObject crmMessage(int id, String title, int messageType, int displayEvent) throws Exception {
    // Every message carries the same text, which the checks look for. Only id, title, type and
    // display event vary.
    return new JSONObject().put("name", "CrmMessageEvent").put("crmMessageId", id).put("title", title)
        .put("message", "Our new version is out").put("messageType", messageType).put("buttonMask", 3)
        .put("displayEvent", displayEvent);
  }

  /** A widget's set-up screen as the launcher opens it. */
  private static Intent configure(Class<?> screen) {
    // Builds the configure intent for widget id 3 that opens the given set-up screen.
    return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(RuntimeEnvironment.getApplication(), screen)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3);
  }

  @Test
  public void aMessageForTheSettingsIsShownOnTheWidgetSetUpAndItsViewAndClickReported() throws Exception {
    ScreenHelper.signInNewUser();
    NotificationTestHelper.pushEvent(crmMessage(11, "News", 0, 4));
    // The push alone opens nothing, because the message waits for its screen.
    assertNull(shadowOf(app).getNextStartedActivity());

    Robolectric.buildActivity(MessageWidgetConfigureActivity.class, configure(MessageWidgetConfigureActivity.class)).setup();
    // The set-up screen starts the dialog container, and building the container from that intent
    // is what shows the dialog.
    Intent container = shadowOf(app).getNextStartedActivity();
    DialogContainerActivity host = Robolectric.buildActivity(DialogContainerActivity.class, container).setup().get();
    CrmMessageDialog dialog = (CrmMessageDialog) ShadowDialog.getLatestDialog();
    assertEquals("Our new version is out", ((TextView) dialog.findViewById(R.id.textView)).getText().toString());
    // the server took the view
    ScreenHelper.idleUntil(() -> CrmMessagePreferences.getMessage(app).isViewSent());

    long now = System.currentTimeMillis();
    dialog.findViewById(R.id.viewLater).performClick();
    ScreenHelper.idleUntil(() -> CrmMessagePreferences.getMessage(app).isButtonClickSent());
    CrmMessageEvent stored = CrmMessagePreferences.getMessage(app);
    // After view later the stored click is 2, and the next showing is set at least an hour after
    // the time taken before the click.
    assertEquals(2, stored.getButtonClicked());
    assertTrue(stored.getDateShowNext() >= now + 3600000L);
    assertTrue(host.isFinishing());
  }

  @Test
  public void aMessageForNowIsNotifiedAtOnceItsViewReportedAtTheNextCheckAndAnSmsMessageLandsInTheInbox() throws Exception {
    NotificationTestHelper.defaultSmsApp();
    ScreenHelper.signInNewUser();
    NotificationTestHelper.pushEvent(crmMessage(12, "News", 0, 0));

    // The message is posted at once as a notification titled with the message's title.
    Notification notice = notification(null, 7602);
    assertEquals("News", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // Posting marks the message as viewed, but the view is reported to the server only at the next
    // check.
    assertTrue(CrmMessagePreferences.getMessage(app).isViewed());
    assertFalse(CrmMessagePreferences.getMessage(app).isViewSent());
    // the next check, on a set-up screen, reports the view and shows nothing more
    Robolectric.buildActivity(ConversationWidgetConfigureActivity.class, configure(ConversationWidgetConfigureActivity.class)).setup();
    // The set-up screen starts nothing, since this message was already viewed.
    assertNull(shadowOf(app).getNextStartedActivity());
    ScreenHelper.idleUntil(() -> CrmMessagePreferences.getMessage(app).isViewSent());

    // a message of type 3 comes as an SMS from the sender its title names
    NotificationTestHelper.pushEvent(crmMessage(13, "+4366011122233", 3, 0));
    // A type 3 message is stored as an SMS whose text begins with the title, followed by the
    // message.
    ScreenHelper.idleUntil(() -> NotificationTestHelper.storedSms().contains("+4366011122233 Our new version is out"));
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
