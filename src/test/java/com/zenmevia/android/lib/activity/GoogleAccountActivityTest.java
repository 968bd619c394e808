/*
 * Starts the Google account screen with no connected account and checks that it shows the "none"
 * text and hides the disconnect controls. It then checks that clicking the sign-in button starts
 * an activity for result that the package manager can resolve.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.testing.ScreenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class GoogleAccountActivityTest extends AppTestBase {


  // Connecting needs a Google ID token, which the host cannot issue; the screen gets as far as
  // asking Google Sign-In for one.
  @Test
  public void withoutAConnectedAccountOffersGoogleSignIn() {
    // as the account screen starts it
    GoogleAccountActivity activity = Robolectric.buildActivity(GoogleAccountActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), GoogleAccountActivity.class)).setup().get();

    assertEquals(activity.getString(R.string.account_google_none_text),
        ((TextView) activity.findViewById(R.id.currentName)).getText().toString());
    // With no account connected there is nothing to disconnect, so that layout must be gone.
    assertEquals(View.GONE, activity.findViewById(R.id.disconnectLayout).getVisibility());

    // the button Google's SignInButton holds
    ((ViewGroup) activity.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
    ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
    // The click must start an activity for result; the assertion pins the request code the
    // activity passes, which its result handling relies on to match the reply.
    assertEquals(9001, signIn.requestCode);
    // Google Sign-In's screen, declared in the manifest
    assertNotNull(activity.getPackageManager().resolveActivity(signIn.intent, 0));
  }
}
