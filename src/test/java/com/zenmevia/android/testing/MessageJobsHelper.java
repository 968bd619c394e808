/*
 * Gives the message job tests a simulated phone and a second user on the stub server.
 * signInDefaultSmsApp signs in, makes the app the default SMS app with its permissions, and
 * installs MessageStore, an in-memory provider registered under the sms, mms, mms-sms and contacts
 * authorities. storeAnswers queues the rows its reads return, while the host resolver records
 * writes, which storeInserts and storeUpdates filter by URI prefix. deliverPdu and notificationInd
 * build raw SMS and MMS PDUs that smsIntent and deliverBroadcast hand to the app's receivers, and
 * runStartedService then runs the services they start. shareFile and listen act as another user
 * through the server's JSON API and push channel.
 */
package com.zenmevia.android.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.i18n.I18n;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

/**
 * What the message job tests share. Robolectric has no platform message store (the Telephony
 * provider of content://sms, mms and mms-sms); MessageStore stands in for it as far as the tests
 * need: the host records each write, and a read answers the rows a test gives.
 */
public final class MessageJobsHelper {

  private MessageJobsHelper() {
  }

  /** The app as the phone's default SMS app with its permissions, signed in as a new user. */
  public static long signInDefaultSmsApp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    long msisdn = ScreenHelper.signInNewUser();
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
        Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission.SEND_SMS,
        Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    App.isDefaultSmsApp(app, false);
    // Clears earlier answers and swaps in a fresh store, so rows and ids from an earlier test do
    // not leak in.
    emptyMessageStore();
    return msisdn;
  }

  /**
   * An SMS-DELIVER TPDU of 3GPP TS 23.040 (9.2.2.1) behind an empty SMSC field: from the sender,
   * the text in UCS-2, message class 0 to 3 or none (-1), sent 2024-05-01 12:34:56 UTC.
   */
  public static byte[] deliverPdu(String sender, String text, int messageClass) {
    ByteArrayOutputStream pdu = new ByteArrayOutputStream();
    pdu.write(0x00); // no SMSC address
    pdu.write(0x04); // SMS-DELIVER, no more messages to send
    // Digits are packed two per octet, the first digit in the low nibble; an odd count pads the
    // last high nibble with 0xF. For "123" the octets are 0x21 and 0xF3, and the length octet is
    // 3, counting digits rather than octets.
    String digits = sender.replace("+", "");
    pdu.write(digits.length());
    // Type of address: one value when the sender has a leading plus, the other for a number given
    // without it.
    pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
    for (int i = 0; i < digits.length(); i += 2) {
      int low = digits.charAt(i) - '0';
      int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
      pdu.write(high << 4 | low);
    }
    pdu.write(0x00); // protocol identifier
    // Bit 4 set makes the low two bits the message class, so class 2 gives 0x1A; without a class
    // only the UCS-2 alphabet bits are set.
    pdu.write(messageClass < 0 ? 0x08 : 0x18 | messageClass); // UCS-2, with or without class
    for (int value : new int[] {0x42, 0x50, 0x10, 0x21, 0x43, 0x65, 0x00}) {
      pdu.write(value); // service centre time stamp
    }
    // For UCS-2 the user data length counts octets, two per character: "Hi" gives 4.
    byte[] data = text.getBytes(StandardCharsets.UTF_16BE);
    pdu.write(data.length);
    pdu.write(data, 0, data.length);
    return pdu.toByteArray();
  }

  /**
   * An m-notification-ind of OMA-TS-MMS_ENC (6.2), as a WAP push carries it: from the sender, the
   * message waiting at the location for an hour.
   */
  public static byte[] notificationInd(String from, String transactionId, String contentLocation) {
    ByteArrayOutputStream pdu = new ByteArrayOutputStream();
    pdu.write(0x8C); // X-Mms-Message-Type
    pdu.write(0x82); // m-notification-ind
    pdu.write(0x98); // X-Mms-Transaction-ID
    text(pdu, transactionId);
    pdu.write(0x8D); // X-Mms-MMS-Version
    pdu.write(0x92); // 1.2
    // The From value length counts the address-present token, the address bytes and the closing
    // NUL, hence length + 2: "123/TYPE=PLMN" is 13 bytes, so the length octet is 15.
    byte[] address = (from + "/TYPE=PLMN").getBytes(StandardCharsets.US_ASCII);
    pdu.write(0x89); // From
    pdu.write(address.length + 2);
    pdu.write(0x80); // address present
    text(pdu, from + "/TYPE=PLMN");
    pdu.write(0x8A); // X-Mms-Message-Class
    pdu.write(0x80); // personal
    pdu.write(0x8E); // X-Mms-Message-Size
    // Long-integer form: a length octet of 2, then two big-endian value octets.
    pdu.write(0x02);
    pdu.write(0x10);
    pdu.write(0x00);
    pdu.write(0x88); // X-Mms-Expiry
    // Value length 4 covers the relative token and the long-integer after it, that is its own
    // length octet plus two value octets.
    pdu.write(0x04);
    pdu.write(0x81); // relative
    pdu.write(0x02);
    pdu.write(0x0E); // 3600 s
    pdu.write(0x10);
    pdu.write(0x83); // X-Mms-Content-Location
    text(pdu, contentLocation);
    return pdu.toByteArray();
  }

  /**
   * Writes a text-string as the MMS encoding takes it: the ASCII bytes, then a NUL terminator.
   * Characters outside ASCII become the charset's replacement byte.
   */
  private static void text(ByteArrayOutputStream pdu, String text) {
    byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
    pdu.write(bytes, 0, bytes.length);
    pdu.write(0x00);
  }

  /** The broadcast the radio sends for a received SMS. */
  public static Intent smsIntent(String action, byte[]... pdus) {
    // The pdus extra holds the raw PDUs, and format names them 3GPP; these are the fields the
    // platform reads a received SMS from.
    return new Intent(action).putExtra("pdus", (Object[]) pdus).putExtra("format", "3gpp");
  }

  /**
   * Hands a broadcast to the manifest receivers of the app that the package manager resolves it
   * to, as the system does. (The host's own broadcast delivery leaves out the MIME types of a
   * manifest receiver's filter, so a broadcast with a type, like a WAP push, reaches none there.)
   */
  public static void deliverBroadcast(Intent intent) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Each matching receiver is made afresh through its no-argument constructor and called on the
    // test thread; receivers of other packages are skipped.
    for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
      if (app.getPackageName().equals(receiver.activityInfo.packageName)) {
        ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
            .onReceive(app, intent);
      }
    }
    // Runs what the receivers posted to the main looper, such as service starts, before the test
    // goes on.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the starts of the service that the app asked for, in their order, as the system does. */
  public static <S extends Service> S runStartedService(Class<S> type) throws InterruptedException {
    // Waits until the app has asked for at least one start of this service.
    ScreenHelper.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
        .anyMatch(intent -> intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())));
    ServiceController<S> service = null;
    int startId = 0;
    Intent started;
    // Drains every queued start in order; starts meant for other services are taken off the queue
    // too and are not run.
    while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      if (started.getComponent() != null && type.getName().equals(started.getComponent().getClassName())) {
        // The first matching start creates the service, and later ones reuse the same instance
        // with the new intent, as repeat starts reach a running service. Start ids count up from
        // 1, so three starts run with ids 1, 2 and 3.
        service = service == null ? Robolectric.buildService(type, started).create() : service.withIntent(started);
        service.startCommand(0, ++startId);
      }
    }
    return service.get();
  }

  /** The values written to the platform's message store under the URI (or below it). */
  public static List<ContentValues> storeInserts(Uri uri) {
    List<ContentValues> inserts = new ArrayList<>();
    for (ShadowContentResolver.InsertStatement statement : shadowOf(RuntimeEnvironment.getApplication()
        .getContentResolver()).getInsertStatements()) {
      if (statement.getUri().toString().startsWith(uri.toString())) {
        inserts.add(statement.getContentValues());
      }
    }
    return inserts;
  }

  /** The values the platform's message store was told to change under the URI (or below it). */
  public static List<ContentValues> storeUpdates(Uri uri) {
    List<ContentValues> updates = new ArrayList<>();
    for (ShadowContentResolver.UpdateStatement statement : shadowOf(RuntimeEnvironment.getApplication()
        .getContentResolver()).getUpdateStatements()) {
      if (statement.getUri().toString().startsWith(uri.toString())) {
        updates.add(statement.getContentValues());
      }
    }
    return updates;
  }

  /**
   * Puts the stand-in of the platform's message store in place: it answers no rows until a test
   * gives it rows to answer with. It stands in for the absent contacts provider too (an address
   * book without contacts), whose reads the host would otherwise answer with null.
   */
  public static void emptyMessageStore() {
    // Answers are static, so they are cleared here before the new store serves any read.
    ANSWERS.clear();
    MessageStore store = new MessageStore();
    // attachInfo gives the provider its context, which openFile needs for the cache directory.
    store.attachInfo(RuntimeEnvironment.getApplication(), null);
    for (String authority : new String[] {"sms", "mms", "mms-sms", ContactsContract.AUTHORITY}) {
      ShadowContentResolver.registerProviderInternal(authority, store);
    }
  }

  /**
   * The platform's message store as far as the tests need it: it answers a read with the rows a
   * test gave for it, gives each new row an id, keeps part files, and changes nothing else. What
   * the app writes is recorded by the host (storeInserts, storeUpdates).
   */
  public static final class MessageStore extends ContentProvider {

    /**
     * Last id handed out by insert; each new store starts again from 0, so its first insert
     * answers id 1.
     */
    private long lastId;

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      List<ContentValues> rows = new ArrayList<>();
      // Each matching answer replaces the rows of an earlier one, so the last one given wins; with
      // no match, the read gets an empty cursor.
      for (Answer answer : ANSWERS) {
        // A selection filter needs a non-null selection containing the text; a null filter matches
        // any selection, null included.
        if (uri.toString().startsWith(answer.uri)
            && (answer.selectionHas == null || (selection != null && selection.contains(answer.selectionHas)))) {
          rows = answer.rows;
        }
      }
      // Columns are the projection when given, else the keys of the first row; with neither, the
      // cursor starts with no columns and adds each one as it is asked for.
      return new StoreCursor(projection != null ? Arrays.asList(projection)
          : rows.isEmpty() ? new ArrayList<>() : new ArrayList<>(rows.get(0).keySet()), rows);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
      return ContentUris.withAppendedId(uri, ++lastId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      // Reports one row changed without changing anything; the call itself is left to the host
      // resolver's record.
      return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 1;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // Part data lives in a cache file named from the URI path, with slashes turned into
      // underscores: /part/5 gives store-_part_5.
      File file = new File(getContext().getCacheDir(), "store-" + uri.getPath().replace('/', '_'));
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
  }

  /** Rows of the store; a column the rows do not hold is there, empty, as in a table that has it. */
  private static final class StoreCursor extends AbstractCursor {

    private final List<String> columns;
    private final List<ContentValues> rows;

    StoreCursor(List<String> columns, List<ContentValues> rows) {
      // Copied so that getColumnIndex can add columns without changing the caller's list.
      this.columns = new ArrayList<>(columns);
      this.rows = rows;
    }

    @Override
    public int getColumnIndex(String column) {
      // A column asked for but not held is added at the end, so every name gets a stable index and
      // reads as null, or 0 for numbers, from every row.
      if (!columns.contains(column)) {
        columns.add(column);
      }
      return columns.indexOf(column);
    }

    @Override
    public int getColumnIndexOrThrow(String column) {
      return getColumnIndex(column);
    }

    private Object value(int column) {
      // Reads the row at the cursor's current position, looking the column up by name in that row.
      return rows.get(getPosition()).get(columns.get(column));
    }

    @Override
    public int getCount() {
      return rows.size();
    }

    @Override
    public String[] getColumnNames() {
      return columns.toArray(new String[0]);
    }

    @Override
    public String getString(int column) {
      Object value = value(column);
      return value == null ? null : value.toString();
    }

    @Override
    public short getShort(int column) {
      return (short) getLong(column);
    }

    @Override
    public int getInt(int column) {
      return (int) getLong(column);
    }

    @Override
    public long getLong(int column) {
      Object value = value(column);
      // Null reads as 0 and a Number as its long value; anything else is parsed as text, so a row
      // value "7" reads as 7 and "x" throws NumberFormatException.
      return value == null ? 0 : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    @Override
    public float getFloat(int column) {
      // Floats and doubles go through getLong, so a stored 2.5 reads as 2.0.
      return getLong(column);
    }

    @Override
    public double getDouble(int column) {
      return getLong(column);
    }

    @Override
    public byte[] getBlob(int column) {
      // Casts the stored value, so a column holding text throws ClassCastException.
      return (byte[]) value(column);
    }

    @Override
    public boolean isNull(int column) {
      return value(column) == null;
    }
  }

  /**
   * Lets the platform's message store answer the reads of the URIs starting with the prefix
   * whose selection holds the text (any, for null) with the rows; the last answer given wins.
   */
  public static void storeAnswers(String uriPrefix, String whenSelectionHas, ContentValues... rows) {
    // Answers are kept in the order given; MessageStore.query scans them all and keeps the last
    // match.
    ANSWERS.add(new Answer(uriPrefix, whenSelectionHas, Arrays.asList(rows)));
  }

  /** A row of the store: column names and values, in pairs. */
  public static ContentValues row(Object... columnsAndValues) {
    ContentValues row = new ContentValues();
    // Takes arguments two at a time, name then value. Long, Integer and byte[] keep their types,
    // null becomes SQL NULL, and any other value is stored as its toString, so true becomes
    // "true".
    for (int i = 0; i < columnsAndValues.length; i += 2) {
      Object value = columnsAndValues[i + 1];
      String column = (String) columnsAndValues[i];
      if (value == null) {
        row.putNull(column);
      } else if (value instanceof Long) {
        row.put(column, (Long) value);
      } else if (value instanceof Integer) {
        row.put(column, (Integer) value);
      } else if (value instanceof byte[]) {
        row.put(column, (byte[]) value);
      } else {
        row.put(column, value.toString());
      }
    }
    return row;
  }

  /**
   * Shared by every MessageStore and every test in the JVM until emptyMessageStore clears it.
   */
  private static final List<Answer> ANSWERS = new ArrayList<>();

  private static final class Answer {
    final String uri;
    final String selectionHas;
    final List<ContentValues> rows;

    Answer(String uri, String selectionHas, List<ContentValues> rows) {
      this.uri = uri;
      this.selectionHas = selectionHas;
      this.rows = rows;
    }
  }

  /**
   * The host keeps a job that JobIntentService.enqueueWork queues but drops its work; this shadow
   * of the platform's job scheduler also keeps the work, so a test can run it as the system would.
   */
  @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
  public static class JobWorkShadow extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /**
     * Static, and appended to on every enqueue; nothing in this class empties it, so it gathers
     * work across tests unless a test clears it.
     */
    public static final List<JobWorkItem> WORK = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
      WORK.add(work);
      // Passes the call on to the host's scheduler, so the job itself is still recorded there.
      return super.enqueue(job, work);
    }
  }

  /**
   * The host's toast refuses a null text, which the platform's takes (for a toast whose view the
   * app sets after); this shadow hands the host an empty text instead.
   */
  @Implements(Toast.class)
  public static class ToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
      // Only null is replaced; any other text reaches the host unchanged.
      return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
  }

  /**
   * Another user, on a device of their own, shares a file through the server the way the app
   * uploads one (a part with a preview, both posted as upload forms) and lets the numbers fetch
   * it; answers the attachment key.
   */
  public static String shareFile(long sender, String fileName, byte[] data, byte[] preview, long... allowed)
      throws Exception {
    // Each later step uses the token from login and the key from attachment/create. api fails the
    // test at once when a step answers a non-zero errorCode, so no step runs after a failed one.
    String token = api("/user/login", new JSONObject().put("msisdn", sender).put("password", ScreenHelper.PASSWORD))
        .getString("authToken");
    String key = api("/attachment/create", new JSONObject().put("authToken", token)).getString("attachmentKey");
    // With preview set, the server answers two upload forms, one for the data and one for the
    // preview; both are read below.
    JSONObject part = api("/attachment/part/add", new JSONObject().put("authToken", token).put("attachmentKey", key)
        .put("typeId", 1).put("fileName", fileName).put("fileSize", data.length).put("preview", true));
    upload(part.getJSONObject("amazonS3Upload"), data);
    upload(part.getJSONObject("previewAmazonS3Upload"), preview);
    // Marked uploaded only after both uploads have returned 204.
    api("/attachment/part/uploaded", new JSONObject().put("authToken", token).put("attachmentKey", key)
        .put("partId", part.getInt("partId")));
    // With no allowed numbers, the list is sent empty.
    JSONArray msisdns = new JSONArray();
    for (long msisdn : allowed) {
      msisdns.put(msisdn);
    }
    api("/attachment/allow/msisdns", new JSONObject().put("authToken", token).put("attachmentKey", key)
        .put("msisdns", msisdns));
    return key;
  }

  /**
   * Another user's device listening on the server's push channel; the data of the events it is
   * sent (pings left out) are collected in the list.
   */
  public static WebSocketClient listen(long msisdn, List<JSONObject> events) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String token = api("/user/login", new JSONObject().put("msisdn", msisdn).put("password", ScreenHelper.PASSWORD))
        .getString("authToken");
    int deviceId = api("/user/device/create", new JSONObject().put("authToken", token).put("os", 0)).getInt("deviceId");
    // The socket URL is the app's sse_url filled with 0, the new device id, the token and the
    // current time, in that order.
    WebSocketClient device = new WebSocketClient(new URI(String.format(Locale.US, app.getString(R.string.sse_url), 0,
        deviceId, token, System.currentTimeMillis()))) {
      @Override
      public void onOpen(ServerHandshake handshake) {
      }

      @Override
      public void onMessage(String frame) {
        try {
          JSONObject event = new JSONObject(frame);
          if (event.has("data")) {
            events.add(new JSONObject(event.getString("data")));
          }
        } catch (JSONException e) {
          throw new IllegalStateException(frame, e);
        }
      }

      @Override
      public void onClose(int code, String reason, boolean remote) {
      }

      @Override
      public void onError(Exception e) {
      }
    };
    // Fails the test unless the handshake completes within 10 seconds.
    assertTrue(device.connectBlocking(10, TimeUnit.SECONDS));
    return device;
  }

  private static JSONObject api(String path, JSONObject request) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    HttpURLConnection connection = (HttpURLConnection) new URL(app.getString(R.string.api_url) + path).openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    try (OutputStream out = connection.getOutputStream()) {
      // apiKey is put into the caller's request object itself before it is sent.
      out.write(request.put("apiKey", app.getString(R.string.api_key)).toString().getBytes(StandardCharsets.UTF_8));
    }
    try (InputStream in = connection.getInputStream()) {
      JSONObject response = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      // The path is the assertion message, so a failure names the call that failed.
      assertEquals(path, 0, response.getInt("errorCode"));
      return response;
    }
  }

  /** Posts the upload form with the file to the server's upload path, as a browser form. */
  private static void upload(JSONObject form, byte[] file) throws Exception {
    String boundary = "form-boundary";
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // Fields go in this order, file last. key, policy and signature come from the form, and a form
    // lacking one throws JSONException.
    for (String field : new String[] {"key", "policy", "signature", "file"}) {
      body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\""
          + (field.equals("file") ? "; filename=\"file\"" : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
      body.write(field.equals("file") ? file : form.getString(field).getBytes(StandardCharsets.UTF_8));
      body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
    // The closing delimiter is the boundary followed by two dashes.
    body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    HttpURLConnection connection = (HttpURLConnection)
        new URL("http://localhost:" + LocalServer.HTTP_PORT + "/s3").openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    try (OutputStream out = connection.getOutputStream()) {
      body.writeTo(out);
    }
    // Only 204 No Content counts as a stored upload.
    assertEquals(204, connection.getResponseCode());
  }

  /** The number as the app keeps it. */
  public static String normalized(long msisdn) {
    return I18n.normalizeMsisdn(msisdn);
  }
}
