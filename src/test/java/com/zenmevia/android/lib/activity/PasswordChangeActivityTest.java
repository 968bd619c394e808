/*
 * Signs in a new user on the backend, then submits the password change screen twice. With entries
 * that differ it must show the mismatch alert. With matching entries it must finish, store the new
 * password in the account preferences and change it on the server.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.widget.EditText;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.net.api.UserEndpoint;
import com.zenmevia.android.testing.ScreenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PasswordChangeActivityTest extends AppTestBase {


  @Test
  public void setsTheNewPasswordOnTheServerOnlyWhenBothEntriesMatch() throws Exception {
    long msisdn = ScreenHelper.signInNewUser();

    // as the account screen starts it
    PasswordChangeActivity activity = Robolectric.buildActivity(PasswordChangeActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), PasswordChangeActivity.class)).setup().get();
    EditText first = activity.findViewById(R.id.password_new1);
    EditText second = activity.findViewById(R.id.password_new2);

    first.setText("newpass1");
    second.setText("newpass2");
    activity.findViewById(R.id.ok).performClick();
    // The mismatch is reported in an alert, and the same screen takes the second attempt.
    assertEquals(activity.getString(R.string.alert_password_new_not_match_text),
        ScreenHelper.latestAlertMessage());

    second.setText("newpass1");
    activity.findViewById(R.id.ok).performClick();
    // The change goes to the server off the main thread; the activity finishes once it is done.
    ScreenHelper.idleUntil(activity::isFinishing);

    assertEquals("newpass1", App.getAccountPreferences().getPassword());
    // Error code 0 means the login was accepted: the new password passes and ScreenHelper.PASSWORD
    // fails, so the change reached the server and not only the preferences.
    assertEquals(0, UserEndpoint.login(msisdn, "newpass1").getErrorCode());
    assertNotEquals(0, UserEndpoint.login(msisdn, ScreenHelper.PASSWORD).getErrorCode());
  }
}
