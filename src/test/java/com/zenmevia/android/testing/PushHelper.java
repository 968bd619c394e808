/*
 * Prepares a signed-in device for push and contact tests and talks to the local test server over
 * HTTP. Account setup goes through signInNewDevice and the permission helpers. postAs acts as
 * another user by logging in for a token and then posting through the same JSON helpers, while
 * control and setSubscription reach the server's own paths. connect starts the socket service and
 * waits on awaitSocket. startedServices and startedService drain the shadow application's
 * started-service queue, and deliver hands broadcasts to matching manifest receivers directly.
 */
package com.zenmevia.android.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.net.api.UserDeviceEndpoint;
import com.zenmevia.android.lib.net.socket.SocketConnection;
import com.zenmevia.android.lib.net.socket.SocketConnectionService;
import com.zenmevia.api.domain.userDevice.UserDeviceCreateResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephony;

/**
 * What the push and contact tests share: a signed-in account with this phone registered as its
 * device, the services the app started, and broadcasts delivered as the device delivers them.
 */
public final class PushHelper {

  private static final Random RANDOM = new Random();

  private PushHelper() {
  }

  /**
   * A new account, signed in, with this phone registered on stubs/server as its device. The auth
   * handlers outlive a test in the JVM (on a device a new process starts without a token), so
   * the token of an earlier test's account is dropped first.
   */
  public static long signInNewDevice() throws Exception {
    long msisdn = ScreenHelper.signInNewUser();
    App.invalidateAuthToken();
    // Registration must succeed with error code 0, and the new device id is kept in the account
    // preferences for the rest of the test.
    UserDeviceCreateResponse device = UserDeviceEndpoint.createDevice(null, false, -1);
    assertEquals(0, device.getErrorCode());
    App.getAccountPreferences().setDeviceId(device.getDeviceId());
    return msisdn;
  }

  /** The permissions the app asks for at its first start, granted as the user grants them. */
  public static void grantPermissions() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
        Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission.SEND_SMS,
        Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  /** The phone with the app as its default SMS app and its permissions granted. */
  public static void defaultSmsAppWithPermissions() {
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
    grantPermissions();
  }

  /** A number no account has, to register later. */
  public static long newNumber() {
    // Picks one of 100,000,000 numbers, from 436650000000 up to 436749999999.
    return 436650000000L + RANDOM.nextInt(100000000);
  }

  /**
   * A request of another of the server's users, sent as that user's own app sends it (signed in
   * with ScreenHelper.PASSWORD); the server's answer.
   */
  public static JSONObject postAs(long msisdn, String path, JSONObject request) throws Exception {
    // Logs in as the other user first and adds the returned authToken to the request; like the
    // apiKey added in post, this changes the caller's JSONObject, since put returns the same
    // object.
    String token = post("/user/login", new JSONObject().put("msisdn", msisdn).put("password", ScreenHelper.PASSWORD))
        .getString("authToken");
    return post(path, request.put("authToken", token));
  }

  /** A POST to one of the server's own paths (outside /api), as a tester sends it. */
  public static void control(String path, JSONObject request) throws Exception {
    // Unlike post, this adds no /api prefix and no apiKey, and the answer is dropped.
    send("http://localhost:" + LocalServer.HTTP_PORT + path, request);
  }

  /** Sets a user's subscription on stubs/server (its tester path; the app's store stays unpaid). */
  public static void setSubscription(long msisdn, int productId, int status, long periodEnd) throws Exception {
    control("/control/subscription", new JSONObject().put("msisdn", msisdn).put("productId", productId)
        .put("status", status).put("periodEnd", periodEnd));
  }

  private static JSONObject post(String path, JSONObject request) throws Exception {
    String apiKey = RuntimeEnvironment.getApplication().getString(R.string.api_key);
    // Every API call carries the app's api_key string resource and goes under /api on the local
    // server's HTTP port.
    return new JSONObject(send("http://localhost:" + LocalServer.HTTP_PORT + "/api" + path, request.put("apiKey", apiKey)));
  }

  private static String send(String url, JSONObject request) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Enabling output makes HttpURLConnection send a POST; the body is the request's JSON text in
    // UTF-8.
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    try (OutputStream out = connection.getOutputStream()) {
      out.write(request.toString().getBytes(StandardCharsets.UTF_8));
    }
    // The whole answer is read as UTF-8; getInputStream throws on an error status, so a failed
    // request fails the test.
    try (InputStream in = connection.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Runs the socket service for a start the app asked for, as the device does, and waits until
   * its connection to stubs/server's push channel is open. Destroy it at the test's end: its
   * connection is static and would outlive the test.
   */
  public static ServiceController<SocketConnectionService> connect(Intent start) throws Exception {
    // The service is created and started once with startId 1, and the helper returns only after
    // the socket reports CONNECTED.
    ServiceController<SocketConnectionService> service = Robolectric.buildService(SocketConnectionService.class, start).create()
        .startCommand(0, 1);
    awaitSocket(SocketConnection.ConnectionStatus.CONNECTED);
    return service;
  }

  /** Runs the main looper until the socket has the status; a reconnect waits 10 s first. */
  public static void awaitSocket(SocketConnection.ConnectionStatus status) throws Exception {
    // Runs at most 300 rounds of idling the main looper and sleeping 50 ms, about 15 s, which
    // covers the 10 s wait of a reconnect; if the status still differs, the assertion fails.
    for (int i = 0; i < 300 && SocketConnectionService.getStatus() != status; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertEquals(status, SocketConnectionService.getStatus());
  }

  /** The services the app started since the last call, oldest first. */
  public static List<Intent> startedServices() {
    Application app = RuntimeEnvironment.getApplication();
    List<Intent> intents = new ArrayList<>();
    // Each getNextStartedService call removes the intent, so the queue is empty afterwards and the
    // next call sees only newer starts.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
      intents.add(intent);
    }
    return intents;
  }

  /** The one service of the given class the app started since the last call; fails unless one. */
  public static Intent startedService(Class<?> service) {
    Intent found = null;
    // All started services are drained here, other classes included, and intents without a
    // component are skipped; a second match fails the assertion, and with no match the method
    // returns null.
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
    // Receivers are resolved from the manifest by intent, each one built through its no-argument
    // constructor and called on this thread, in the order the package manager returns them.
    for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
      BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
      receiver.onReceive(app, intent);
    }
    // Idling afterwards runs whatever the receivers posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
