/*
 * Contains two Robolectric checks. In the first, a signed-in account with no device makes
 * SyncService open CreateDeviceActivity with force set, and setting up that activity enables cloud
 * services. In the second, CloudResetWarningDialog reports action 0 only when the verify field
 * holds the hint word, ignoring case and surrounding spaces, and reports action 1 on cancel.
 */
package com.zenmevia.android.lib.account;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.CreateDeviceActivity;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.dialog.CloudResetWarningDialog;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.testing.SettingsTestHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CloudServicesTest extends AppTestBase {

  /**
   * The Robolectric application, read each time a test instance is created.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  // Cloud services are used while the account has a registered device.
  @Test
  public void withoutADeviceTheSyncIsSkippedAndThePhoneIsRegisteredAgain() throws Exception {
    ScreenHelper.signInNewUser();
    SettingsTestHelper.grantPermissions();
    assertFalse(App.getAccountPreferences().useCloudServices());

    // Drains the services queued during start-up, so the next one read is the sync.
    while (shadowOf(app).getNextStartedService() != null) {
      // what the app's start started
    }
    DaggerApp.getApplicationGraph().get(SyncManager.class).startMessageSync();
    Intent sync = shadowOf(app).getNextStartedService();
    assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
    // Runs the service's start command directly; the sync it starts finds no device and opens the
    // registration screen.
    Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
    Intent[] started = new Intent[1];
    // The array lets the lambda hand the found intent out, and idleUntil keeps idling until an
    // activity has been started.
    ScreenHelper.idleUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
    assertEquals(CreateDeviceActivity.class.getName(), started[0].getComponent().getClassName());
    assertTrue(started[0].getBooleanExtra("force", false));

    Robolectric.buildActivity(CreateDeviceActivity.class, started[0]).setup();
    ScreenHelper.idleUntil(() -> App.getAccountPreferences().useCloudServices());
  }

  @Test
  public void theCloudResetIsConfirmedOnlyWithTheVerifyWord() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    CloudResetWarningDialog dialog = new CloudResetWarningDialog(activity);
    List<Integer> actions = new ArrayList<>();
    dialog.setOnActionListener(actions::add);
    dialog.show();
    EditText verify = dialog.findViewById(R.id.verify);

    // A wrong word: OK reports nothing and the dialog stays open.
    verify.setText("delete it");
    dialog.findViewById(R.id.ok).performClick();
    assertTrue(actions.isEmpty());
    assertTrue(dialog.isShowing());

    // Surrounding spaces and lower case still match.
    verify.setText(" " + activity.getString(R.string.cloud_reset_warning_dialog_verify_hint_text).toLowerCase() + " ");
    dialog.findViewById(R.id.ok).performClick();
    assertEquals(List.of(0), actions);

    dialog.show();
    dialog.findViewById(R.id.cancel).performClick();
    assertEquals(List.of(0, 1), actions);
  }
}
