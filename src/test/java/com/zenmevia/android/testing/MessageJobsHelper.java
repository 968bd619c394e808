package com.zenmevia.android.testing;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.i18n.I18n;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTelephony;

/**
 * What the message job tests share. Robolectric has no platform message store (the Telephony
 * provider of content://sms, mms and mms-sms): a write to it is recorded as a statement and
 * answered with a new row id, a read answers null; the tests let it answer no rows, or the rows a
 * test sets.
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
        Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
    App.isDefaultSmsApp(app, false);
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
    String digits = sender.replace("+", "");
    pdu.write(digits.length());
    pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
    for (int i = 0; i < digits.length(); i += 2) {
      int low = digits.charAt(i) - '0';
      int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
      pdu.write(high << 4 | low);
    }
    pdu.write(0x00); // protocol identifier
    pdu.write(messageClass < 0 ? 0x08 : 0x18 | messageClass); // UCS-2, with or without class
    for (int value : new int[] {0x42, 0x50, 0x10, 0x21, 0x43, 0x65, 0x00}) {
      pdu.write(value); // service centre time stamp
    }
    byte[] data = text.getBytes(StandardCharsets.UTF_16BE);
    pdu.write(data.length);
    pdu.write(data, 0, data.length);
    return pdu.toByteArray();
  }

  /** The broadcast the radio sends for a received SMS. */
  public static Intent smsIntent(String action, byte[]... pdus) {
    return new Intent(action).putExtra("pdus", (Object[]) pdus).putExtra("format", "3gpp");
  }

  /** Runs the starts of the service that the app asked for, in their order, as the system does. */
  public static <S extends Service> S runStartedService(Class<S> type) {
    ServiceController<S> service = null;
    int startId = 0;
    Intent started;
    while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      if (started.getComponent() != null && type.getName().equals(started.getComponent().getClassName())) {
        service = service == null ? Robolectric.buildService(type, started).create() : service.withIntent(started);
        service.startCommand(0, ++startId);
      }
    }
    assertNotNull(type.getSimpleName() + " was not started", service);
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

  /** Lets every read of the platform's message store (and of other platform stores) answer no rows. */
  public static void emptyMessageStore() {
    RoboCursor none = new RoboCursor();
    none.setResults(new Object[0][]);
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(none);
  }

  /**
   * Lets the platform's message store answer the reads of the URI whose selection holds the text
   * (any read for null) with the rows, and the other reads of the URI with none.
   */
  public static void storeAnswers(Uri uri, String whenSelectionHas, String[] columns, Object[]... rows) {
    RoboCursor cursor = new RoboCursor() {
      @Override
      public void setQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super.setQuery(uri, projection, selection, selectionArgs, sortOrder);
        setResults(whenSelectionHas == null || (selection != null && selection.contains(whenSelectionHas))
            ? rows : new Object[0][]);
        moveToPosition(-1);
      }
    };
    cursor.setColumnNames(Arrays.asList(columns));
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, cursor);
  }

  /** The number as the app keeps it. */
  public static String normalized(long msisdn) {
    return I18n.normalizeMsisdn(msisdn);
  }
}
