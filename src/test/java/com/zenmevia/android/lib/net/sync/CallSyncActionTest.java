/*
 * Tests that the call sync reads the phone's call log and sends its calls to the server, where
 * another device of the same user fetches them. The setup writes one missed call into the call log
 * provider and registers the device. The test then runs the started syncs and reads the call back
 * through the other device's call sync endpoint, checking its number, date and direction.
 */
package com.zenmevia.android.lib.net.sync;

import static org.junit.Assert.assertEquals;

import android.provider.CallLog;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.SyncTestHelper;
import com.zenmevia.android.testing.SyncTestHelper.OtherDevice;

import org.json.JSONArray;
import org.junit.Test;

public class CallSyncActionTest extends AppTestBase {

  @Test
  public void sendsThePhonesCallsToTheUsersOtherDevices() throws Exception {
    long date = System.currentTimeMillis() - 60000;
    // the phone's call log: one missed call
    SyncTestHelper.provider(CallLog.AUTHORITY)
        .add(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID, 5L, CallLog.Calls.NUMBER, "+436642222222",
            CallLog.Calls.DATE, date, CallLog.Calls.DURATION, 0, CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE,
            CallLog.Calls.NEW, 1);
    // Registration comes after the call log is filled, so the syncs it starts already find the
    // call.
    long msisdn = SyncTestHelper.registeredDevice();
    OtherDevice web = new OtherDevice(msisdn, false);

    SyncTestHelper.runStarted(SyncService.class);

    JSONArray calls = web.sync("/user/call/sync");
    assertEquals(1, calls.length());
    assertEquals("+436642222222", calls.getJSONObject(0).getString("address"));
    assertEquals(date, calls.getJSONObject(0).getLong("dateCall"));
    // The missed call, stored with MISSED_TYPE, is sent as incoming.
    assertEquals(true, calls.getJSONObject(0).getBoolean("incoming"));
  }
}
