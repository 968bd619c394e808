package com.zenmevia.android.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.net.api.UserDeviceEndpoint;
import com.zenmevia.api.domain.userDevice.UserDeviceCreateResponse;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * What the push and contact tests share: a signed-in account with this phone registered as its
 * device, the services the app started, and broadcasts delivered as the device delivers them.
 */
public final class PushHelper {

  private PushHelper() {
  }

  /** A new account, signed in, with this phone registered on stubs/server as its device. */
  public static long signInNewDevice() throws Exception {
    long msisdn = ScreenHelper.signInNewUser();
    UserDeviceCreateResponse device = UserDeviceEndpoint.createDevice(null, false, -1);
    assertEquals(0, device.getErrorCode());
    App.getAccountPreferences().setDeviceId(device.getDeviceId());
    return msisdn;
  }

  /** The services the app started since the last call, oldest first. */
  public static List<Intent> startedServices() {
    Application app = RuntimeEnvironment.getApplication();
    List<Intent> intents = new ArrayList<>();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
      intents.add(intent);
    }
    return intents;
  }

  /** The one service of the given class the app started since the last call; fails unless one. */
  public static Intent startedService(Class<?> service) {
    Intent found = null;
    for (Intent intent : startedServices()) {
      if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
        assertEquals("started twice: " + service.getSimpleName(), null, found);
        found = intent;
      }
    }
    return found;
  }

  /**
   * Hands a broadcast to the manifest receivers whose filters match it, categories included, as
   * the device does (Robolectric's own delivery leaves out the filters' categories), then runs the
   * main looper.
   */
  public static void deliver(Intent intent) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
      BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
      receiver.onReceive(app, intent);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
