package com.zenmevia.android.lib.activity.registration;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.SplashActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WelcomeActivityTest extends AppTestBase {

  @Test
  public void theNumberButtonStartsThePhoneNumberActivation() {
    Application app = RuntimeEnvironment.getApplication();
    App.getAccountPreferences().setFirstStart(false);
    // the launcher without an account
    Robolectric.buildActivity(SplashActivity.class, App.getIntentConversationList(app)).setup();
    WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

    // the button below the Google sign-in
    View signIn = welcome.findViewById(R.id.sign_in_button);
    ViewGroup buttons = (ViewGroup) signIn.getParent();
    Button activate = (Button) buttons.getChildAt(buttons.indexOfChild(signIn) + 1);
    assertEquals(app.getString(R.string.preference_msisdn_verify_title), activate.getText().toString());
    activate.performClick();

    assertEquals(ActivationActivity.class.getName(), shadowOf(welcome).getNextStartedActivityForResult().intent.getComponent().getClassName());
  }
}
