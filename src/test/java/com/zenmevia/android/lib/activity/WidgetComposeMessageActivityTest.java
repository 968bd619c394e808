/*
 * Checks that the activity the home-screen widgets start for their compose button opens a compose
 * screen with the recipients field shown and an empty message. All messaging permissions are
 * granted first, and the intent carries the same flag the widgets set, so the test starts the
 * screen exactly as a widget would.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.zenmevia.android.lib.R;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WidgetComposeMessageActivityTest extends AppTestBase {

  @Test
  public void theWidgetsComposeButtonOpensAnEmptyComposeScreen() {
    Application app = RuntimeEnvironment.getApplication();
    // Every permission the compose screen relies on is granted before it is created, so the check
    // that it is not finishing measures its own logic rather than a missing permission.
    shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS,
        Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS,
        Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // as MessageWidget and ConversationWidget set up their compose button
    Intent intent = new Intent(app, WidgetComposeMessageActivity.class);
    // Same flag the widgets put on their intent; the intent carries no recipient and no body.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    // Only create() runs, so the assertions see the screen's state straight after onCreate.
    WidgetComposeMessageActivity compose = Robolectric.buildActivity(WidgetComposeMessageActivity.class, intent).create().get();

    assertFalse(compose.isFinishing());
    // With no recipient in the intent, the recipients editor has to be visible for the user to
    // fill in.
    assertEquals(View.VISIBLE, compose.findViewById(R.id.recipientsEditor).getVisibility());
    // No sms_body extra was given, so the message editor must stay empty.
    assertEquals("", ((android.widget.TextView) compose.findViewById(R.id.editor)).getText().toString());
  }
}
