/*
 * Checks that the voucher screen sends the typed code to the shop server and, when the code is
 * refused, shows the matching alert and stays open. The test signs in first, types the code,
 * clicks OK and then waits for the alert, because the reply arrives off the click.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.testing.ScreenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TokenActivityTest extends AppTestBase {


  // stubs/server issues no vouchers, so every code it is sent comes back invalid (310)
  @Test
  public void sendsTheCodeToTheShopAndShowsWhyItWasRefused() throws Exception {
    // The voucher request needs a signed-in account on the local server; without it the test would
    // not reach the shop's refusal.
    ScreenHelper.signInNewUser();

    // as the account screen starts it
    TokenActivity activity = Robolectric.buildActivity(TokenActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), TokenActivity.class)).setup().get();
    ((EditText) activity.findViewById(R.id.token)).setText("VOUCHER-1");
    activity.findViewById(R.id.ok).performClick();

    // The answer comes back asynchronously, so the loopers are idled until an alert exists rather
    // than checked right after the click.
    ScreenHelper.idleUntil(() -> ScreenHelper.latestAlertMessage() != null);
    assertEquals(activity.getString(R.string.alert_payment_token_invalid_text),
        ScreenHelper.latestAlertMessage());
    // A refused code leaves the screen open so another code can be typed.
    assertFalse(activity.isFinishing());
  }
}
