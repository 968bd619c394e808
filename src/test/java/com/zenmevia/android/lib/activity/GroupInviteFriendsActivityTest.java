/*
 * Creates a group with one member on the server, mirrors it as a local row counting two users, and
 * marks a third user as an available friend. It then opens the invite screen through its static
 * starter, checks the friend and waits for the activity to finish. Finally it compares the
 * server's member list and the local user count.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.GroupEndpoint;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.testing.ScreenHelper;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GroupInviteFriendsActivityTest extends AppTestBase {


  @Test
  public void invitesTheCheckedFriendIntoTheGroupAndCountsThemAsMember() throws Exception {
    ScreenHelper.signInNewUser();
    long member = ScreenHelper.newUser();
    long friend = ScreenHelper.newUser();
    int groupId = GroupEndpoint.create("Climbing", new long[] {member}).getGroupId();
    // A bare Activity launches the screen, so the intent that startActivity builds can be read
    // back from its shadow.
    Activity sheetHost = Robolectric.buildActivity(Activity.class).setup().get();
    // The local count 2 is the signed-in user plus member; a successful invite raises it to 3.
    GroupsUtil.insertGroup(sheetHost, groupId, "Climbing", 2);
    FriendsCache.setFriendAvailable(I18n.normalizeMsisdn(friend), true, false);

    // as the group's contact sheet opens it
    GroupInviteFriendsActivity.startActivity(sheetHost, groupId);
    Intent intent = shadowOf(sheetHost).getNextStartedActivity();
    GroupInviteFriendsActivity activity = Robolectric.buildActivity(GroupInviteFriendsActivity.class, intent).setup().get();
    ListView friends = activity.findViewById(R.id.friendsList);
    ScreenHelper.clickRow(friends, I18n.normalizeMsisdn(friend));
    activity.findViewById(R.id.invite).performClick();
    // The invite goes to the server off the main thread; the activity finishes once it is done.
    ScreenHelper.idleUntil(activity::isFinishing);

    long[] members = GroupEndpoint.getUsers(groupId).getMsisdns();
    // Both arrays are sorted and compared as strings, so the order the server returns does not
    // matter, and a mismatch prints both lists.
    Arrays.sort(members);
    long[] expected = {member, friend};
    Arrays.sort(expected);
    assertEquals(Arrays.toString(expected), Arrays.toString(members));
    assertEquals(3, GroupsUtil.getGroup(activity, groupId).getUsers());
  }
}
