/*
 * Marks one number as an available friend and opens the friends list as the drawer does, waiting
 * until the first row has its contact. Tapping that row must start ComposeMessageActivity to the
 * number, the add menu must start GroupCreateActivity, and searching for "(" must empty the list.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.view.FriendsListItemView;
import com.zenmevia.android.lib.view.FriendsListView;
import com.zenmevia.android.testing.ScreenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FriendsListActivityTest extends AppTestBase {


  @Test
  public void listsTheFriendsAndOpensAConversationWithTheOneTapped() throws Exception {
    // The number must be available in FriendsCache before the screen opens so it is listed.
    FriendsCache.setFriendAvailable("+436641234567", true, false);

    // as the drawer's friends entry starts it
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendsListActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    FriendsListActivity activity = Robolectric.buildActivity(FriendsListActivity.class, intent).setup().get();
    ListView list = activity.findViewById(R.id.friendsList);
    // A row can be shown before its contact is set, so the test waits for both the row and its
    // contact.
    ScreenHelper.idleUntil(() -> list.getAdapter().getCount() > 0
        && ((FriendsListView.FriendsListItem) list.getAdapter().getItem(0)).getContact() != null);

    // clickRow finds the row by its text and returns the view it tapped.
    assertTrue(ScreenHelper.clickRow(list, "+436641234567") instanceof FriendsListItemView);
    Intent conversation = shadowOf(activity).getNextStartedActivity();
    assertEquals(ComposeMessageActivity.class.getName(), conversation.getComponent().getClassName());
    // The number is carried as the scheme-specific part of the compose intent's data URI.
    assertEquals("+436641234567", conversation.getData().getSchemeSpecificPart());

    assertTrue(shadowOf(activity).clickMenuItem(R.id.add));
    assertEquals(GroupCreateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    // a searched name is taken as typed, brackets too
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("(", false);
    // The wait ends only when the count reaches zero, since no friend matches a lone opening
    // bracket.
    ScreenHelper.idleUntil(() -> list.getAdapter().getCount() == 0);
  }
}
