/*
 * Holds the shared steps of the screen tests: making and signing in accounts on the local server,
 * reading the last alert, tapping a contact row, and running the main looper until a condition
 * holds. Server calls run on background threads and post their results to the main looper, so
 * idleUntil must drain that looper before each check.
 */
package com.zenmevia.android.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactCheckable;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.UserEndpoint;
import com.zenmevia.android.lib.view.FriendsListView;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the screen tests share: accounts on stubs/server and waiting for the screens' server calls,
 * which run on AsyncTask threads and report back through the main looper.
 */
public final class ScreenHelper {

  /**
   * The password of every account newUser creates; logins and OtherDevice reuse it.
   */
  public static final String PASSWORD = "secret1";

  private static final Random RANDOM = new Random();

  private ScreenHelper() {
  }

  /** A new account on stubs/server under an Austrian mobile number of its own. */
  public static long newUser() throws Exception {
    LocalServer.ensureStarted();
    // Spans 436640000000 to 436739999999; a draw of 123 gives 436640000123.
    long msisdn = 436640000000L + RANDOM.nextInt(100000000);
    assertEquals(0, UserEndpoint.create(msisdn, PASSWORD, 0).getErrorCode());
    return msisdn;
  }

  /** A new account, signed in as the app's user the way a login stores it. */
  public static long signInNewUser() throws Exception {
    long msisdn = newUser();
    // Stores the credentials in the form a login leaves them; this makes no server call.
    App.getAccountPreferences().setMsisdnPassword(I18n.normalizeMsisdn(msisdn), PASSWORD);
    return msisdn;
  }

  /**
   * The message of the last alert the app showed, in the view its themed builder puts it in; null
   * while none or only a progress dialog is shown.
   */
  public static String latestAlertMessage() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // A null dialog gives null, and so does a dialog without R.id.message, such as a progress
    // dialog.
    TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.message);
    return message == null ? null : message.getText().toString();
  }

  /**
   * Taps the row of a contact list showing the number; the friend cache is shared by the tests of
   * one run, so other rows may be listed too.
   */
  public static View clickRow(ListView list, String number) {
    // Only two item types carry a contact; any other item is skipped rather than failing the cast.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      Contact contact = item instanceof ContactCheckable ? ((ContactCheckable) item).getContact()
          : item instanceof FriendsListView.FriendsListItem ? ((FriendsListView.FriendsListItem) item).getContact() : null;
      if (contact != null && number.equals(contact.getNumber())) {
        // A fresh row built with a null convertView; performItemClick returns true only if a
        // listener handled the tap.
        View row = list.getAdapter().getView(i, null, list);
        assertTrue(list.performItemClick(row, i, list.getItemIdAtPosition(i)));
        return row;
      }
    }
    throw new AssertionError(number + " is not listed");
  }

  /** Runs the main looper until the condition holds, for up to ten seconds. */
  public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
    // Up to 200 rounds with 50 ms sleeps, about ten seconds. The looper is idled before every
    // check, so a condition that already holds returns after a single idle.
    for (int i = 0; i < 200; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("timed out");
  }
}
