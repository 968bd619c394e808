/*
 * Tests the screen where a number or pattern is typed for the blacklist. enter builds the screen,
 * types the text and presses add, and choose answers the alert that follows. The positive answer
 * blocks the entry and sends the blacklist-updated broadcast. The negative answer only keeps the
 * number from the sync. A trailing star makes a pattern that covers every number with that prefix.
 */
package com.zenmevia.android.lib.dialog;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.BlacklistUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class BlackListInsertDialogTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Builds a fresh screen for each entry. The idle lets the alert raised by the add button show
   * before choose reads it.
   */
  private BlackListInsertDialog enter(String number) {
    BlackListInsertDialog dialog = Robolectric.buildActivity(BlackListInsertDialog.class).setup().get();
    ((TextView) dialog.findViewById(R.id.number)).setText(number);
    dialog.findViewById(R.id.buttonAdd).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return dialog;
  }

  /** Answers the question what the entry is for. */
  private void choose(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void aBlockedPatternBlocksTheNumbersItCoversAndASyncEntryOnlyKeepsThemFromTheSync() throws Exception {
    ScreenHelper.signInNewUser();
    BlackListInsertDialog block = enter("+4366099*");
    choose(DialogInterface.BUTTON_POSITIVE);
    assertTrue(block.isFinishing());
    assertTrue(shadowOf(app).getBroadcastIntents().stream()
        .anyMatch(intent -> "com.zenmevia.android.lib.INTENT_BLACKLIST_UPDATED".equals(intent.getAction())));
    // The first number starts with the pattern's prefix and is covered. The second does not start
    // with it.
    assertTrue(BlacklistUtil.isMsisdnBlocked("+436609912345"));
    assertFalse(BlacklistUtil.isMsisdnBlocked("+436601234567"));

    BlackListInsertDialog sync = enter("+436601111111");
    choose(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(sync.isFinishing());
    // A sync-only entry leaves the number unblocked for messages.
    assertFalse(BlacklistUtil.isMsisdnBlocked("+436601111111"));
    assertTrue(BlacklistUtil.isMsisdnSyncBlocked("+436601111111"));

    // nothing typed: closed, nothing asked
    ShadowAlertDialog.reset();
    assertTrue(enter("").isFinishing());
    assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
  }
}
