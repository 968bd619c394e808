/*
 * Makes the app the default SMS app and delivers one SMS. It then opens the notification popup
 * with thread id 1, that sender and an unread count of 3. It checks the count label, waits for the
 * message list to load, taps the sender and reads the thread intent started on the application.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.view.NotifyPopupListView;
import com.zenmevia.android.testing.NotificationTestHelper;
import com.zenmevia.android.testing.ScreenHelper;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NotifyPopupActivityTest extends AppTestBase {

  @Test
  public void showsTheSenderAndUnreadCountAndATapOnTheSenderOpensTheThreadAsPopup() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The default SMS app is set first so the delivered message is stored; the popup is then
    // pointed at thread 1, where the test expects it to be.
    NotificationTestHelper.defaultSmsApp();
    NotificationTestHelper.deliverSms("+4366012345678", "See you");
    Intent intent = new Intent(app, NotifyPopupActivity.class);
    intent.putExtra("threadId", 1L);
    intent.putExtra("address", "+4366012345678");
    intent.putExtra("unread", 3);
    NotifyPopupActivity popup = Robolectric.buildActivity(NotifyPopupActivity.class, intent).setup().get();

    // The label shows the unread extra as given (3), not the single delivered message.
    assertEquals("3", ((TextView) popup.findViewById(R.id.unreadCount)).getText().toString());
    // the thread's latest messages, below the day they came on
    NotifyPopupListView messages = popup.findViewById(R.id.messageList);
    // The list fills in later; its two rows are the day header and the one message, which is why
    // the message sits at index 1.
    ScreenHelper.idleUntil(() -> messages.getCount() == 2);
    assertEquals("See you", messages.getMessage(1).getBody());
    popup.findViewById(R.id.contactInfo).performClick();

    // The thread screen is started on the application, so it is read from the application's
    // shadow.
    Intent thread = shadowOf(app).getNextStartedActivity();
    assertEquals(MessageListPopupActivity.class.getName(), thread.getComponent().getClassName());
    assertEquals(1L, thread.getLongExtra("threadId", 0));
    // the popup shows the thread without its toolbar and stays below it
    assertFalse(thread.getBooleanExtra("show_toolbar", true));
    assertFalse(popup.isFinishing());
  }
}
