/*
 * Tests the single-message home-screen widget: how it is set up, stepping between unread messages,
 * marking as read, and a widget limited to one contact. Widget views are read from the shadow
 * AppWidgetManager after each action, because an update replaces the rendered view. Taps are
 * followed by idling the main looper so the broadcasts and updates they send have run. storedSms()
 * dumps the SMS store, so the effect of a read shows in the flags of each row.
 */
package com.zenmevia.android.lib.widget;

import static com.zenmevia.android.testing.NotificationTestHelper.deliverSms;
import static com.zenmevia.android.testing.NotificationTestHelper.storedSms;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.NotificationTestHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MessageWidgetTest extends AppTestBase {

  private static final String ANNA = "+4366011100001";
  private static final String BEN = "+4366011100002";

  private final Application app = RuntimeEnvironment.getApplication();

  private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);

  @Before
  public void signedInDefaultSmsApp() {
    NotificationTestHelper.defaultSmsApp();
  }

  private String text(int widgetId, int view) {
    // Looks the view up on every call because each widget update renders a new view tree.
    return ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(view)).getText().toString();
  }

  private void tap(int widgetId, int view) {
    shadowOf(widgets).getViewFor(widgetId).findViewById(view).performClick();
    // Runs the work the click posted, such as the widget's broadcast and its re-render, before the
    // caller checks the result.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void aWidgetSetUpWithTheDarkThemeShowsTheNewestUnreadMessageStepsBackAndOpensItsThread() throws Exception {
    deliverSms(ANNA, "First");
    deliverSms(BEN, "Second");
    int widgetId = shadowOf(widgets).createWidget(MessageWidget.class, R.layout.message_widget);

    // the launcher opens the set-up screen; the user picks the dark theme
    Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, MessageWidgetConfigureActivity.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    MessageWidgetConfigureActivity setUp = Robolectric.buildActivity(MessageWidgetConfigureActivity.class, configure).setup().get();
    setUp.onPreferenceChange(setUp.findPreference("theme"), "1");
    setUp.findViewById(R.id.ok).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Activity.RESULT_OK, shadowOf(setUp).getResultCode());

    View widget = shadowOf(widgets).getViewFor(widgetId);
    assertEquals(View.VISIBLE, widget.findViewById(R.id.headerDark).getVisibility());
    // The newest unread message, BEN's, is shown first.
    assertEquals(BEN, text(widgetId, R.id.name));
    assertEquals("Second", text(widgetId, R.id.message));

    // back to the older message: the one shown is read
    tap(widgetId, R.id.left);
    assertEquals(ANNA, text(widgetId, R.id.name));
    assertEquals("First", text(widgetId, R.id.message));
    // Only the rows' flags differ from their stored state at delivery. Per the comment above, the
    // message now shown has been marked read.
    assertEquals("001 " + ANNA + " First\n111 " + BEN + " Second\n", storedSms());

    // A tap on the message body opens its thread. The activity start is only recorded, which is
    // why it can be read back at once.
    tap(widgetId, R.id.content);
    Intent thread = shadowOf(app).getNextStartedActivity();
    assertEquals(SplashActivity.class.getName(), thread.getComponent().getClassName());
    assertEquals(1L, thread.getLongExtra("threadId", 0));
  }

  @Test
  public void aWidgetForOneContactCountsAllUnreadShowsOnlyItsMessagesAndNothingOnceRead() throws Exception {
    // The widget exists before the messages arrive, and its contact is stored directly, so no
    // configure activity runs here.
    int widgetId = shadowOf(widgets).createWidget(MessageWidget.class, R.layout.message_widget);
    // as the set-up screen's contact chooser stores the pick
    MessageWidgetPreferences.setContent(widgetId, ANNA);
    deliverSms(ANNA, "First");
    deliverSms(BEN, "Second");

    // The unread count covers BEN's message too, although the widget shows only ANNA's.
    assertEquals("2", text(widgetId, R.id.unread));
    assertEquals("First", text(widgetId, R.id.message));
    // With one message for the contact there is nothing to step to, so `right` is hidden.
    assertEquals(View.INVISIBLE, shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.right).getVisibility());

    // read: the message stays until the widget is refreshed, then none is left
    tap(widgetId, R.id.read);
    // Once the shown message is read, the read button is hidden while the message itself stays
    // shown.
    assertEquals(View.INVISIBLE, shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.read).getVisibility());
    // The refresh broadcast is limited to the app's package and names the widget by id, as the
    // app's own update broadcast would.
    app.sendBroadcast(new Intent("com.zenmevia.android.lib.MESSAGE_WIDGET_UPDATED").setPackage(app.getPackageName())
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    shadowOf(Looper.getMainLooper()).idle();
    // After the refresh the contact has no unread messages left, so the empty-state view is shown.
    assertEquals(View.VISIBLE, shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.noMessages).getVisibility());
    // The flags in the two rows are now swapped from those of the first test: ANNA's row changed
    // and BEN's did not.
    assertEquals("111 " + ANNA + " First\n001 " + BEN + " Second\n", storedSms());
  }
}
