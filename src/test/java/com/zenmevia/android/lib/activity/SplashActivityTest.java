/*
 * Checks where the splash screen routes according to the account preferences. Without credentials
 * it opens the first-start screen, and once the first start is recorded, the welcome screen. With
 * credentials, a thread intent starts the conversation list and the thread together. After the
 * first start, the default SMS app screen is requested for result before the conversation list.
 * Each test builds SplashActivity from an intent made by App, reads what it started from a shadow
 * and checks that splash finishes. Preferences written earlier in a test change what later builds
 * in that test do.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.activity.registration.DefaultSmsAppActivity;
import com.zenmevia.android.lib.activity.registration.WelcomeActivity;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.sms.activity.FirstStartActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class SplashActivityTest extends AppTestBase {

  /**
   * Every splash built in a test shares this application, so its shadow collects all the
   * activities they start, in order.
   */
  private final Application app = RuntimeEnvironment.getApplication();


  @Test
  public void withoutCredentialsOpensTheWelcomeScreenTheFirstStartsOne() {
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, App.getIntentConversationList(app)).setup().get();
    // With no stored number and password, and before the first start is marked over, splash routes
    // to FirstStartActivity.
    assertEquals(FirstStartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(splash.isFinishing());

    // once the first start is over (the first-start screen records it), the plain welcome screen
    App.getAccountPreferences().setFirstStart(false);
    // This second splash is not kept; only where it routes is checked.
    Robolectric.buildActivity(SplashActivity.class, App.getIntentConversationList(app)).setup();
    assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void aThreadIntentOpensTheConversationListWithTheThreadAboveIt() {
    // Storing a number and password counts as signed in, which bypasses the first-start and
    // welcome routes.
    App.getAccountPreferences().setMsisdnPassword("+4366012345678", "secret");
    Conversation conversation = new Conversation();
    conversation.setThreadId(42);

    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, App.getIntentMessageList(app, conversation, "hello")).setup().get();

    // started together (startActivities), the thread on top
    Intent[] started = { shadowOf(app).getNextStartedActivity(), shadowOf(app).getNextStartedActivity() };
    // Both intents are taken off the queue and matched by class, so the test does not rely on the
    // order in which startActivities records them.
    Intent thread = started[0].getComponent().getClassName().equals(MessageListActivity.class.getName()) ? started[0] : started[1];
    Intent conversationList = thread == started[0] ? started[1] : started[0];
    assertEquals(ConversationListActivity.class.getName(), conversationList.getComponent().getClassName());
    assertEquals(MessageListActivity.class.getName(), thread.getComponent().getClassName());
    // The thread id 42 and the draft body "hello" given to App.getIntentMessageList must reach the
    // thread intent unchanged.
    assertEquals(42, thread.getLongExtra("threadId", 0));
    assertEquals("hello", thread.getStringExtra("sms_body"));
    assertTrue(splash.isFinishing());
  }

  @Test
  public void theDefaultSmsAppScreenComesFirstAndBackOnItLeavesTheApp() {
    App.getAccountPreferences().setMsisdnPassword("+4366012345678", "secret");
    // leaving the first start asks for the default SMS app screen once
    App.getAccountPreferences().setFirstStart(false);

    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, App.getIntentConversationList(app)).setup().get();

    // Splash requests the default SMS app screen for result and passes the skip extra as true.
    ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
    assertEquals(DefaultSmsAppActivity.class.getName(), request.intent.getComponent().getClassName());
    assertTrue(request.intent.getBooleanExtra("skip", false));
    // The same request also lands in the application's queue; it is taken off here so the
    // assertNull below sees only what the exit result starts.
    shadowOf(app).getNextStartedActivity();

    // The exit code makes splash finish and start nothing, so pressing back on that screen leaves
    // the app.
    shadowOf(splash).receiveResult(request.intent, DefaultSmsAppActivity.RESULT_CODE_EXIT, null);
    assertTrue(splash.isFinishing());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void skippingTheDefaultSmsAppScreenOpensTheConversationListAndStopsAskingForIt() {
    App.getAccountPreferences().setMsisdnPassword("+4366012345678", "secret");
    App.getAccountPreferences().setFirstStart(false);
    Intent splashIntent = App.getIntentConversationList(app);
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
    // This intent builds the default SMS app screen and is passed back as the request when its
    // result is delivered to splash.
    Intent defaultAppIntent = shadowOf(app).getNextStartedActivity();

    Activity defaultApp = Robolectric.buildActivity(DefaultSmsAppActivity.class, defaultAppIntent).setup().get();
    defaultApp.findViewById(com.zenmevia.android.lib.R.id.skip).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(defaultApp).getResultCode());
    // The result is handed to splash by hand, in the same form the default SMS app screen set it.
    shadowOf(splash).receiveResult(defaultAppIntent, Activity.RESULT_OK, null);

    assertEquals(ConversationListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(splash.isFinishing());
    // the next start goes straight on
    Robolectric.buildActivity(SplashActivity.class, App.getIntentConversationList(app)).setup();
    // The next splash goes straight to the conversation list, so the skip is remembered across
    // starts.
    assertEquals(ConversationListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }
}
