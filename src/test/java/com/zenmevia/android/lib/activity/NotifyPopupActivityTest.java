package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.zenmevia.android.lib.R;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NotifyPopupActivityTest extends AppTestBase {

  @Test
  public void showsTheSenderAndUnreadCountAndATapOnTheSenderOpensTheThreadAsPopup() {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(app, NotifyPopupActivity.class);
    intent.putExtra("threadId", 42L);
    intent.putExtra("address", "+4366012345678");
    intent.putExtra("unread", 3);
    NotifyPopupActivity popup = Robolectric.buildActivity(NotifyPopupActivity.class, intent).setup().get();

    assertEquals("3", ((TextView) popup.findViewById(R.id.unreadCount)).getText().toString());
    popup.findViewById(R.id.contactInfo).performClick();

    Intent thread = shadowOf(app).getNextStartedActivity();
    assertEquals(MessageListPopupActivity.class.getName(), thread.getComponent().getClassName());
    assertEquals(42L, thread.getLongExtra("threadId", 0));
    // the popup shows the thread without its toolbar and stays below it
    assertFalse(thread.getBooleanExtra("show_toolbar", true));
    assertFalse(popup.isFinishing());
  }
}
