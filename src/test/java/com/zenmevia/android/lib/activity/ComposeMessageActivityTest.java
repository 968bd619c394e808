/*
 * Exercises the compose screen. A "sendto" list of name;number entries fills the recipients, and
 * only valid numbers are kept. Send does nothing without text; with text it finishes and starts
 * exactly one MessageSendService. Once an SMS from the number exists, composing to it through an
 * smsto URI finishes at once and starts SplashActivity with that conversation's thread id.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessagingTestHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageSendService;
import com.zenmevia.android.lib.view.RecipientsEditorView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ComposeMessageActivityTest extends AppTestBase {

  /**
   * The one application instance serves the content resolver, the string lookups and the record of
   * started activities.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void takesOnlyValidNumbersSendsNoEmptyTextAndANumberWithAThreadOpensThatThread() throws Exception {
    MessagingTestHelper.registeredPhone();
    // a contact picker's "sendto" list: "name;number" entries
    Intent pick = new Intent(Intent.ACTION_SENDTO);
    pick.putStringArrayListExtra("sendto", new ArrayList<>(List.of("Anna;+436991234567", "Short;12")));
    ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, pick).setup().get();
    RecipientsEditorView recipients = compose.findViewById(R.id.recipientsEditor);
    // "Short;12" is dropped, so only the first entry's number remains among the valid numbers.
    assertEquals(List.of("+436991234567"), recipients.getValidNumbers(true));

    // nothing to send yet
    compose.findViewById(R.id.send).performClick();
    assertFalse(compose.isFinishing());
    // runStartedServices reports how many MessageSendService starts it ran: 0 here and 1 after the
    // text is set means exactly one send.
    assertEquals(0, MessagingTestHelper.runStartedServices(MessageSendService.class));
    ((TextView) compose.findViewById(R.id.editor)).setText("Now");
    compose.findViewById(R.id.send).performClick();
    assertTrue(compose.isFinishing());
    assertEquals(1, MessagingTestHelper.runStartedServices(MessageSendService.class));
    // Clears the recorded starts so the next getNextStartedActivity sees only the thread being
    // opened.
    shadowOf(app).clearNextStartedActivities();

    // the number has a conversation now: composing to it opens the thread instead
    ContentValues reply = new ContentValues();
    reply.put(Telephony.Sms.ADDRESS, "+436991234567");
    reply.put(Telephony.Sms.BODY, "Thanks");
    // The inbox insert gives the number a conversation, which the second compose screen then
    // finds.
    app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, reply);
    ComposeMessageActivity again = Robolectric.buildActivity(ComposeMessageActivity.class,
        new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+436991234567"))).setup().get();
    assertTrue(again.isFinishing());
    Intent thread = shadowOf(app).getNextStartedActivity();
    assertEquals(SplashActivity.class.getName(), thread.getComponent().getClassName());
    // The expected id comes from the same canonical-address lookup, so the test does not depend on
    // how the provider numbers threads; a missing extra would read as 0.
    assertEquals(MessageManager.getThreadIdFromCanonicalAddresses(app, new String[] {"+436991234567"}),
        thread.getLongExtra("threadId", 0));
  }
}
