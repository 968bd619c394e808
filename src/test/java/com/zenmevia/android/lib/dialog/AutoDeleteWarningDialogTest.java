/*
 * Tests the auto-delete flow, from the warning dialog to the sync that trims old messages.
 * MessageJobsHelper gives canned query answers for one conversation of twelve messages. The dialog
 * container shows the warning, whose activate button leads through a per-thread number picker and
 * then a total picker, and the confirmed values land in the account preferences. A manual full
 * sync is then run, and the test reads the delete statements that the content resolver shadow
 * recorded for that conversation.
 */
package com.zenmevia.android.lib.dialog;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessageJobsHelper;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.NumberPicker;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.DialogContainerActivity;
import com.zenmevia.android.lib.net.sync.SyncService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

public class AutoDeleteWarningDialogTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void onceTheUserSetsTheLimitsTheFullSyncTrimsAThreadToItsNewestMessages() throws Exception {
    MessageJobsHelper.signInDefaultSmsApp();
    // a thread of twelve messages, a minute apart, newest first
    long now = System.currentTimeMillis();
    ContentValues[] dates = new ContentValues[12];
    for (int i = 0; i < dates.length; i++) {
      // Message i is i minutes older than now, so index 0 is the newest and index 9, the tenth
      // newest, sits at now minus nine minutes.
      dates[i] = MessageJobsHelper.row("normalized_date", now - i * 60000L);
    }
    // Conversation 7 has recipient id 1, which the canonical-address answer maps to a number. The
    // per-conversation answer lists the twelve dates.
    MessageJobsHelper.storeAnswers("content://mms-sms/conversations", null, MessageJobsHelper.row("_id", 7L,
        "date", now, "read", 1, "message_count", 12, "snippet", "Hi", "snippet_cs", 0, "recipient_ids", "1"));
    MessageJobsHelper.storeAnswers("content://mms-sms/canonical-address", null, MessageJobsHelper.row("_id", 1L,
        "address", "+436601234567"));
    MessageJobsHelper.storeAnswers("content://mms-sms/conversations/7", null, dates);

    // the sync found more messages than the limits allow and asks the user
    DialogContainerActivity.showDialog(app, DialogContainerActivity.DialogType.AUTO_DELETE, null);
    // showDialog only records an activity start, and building the container from that intent is
    // what shows the warning.
    Robolectric.buildActivity(DialogContainerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    ShadowDialog.getLatestDialog().findViewById(R.id.activate).performClick();
    NumberPickerDialog perThread = (NumberPickerDialog) ShadowDialog.getLatestDialog();
    ((NumberPicker) perThread.findViewById(R.id.number_picker)).setValue(10);
    perThread.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling the main looper lets the button's handling show the next dialog before
    // getLatestDialog reads it.
    shadowOf(Looper.getMainLooper()).idle();
    NumberPickerDialog total = (NumberPickerDialog) ShadowDialog.getLatestDialog();
    total.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(App.getAccountPreferences().isAutoDeleteEnabled());
    assertEquals(10, App.getAccountPreferences().getAutoDeleteSmsLimit());

    // the user's full sync alone (the service drops a sync of a kind already waiting, so the
    // syncs the app's start asked for are left out)
    while (shadowOf(app).getNextStartedService() != null) {
      // not run
    }
    new ManualSyncDialog(app).findViewById(R.id.sync).performClick();
    MessageJobsHelper.runStartedService(SyncService.class);

    // what is older than the tenth newest, and not locked, goes
    ScreenHelper.idleUntil(() -> !trims().isEmpty());
    List<ShadowContentResolver.DeleteStatement> trimmed = trims();
    assertEquals(1, trimmed.size());
    // With a limit of 10 the cut is at the tenth newest date, now - 9*60000. The messages at 10
    // and 11 minutes are older and go, locked ones stay, and one delete covers both.
    assertEquals("locked=0 AND date<" + (now - 9 * 60000L), trimmed.get(0).getWhere());
  }

  /**
   * Keeps only the delete statements on conversation 7's SMS URI.
   */
  private List<ShadowContentResolver.DeleteStatement> trims() {
    return shadowOf(app.getContentResolver()).getDeleteStatements().stream()
        .filter(delete -> delete.getUri().equals(Uri.parse("content://sms/conversations/7")))
        .collect(Collectors.toList());
  }
}
