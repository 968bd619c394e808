/*
 * Checks that choosing a ringtone for one number creates a notification channel of its own,
 * carrying that sound. onPickRingtone shows a chooser dialog. Clicking its first row starts the
 * system ringtone picker for a result. The test then feeds back a picked sound URI as the picker's
 * answer.
 */
package com.zenmevia.android.lib.util;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ListView;

import com.zenmevia.android.lib.activity.ConversationListActivity;
import com.zenmevia.android.testing.SettingsTestHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class RingtonePreferencesTest extends AppTestBase {

  @Test
  public void aSoundPickedForAContactGetsItsOwnNotificationChannel() throws Exception {
    ConversationListActivity inbox = SettingsTestHelper.openInbox();
    // as the contact sheet asks for it
    inbox.onPickRingtone("+436641234567");
    AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
    ListView rows = chooser.findViewById(com.zenmevia.android.lib.R.id.list);
    // performItemClick needs a row view; getView builds the first row from the adapter so the
    // click reaches the dialog's listener at position 0.
    rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);

    ShadowActivity.IntentForResult picker = shadowOf(inbox).getNextStartedActivityForResult();
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
    Uri sound = Uri.parse("content://media/internal/audio/media/12");
    // receiveResult matches the result to the earlier request by its intent, so the picker's own
    // intent is passed back.
    shadowOf(inbox).receiveResult(picker.intent, Activity.RESULT_OK,
        new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));

    NotificationManager notifications = inbox.getSystemService(NotificationManager.class);
    // The channel id joins a prefix and the number with a bar, so each number gets a channel, and
    // a sound, of its own.
    assertEquals(sound, notifications.getNotificationChannel("chat|+436641234567").getSound());
  }
}
