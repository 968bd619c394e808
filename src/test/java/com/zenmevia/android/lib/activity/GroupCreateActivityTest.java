/*
 * A test that goes through the backend: it signs in a fresh user, creates a second user and marks
 * them as an available friend in FriendsCache before the create-group screen is built. It then
 * types a name, checks the friend's row and confirms. After the activity finishes, it follows the
 * started conversation intent back to the local group row and asks the server for the group's
 * members.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.api.GroupEndpoint;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.api.domain.group.Group;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class GroupCreateActivityTest extends AppTestBase {


  @Test
  public void createsTheGroupWithTheCheckedFriendOnTheServerAndOpensItsConversation() throws Exception {
    ScreenHelper.signInNewUser();
    long friend = ScreenHelper.newUser();
    // The cache and the member list key their rows by the normalized form of the number, so both
    // calls normalize the same long.
    FriendsCache.setFriendAvailable(I18n.normalizeMsisdn(friend), true, false);

    Intent intent = App.getIntentCreateGroup(RuntimeEnvironment.getApplication());
    GroupCreateActivity activity = Robolectric.buildActivity(GroupCreateActivity.class, intent).setup().get();
    EditText name = activity.findViewById(R.id.groupName);
    name.setText("Climbing");
    ListView members = activity.findViewById(R.id.groupMembers);
    ScreenHelper.clickRow(members, I18n.normalizeMsisdn(friend));
    // The enabled check confirms the precondition for the click that follows.
    assertTrue(activity.findViewById(R.id.ok).isEnabled());
    activity.findViewById(R.id.ok).performClick();
    // Creating the group runs off the main thread, and the activity finishes only when it is done;
    // waiting here orders the later checks after it.
    ScreenHelper.idleUntil(activity::isFinishing);

    Intent conversation = shadowOf(activity).getNextStartedActivity();
    assertEquals(ComposeMessageActivity.class.getName(), conversation.getComponent().getClassName());
    // The conversation intent's data URI carries the group address as its scheme-specific part,
    // and the contact manager maps that address back to the group id.
    String address = conversation.getData().getSchemeSpecificPart();
    int groupId = App.getContactManager().getGroupId(address);
    Group group = GroupsUtil.getGroup(activity, groupId);
    assertEquals("Climbing", group.getName());
    // The local count is 2, the creator plus the checked friend, while the server's member list
    // holds only the friend.
    assertEquals(2, group.getUsers());
    assertArrayEquals(new long[] {friend}, GroupEndpoint.getUsers(groupId).getMsisdns());
  }
}
