/*
 * Tests run as a signed-in returning user on a device that has the SMS role held by another app,
 * and each one drives the inbox and its info screens through a role change. startedServices drains
 * Robolectric's queue of started services and returns them as "class action" strings, so calling
 * it and discarding the result clears earlier starts before the step under test. Taking the role
 * stops the listener service and starts the group sync; losing it starts the listener and message
 * sync again and shows the info screen once more.
 */
package com.zenmevia.android.lib.activity.registration;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.RegistrationHelper;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.role.RoleManager;
import android.content.Intent;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.ConversationListActivity;
import com.zenmevia.android.lib.messaging.listener.ListenerService;
import com.zenmevia.android.lib.net.sync.SyncService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

/** Becoming the default SMS app and losing it, as the inbox and its info screens handle it. */
public class DefaultSmsAppActivityTest extends AppTestBase {

  /**
   * Robolectric's application, whose shadow records started activities and services.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void signIn() throws Exception {
    RegistrationHelper.grantRequiredPermissions();
    ScreenHelper.signInNewUser();
    // Both flags are cleared so the inbox opens as for a returning user.
    App.getAccountPreferences().setFirstStart(false);
    App.getAccountPreferences().setShowDefaultAppScreen(false);
    // a device with the SMS role, held by another app
    shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
  }

  /** The actions of the sync and listener services started since the last call. */
  private List<String> startedServices() {
    List<String> started = new ArrayList<>();
    // Drains the queue until it is empty, so a later call sees only services started after this
    // one.
    for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
      // A service started without an action is recorded by class name alone.
      started.add(service.getComponent().getClassName() + (service.getAction() == null ? "" : " " + service.getAction()));
    }
    return started;
  }

  private ConversationListActivity openInbox() {
    // The no_device_create extra is set on every inbox these tests open.
    Intent intent = new Intent(app, ConversationListActivity.class).putExtra("no_device_create", true);
    return Robolectric.buildActivity(ConversationListActivity.class, intent).setup().get();
  }

  @Test
  public void takingTheSmsRoleStopsTheListenerAndStartsTheSyncs() throws Exception {
    ConversationListActivity inbox = openInbox();
    // Without the role, the inbox asks for the info screen for a result.
    ShadowActivity.IntentForResult infoRequest = shadowOf(inbox).getNextStartedActivityForResult();
    assertEquals(DefaultSmsAppInfoActivity.class.getName(), infoRequest.intent.getComponent().getClassName());
    // The request code the inbox uses for the info screen.
    assertEquals(777, infoRequest.requestCode);
    // Drops the plain activity start the inbox also makes, so the next one read is the screen the
    // info button opens.
    shadowOf(app).getNextStartedActivity();

    DefaultSmsAppInfoActivity info = Robolectric.buildActivity(DefaultSmsAppInfoActivity.class, infoRequest.intent).setup().get();
    info.findViewById(R.id.button).performClick();
    // The info screen closes itself when its button hands over to the default-app screen.
    assertTrue(info.isFinishing());
    ActivityController<DefaultSmsAppActivity> controller = Robolectric.buildActivity(DefaultSmsAppActivity.class,
        shadowOf(app).getNextStartedActivity()).setup();
    DefaultSmsAppActivity screen = controller.get();
    // The button asks the system for the SMS role.
    screen.findViewById(R.id.button).performClick();

    // the system's request for the role, which the user grants
    Intent roleRequest = shadowOf(screen).getNextStartedActivityForResult().intent;
    // The request is the role manager's request-role intent.
    assertEquals("android.app.role.action.REQUEST_ROLE", roleRequest.getAction());
    assertEquals(RoleManager.ROLE_SMS, roleRequest.getStringExtra(Intent.EXTRA_ROLE_NAME));
    // Simulates the grant in both places the app may check: the role manager and the telephony
    // default SMS package.
    shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    // Clears the services started so far, so only those caused by the resume are checked.
    startedServices();
    // Pausing and resuming stands in for returning from the system dialog; the screen re-checks
    // the role on resume.
    controller.pause().resume();

    assertTrue(screen.isFinishing());
    assertTrue(App.getAccountPreferences().isDefaultSmsApp());
    // Once default, the app stops the listener service.
    assertEquals(ListenerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // The group sync is among the services started after the resume.
    assertTrue(startedServices().contains(SyncService.class.getName() + " com.zenmevia.android.lib.GROUPS_SYNC"));
  }

  @Test
  public void losingTheSmsRoleStartsTheListenerAndAsksAgain() throws Exception {
    // Here the app already holds the default SMS package when the inbox opens.
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    ConversationListActivity inbox = openInbox();
    // Already default, so no info screen is requested.
    assertNull(shadowOf(inbox).getNextStartedActivityForResult());
    assertTrue(App.getAccountPreferences().isDefaultSmsApp());
    // Clears the starts from opening the inbox.
    startedServices();

    // another app takes the role while the app is in the background
    ShadowTelephony.ShadowSms.setDefaultSmsPackage("org.example.othersms");
    // Reopening the inbox with the same intent runs the default-app check again.
    ConversationListActivity again = Robolectric.buildActivity(ConversationListActivity.class, inbox.getIntent()).setup().get();
    assertFalse(App.getAccountPreferences().isDefaultSmsApp());
    List<String> started = startedServices();
    // The listener service is started again once the app is no longer default.
    assertTrue(started.toString(), started.contains(ListenerService.class.getName()));
    // The message sync is started alongside the listener.
    assertTrue(started.toString(), started.contains(SyncService.class.getName() + " com.zenmevia.android.lib.MESSAGE_SYNC"));
    // The inbox again asks for the info screen, so the user is offered the role anew.
    assertEquals(DefaultSmsAppInfoActivity.class.getName(), shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
  }
}
