/*
 * Tests that the groups sync stores the groups the user belongs to and then broadcasts that it has
 * finished. A second user creates a group containing the registered user through the server. The
 * test runs the started syncs and checks the single group row and the finish broadcast.
 */
package com.zenmevia.android.lib.net.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.zenmevia.android.lib.provider.GroupsProvider;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.testing.SyncTestHelper;
import com.zenmevia.android.testing.SyncTestHelper.OtherDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GroupsSyncActionTest extends AppTestBase {

  @Test
  public void keepsTheGroupsTheUserIsInAndTellsTheScreens() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    long msisdn = SyncTestHelper.registeredDevice();
    // a friend makes a group with the user
    long friend = ScreenHelper.newUser();
    // The group is created on the server as the friend, and the server's groupId is kept to
    // compare with the local row.
    int groupId = new OtherDevice(friend, false).call("/group/create", new JSONObject().put("name", "Climbing")
        .put("msisdns", new JSONArray().put(msisdn))).getInt("groupId");

    SyncTestHelper.runStarted(SyncService.class);

    // Exactly one group row is expected, and its _id is the server's group id, not a locally made
    // one.
    try (Cursor groups = app.getContentResolver().query(GroupsProvider.GroupsSync.getContentUri(), null, null, null, null)) {
      assertEquals(1, groups.getCount());
      groups.moveToFirst();
      assertEquals(groupId, groups.getInt(groups.getColumnIndexOrThrow("_id")));
      assertEquals("Climbing", groups.getString(groups.getColumnIndexOrThrow("name")));
      // users is 2: the creating friend and the registered user.
      assertEquals(2, groups.getInt(groups.getColumnIndexOrThrow("users")));
    }
    boolean told = false;
    // told becomes true if any recorded broadcast carried INTENT_GROUPS_SYNC_FINISHED.
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      told |= "com.zenmevia.android.lib.INTENT_GROUPS_SYNC_FINISHED".equals(intent.getAction());
    }
    assertTrue(told);
  }
}
