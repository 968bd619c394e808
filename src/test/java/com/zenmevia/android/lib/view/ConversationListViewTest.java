/*
 * A single Robolectric test walks through the inbox. Two SMS are put into the device store before
 * launch, with fixed dates so that newest-first order is known: "Hello" at 2000 above "See you" at
 * 1000. The splash screen is started with the conversation-list intent, and the inbox is built
 * from the intent it records. The test then checks that a message from another user arrives
 * through the sync and moves to the top, that the search filters by number, and that a row opens
 * its thread. conversation reads each adapter item as a Conversation.
 */
package com.zenmevia.android.lib.view;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessagingTestHelper;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.testing.SyncTestHelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.Telephony;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.ConversationListActivity;
import com.zenmevia.android.lib.activity.MessageListActivity;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.lib.messaging.Conversation;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ConversationListViewTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void theInboxListsTheConversationsNewestFirstTakesInANewOneFindsOneByNumberAndOpensAThread() throws Exception {
    long me = MessagingTestHelper.registeredPhone();
    receivedEarlier("+436991111111", "See you", 1000);
    receivedEarlier("+436992222222", "Hello", 2000);
    // The splash screen is started first, as the launcher would, and it forwards to the inbox;
    // that forwarded intent is taken from the application shadow to build the inbox.
    Robolectric.buildActivity(SplashActivity.class, App.getIntentConversationList(app)).setup();
    ConversationListActivity inbox = Robolectric.buildActivity(ConversationListActivity.class,
        shadowOf(app).getNextStartedActivity()).setup().get();
    ConversationListView list = inbox.findViewById(R.id.conversationList);
    // The list loads in the background, so counts are awaited rather than read once.
    ScreenHelper.idleUntil(() -> list.getAdapter().getCount() == 2);
    assertEquals("Hello", conversation(list, 0).getSnippet());
    assertEquals("See you", conversation(list, 1).getSnippet());

    // a friend writes; the message comes in by the sync and its conversation goes on top
    long friend = ScreenHelper.newUser();
    // The friend's message goes through the server from another device, and the push below makes
    // this phone sync it.
    new SyncTestHelper.OtherDevice(friend, false).call("/user/message/send",
        new JSONObject().put("recipient", me).put("message", "Are you there?"));
    MessagingTestHelper.pushMessagesOutOfSync();
    ScreenHelper.idleUntil(() -> list.getAdapter().getCount() == 3);
    assertEquals("Are you there?", conversation(list, 0).getSnippet());

    // the search finds a conversation by its number
    Toolbar toolbar = inbox.findViewById(R.id.toolbar);
    SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
    // Setting the query without submitting it is enough to filter the list down to the one
    // conversation with that number.
    search.setQuery("+436992222222", false);
    ScreenHelper.idleUntil(() -> list.getAdapter().getCount() == 1);
    assertEquals("Hello", conversation(list, 0).getSnippet());

    // The click passes no view, only position 0 and its item id, which is enough for the list's
    // click handling to start the thread.
    list.performItemClick(null, 0, list.getAdapter().getItemId(0));
    Intent thread = shadowOf(app).getNextStartedActivity();
    assertEquals(MessageListActivity.class.getName(), thread.getComponent().getClassName());
    // The started thread screen must receive the thread id of the tapped conversation.
    assertEquals(conversation(list, 0).getThreadId(), thread.getLongExtra("threadId", 0));
  }

  /** A message that was in the device's store before the app shows it. */
  private void receivedEarlier(String address, String body, long date) {
    ContentValues values = new ContentValues();
    values.put(Telephony.Sms.ADDRESS, address);
    values.put(Telephony.Sms.BODY, body);
    values.put(Telephony.Sms.DATE, date);
    values.put(Telephony.Sms.READ, 1);
    app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
  }

  private static Conversation conversation(ConversationListView list, int position) {
    return (Conversation) list.getAdapter().getItem(position);
  }
}
