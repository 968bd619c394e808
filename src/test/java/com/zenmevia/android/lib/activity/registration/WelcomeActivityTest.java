/*
 * Checks two ways into the app from its first screens, each reached by building SplashActivity
 * with the conversation list intent and taking the activity it starts from the application's
 * queue. Without an account and past the first start, the launcher opens WelcomeActivity, whose
 * button after the sign-in button starts the phone number activation. On a first start it opens
 * FirstStartActivity, whose sign-in starts only after both the terms and the privacy boxes are
 * ticked.
 */
package com.zenmevia.android.lib.activity.registration;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.sms.activity.FirstStartActivity;
import com.zenmevia.android.testing.ScreenHelper;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class WelcomeActivityTest extends AppTestBase {

  @Test
  public void theNumberButtonStartsThePhoneNumberActivation() {
    Application app = RuntimeEnvironment.getApplication();
    // Clearing the first-start flag makes the launcher open the welcome screen; the second test
    // leaves it set and gets FirstStartActivity.
    App.getAccountPreferences().setFirstStart(false);
    // the launcher without an account
    Robolectric.buildActivity(SplashActivity.class, App.getIntentConversationList(app)).setup();
    WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

    // the button below the Google sign-in
    View signIn = welcome.findViewById(R.id.sign_in_button);
    // The number button is found by position, as the sibling right after the sign-in button, and
    // its label is checked to be sure it is the right one.
    ViewGroup buttons = (ViewGroup) signIn.getParent();
    Button activate = (Button) buttons.getChildAt(buttons.indexOfChild(signIn) + 1);
    assertEquals(app.getString(R.string.preference_msisdn_verify_title), activate.getText().toString());
    activate.performClick();

    assertEquals(ActivationActivity.class.getName(), shadowOf(welcome).getNextStartedActivityForResult().intent.getComponent().getClassName());
  }

  // Signing in needs Google's ID token, which the host cannot issue: the screen gets as far as
  // asking Google Sign-In for one.
  @Test
  public void googleSignInStartsOnlyOnceTermsAndPrivacyAreAccepted() {
    Application app = RuntimeEnvironment.getApplication();
    // a new user's first start
    Robolectric.buildActivity(SplashActivity.class, App.getIntentConversationList(app)).setup();
    FirstStartActivity welcome = Robolectric.buildActivity(FirstStartActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    // Removes a request the first start screen makes when it opens, so the later checks see only
    // the sign-in's request.
    shadowOf(welcome).getNextStartedActivityForResult();

    CheckBox terms = welcome.findViewById(R.id.terms);
    CheckBox privacy = welcome.findViewById(R.id.privacy);
    // Each box's label carries a link, and its first URL span must be the configured terms or
    // privacy address.
    assertEquals(app.getString(R.string.terms_url), ((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class)[0].getURL());
    assertEquals(app.getString(R.string.privacy_policy_url), ((Spanned) privacy.getText()).getSpans(0, privacy.length(), URLSpan.class)[0].getURL());

    // The clickable view is the first child inside the sign-in button container.
    View signIn = ((ViewGroup) welcome.findViewById(R.id.sign_in_button)).getChildAt(0);
    terms.setChecked(true);
    // With only the terms ticked, the click shows an alert and starts nothing.
    signIn.performClick();
    assertEquals(app.getString(R.string.alert_terms_privacy_not_accepted_text), ScreenHelper.latestAlertMessage());
    assertNull(shadowOf(welcome).getNextStartedActivityForResult());

    privacy.setChecked(true);
    signIn.performClick();
    ShadowActivity.IntentForResult request = shadowOf(welcome).getNextStartedActivityForResult();
    // The request code is 9001, and the intent must resolve to an installed activity.
    assertEquals(9001, request.requestCode);
    assertNotNull(app.getPackageManager().resolveActivity(request.intent, 0));
    // Starting sign-in also clears the first-start flag.
    assertFalse(App.getAccountPreferences().isFirstStart());
  }
}
