/*
 * Sets up the sync tests: a registered device, services run as the system would run them, another
 * device of the same user talking to the server's JSON API, and a provider holding rows a test
 * supplies. registeredDevice performs login and then device creation, and waits on the main looper
 * until the device id is stored. runStarted keeps the service starts recorded by the host in a
 * static list tied to the current application, runs those of one class through run, and repeats
 * while that class keeps starting more.
 */
package com.zenmevia.android.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.net.api.UserCreateDeviceTask;
import com.zenmevia.android.lib.net.api.UserLoginTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What the sync tests share: a user with a registered device, set up the way the registration
 * screens leave it (login, then device creation, which starts the syncs), and running the services
 * the program starts, which the host only records.
 */
public final class SyncTestHelper {

  private SyncTestHelper() {
  }

  /**
   * Grants what the syncs ask for, signs a new user in and registers this device; the user's
   * number.
   */
  public static long registeredDevice() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
        Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission.SEND_SMS,
        Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The credentials are stored first; the login task and the device task then run in this order
    // and are awaited through get().
    long msisdn = ScreenHelper.signInNewUser();
    UserLoginTask login = new UserLoginTask(msisdn, ScreenHelper.PASSWORD);
    login.execute();
    // get() blocks until the task is done; 0 is success.
    assertEquals(Integer.valueOf(0), login.get());
    UserCreateDeviceTask device = new UserCreateDeviceTask(app, true, false);
    device.execute();
    assertEquals(Integer.valueOf(0), device.get());
    // The device id is stored from the main looper, which await keeps running.
    await(() -> App.getAccountPreferences().getDeviceId() > 0);
    return msisdn;
  }

  /** What {@link #await} waits for. */
  public interface Condition {
    /**
     * An exception thrown here passes out of await unchanged.
     */
    boolean holds() throws Exception;
  }

  /** Runs the main looper until the condition holds, for up to 30 seconds. */
  public static void await(Condition condition) throws Exception {
    // 600 rounds of 50 ms, about thirty seconds.
    for (int i = 0; i < 600; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.holds()) {
        return;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("timed out");
  }

  /** Starts recorded by the host that a call of {@link #runStarted} left for another class. */
  private static final List<Intent> waiting = new ArrayList<>();
  /**
   * The application the waiting list belongs to; a new application, as each test gets, empties the
   * list.
   */
  private static Application waitingApp;

  /**
   * Runs, one after the other, the services of the class that the program started since the last
   * call, each until it stops itself, and then those that these started; the intents it ran.
   */
  public static List<Intent> runStarted(Class<? extends Service> serviceClass) throws Exception {
    // Example: two starts of class A and one of B are recorded. The first round runs both A
    // intents and leaves B waiting for a later call. If A started another A, a second round runs
    // it; when no A intent is left, the method returns.
    List<Intent> ran = new ArrayList<>();
    Application app = RuntimeEnvironment.getApplication();
    if (app != waitingApp) {
      waiting.clear();
      waitingApp = app;
    }
    while (true) {
      // getNextStartedService removes each intent from the shadow, so every one must be kept in
      // waiting or it is lost.
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
        waiting.add(intent);
      }
      List<Intent> next = new ArrayList<>();
      for (Intent intent : waiting) {
        // Matched by the component's class name.
        if (serviceClass.getName().equals(intent.getComponent().getClassName())) {
          next.add(intent);
        }
      }
      if (next.isEmpty()) {
        return ran;
      }
      // Removed before running so the next round does not run them again.
      waiting.removeAll(next);
      for (Intent intent : next) {
        run(serviceClass, intent);
        ran.add(intent);
      }
    }
  }

  /** Starts the service with the intent, as the system does, and waits until it stops itself. */
  public static <T extends Service> T run(Class<T> serviceClass, Intent intent) throws Exception {
    // The start is given flags 0 and start id 1.
    ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    T service = controller.get();
    // Waits until the service calls stopSelf, and only then destroys it, as the system would.
    await(() -> shadowOf(service).isStoppedBySelf());
    controller.destroy();
    return service;
  }

  /**
   * Another device of a user on stubs/server, talking to the server's API the way the app does: a
   * web client (it sends no SMS), or another phone, which takes this phone's place.
   */
  public static final class OtherDevice {

    /**
     * Null while the constructor's login call runs, which is why call() checks for null before
     * adding it.
     */
    private final String authToken;
    public final int deviceId;

    public OtherDevice(long msisdn, boolean phone) throws Exception {
      // Logs in with the shared password, then creates a device: a phone can send SMS and is
      // forced; a web client can do neither.
      authToken = call("/user/login", new JSONObject().put("msisdn", msisdn).put("password", ScreenHelper.PASSWORD))
          .getString("authToken");
      deviceId = call("/user/device/create", new JSONObject().put("canSendSms", phone).put("force", phone)
          .put("os", phone ? 6 : 0)).getInt("deviceId");
    }

    /** Posts the request with the API key and this device's token; the answer (errorCode 0 asserted). */
    public JSONObject call(String path, JSONObject request) throws Exception {
      // The request object itself is changed, so the caller's JSONObject gains these keys.
      request.put("apiKey", "local-api-key");
      if (authToken != null) {
        request.put("authToken", authToken);
      }
      HttpURLConnection connection = (HttpURLConnection)
          new URL("http://localhost:" + LocalServer.HTTP_PORT + "/api" + path).openConnection();
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      // The body is written before the answer is read; an HTTP error status makes getInputStream
      // throw IOException.
      try (OutputStream out = connection.getOutputStream()) {
        out.write(request.toString().getBytes(StandardCharsets.UTF_8));
      }
      try (InputStream in = connection.getInputStream()) {
        JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        // The failure message names the path and the whole answer.
        assertEquals(path + ": " + answer, 0, answer.getInt("errorCode"));
        return answer;
      }
    }

    /**
     * A message or call sync round of this device: its syncs go up, and what the server hands it
     * is acknowledged in a second round; the syncs it was handed.
     */
    public JSONArray sync(String path, JSONObject... syncs) throws Exception {
      // The first round sends this device's syncs and asks for up to 100 syncs back.
      JSONObject answer = call(path, new JSONObject().put("deviceId", deviceId).put("syncLimit", 100)
          .put("syncs", new JSONArray(List.of(syncs))));
      JSONArray handed = answer.optJSONArray("syncs");
      // If no "syncs" are handed back, no acknowledgement round follows.
      if (handed == null) {
        return new JSONArray();
      }
      JSONArray acks = new JSONArray();
      // A path containing "call" acknowledges by callId and any other path by messageId; e.g.
      // "/call/sync" uses callId.
      String idKey = path.contains("call") ? "callId" : "messageId";
      for (int i = 0; i < handed.length(); i++) {
        acks.put(new JSONObject().put(idKey, handed.getJSONObject(i).getInt(idKey))
            .put("operation", handed.getJSONObject(i).getInt("operation")));
      }
      // The second round only acknowledges, with syncLimit 0; its answer is used for the errorCode
      // check alone.
      call(path, new JSONObject().put("deviceId", deviceId).put("syncLimit", 0).put("syncAcks", acks));
      return handed;
    }
  }

  /**
   * A platform provider that Robolectric lacks (the contacts, the call log), holding the rows a
   * test gives it per URI; a query gets the rows of its URI, or the row of that _id for the URI
   * with an id appended, in the columns it asks for (its selection is not applied).
   */
  public static final class RowsProvider extends ContentProvider {

    /**
     * Rows are keyed by the exact URI and kept in the order they were added.
     */
    private final Map<Uri, List<Map<String, Object>>> rows = new HashMap<>();

    /** Adds a row under the URI: column names and values alternating. */
    public RowsProvider add(Uri uri, Object... columnsAndValues) {
      Map<String, Object> row = new HashMap<>();
      // Names and values come in pairs; an odd count throws ArrayIndexOutOfBoundsException at the
      // last name.
      for (int i = 0; i < columnsAndValues.length; i += 2) {
        row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
      }
      rows.computeIfAbsent(uri, u -> new ArrayList<>()).add(row);
      return this;
    }

    @Override
    public boolean onCreate() {
      // Returns true so the provider counts as loaded.
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // Without a projection, the cursor has only the _id column.
      MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {"_id"});
      List<Map<String, Object>> found = rows.get(uri);
      // The exact URI is looked up first. Otherwise a numeric last segment is stripped, and the
      // rows of the base URI are filtered by _id compared as text; e.g. .../contacts/5 matches a
      // row under .../contacts with _id 5 or "5".
      if (found == null && uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+")) {
        found = new ArrayList<>();
        for (Map<String, Object> row : rows.getOrDefault(Uri.parse(uri.toString().replaceAll("/\\d+$", "")), List.of())) {
          if (String.valueOf(row.get("_id")).equals(uri.getLastPathSegment())) {
            found.add(row);
          }
        }
      }
      // An unknown URI gives an empty cursor, not null.
      for (Map<String, Object> row : found == null ? List.<Map<String, Object>>of() : found) {
        Object[] values = new Object[cursor.getColumnCount()];
        for (int i = 0; i < values.length; i++) {
          // A column the row lacks is read as null.
          values[i] = row.get(cursor.getColumnName(i));
        }
        cursor.addRow(values);
      }
      return cursor;
    }

    @Override
    public String getType(Uri uri) {
      // Only queries are served; the type and all writes give fixed answers and change nothing.
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
    }
  }

  /** Registers a {@link RowsProvider} under the authority. */
  public static RowsProvider provider(String authority) {
    // Creates the provider, registers it under the authority and returns that same instance, so
    // rows added to it are the rows later queries see.
    return Robolectric.setupContentProvider(RowsProvider.class, authority);
  }
}
