/*
 * Checks that the navigation drawer's invite entry opens a dialog listing apps that take shared
 * plain text. It also checks that choosing the mail app sends the invitation text and subject. A
 * fake mail activity is registered with the package manager before the inbox is built, and then
 * the drawer item is clicked. Each row of the dialog's list is clicked in turn until a started
 * intent targets that mail component.
 */
package com.zenmevia.android.lib.dialog;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.ConversationListActivity;
import com.zenmevia.android.testing.PushHelper;
import com.zenmevia.android.theme.adapter.BaseNavigationDrawerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ShareDialogTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Depth-first search of the view tree for the first ListView, returning null when there is none.
   * The dialog's list sits somewhere inside its decor view.
   */
  private static ListView list(View view) {
    if (view instanceof ListView) {
      return (ListView) view;
    }
    // The loop condition also guards the cast, so a plain View ends the search at once with no
    // children visited.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      ListView found = list(((ViewGroup) view).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  @Test
  public void theDrawersInviteEntrySendsTheInvitationTextWithTheChosenApp() {
    App.getAccountPreferences().setMsisdnPassword("+4366012345678", "secret");
    App.getAccountPreferences().setDeviceId(7);
    PushHelper.defaultSmsAppWithPermissions();
    // a mail app on the phone that takes shared text
    ComponentName mail = new ComponentName("com.android.email", "com.android.email.Compose");
    // Registering the activity with an ACTION_SEND filter for text/plain in the default category
    // lets package manager queries for shared text return it.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
    IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    try {
      filter.addDataType("text/plain");
    } catch (IntentFilter.MalformedMimeTypeException e) {
      // Turns the checked exception into a test failure, so the method needs no throws clause.
      throw new AssertionError(e);
    }
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);

    ConversationListActivity inbox = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
    ListView drawer = inbox.findViewById(R.id.drawerList);
    for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
      Object item = drawer.getAdapter().getItem(i);
      // Rows of other types are skipped before the cast and the title comparison.
      if (item instanceof BaseNavigationDrawerAdapter.Item
          && inbox.getString(R.string.navigation_drawer_item_invite_friends).equals(((BaseNavigationDrawerAdapter.Item) item).getText())) {
        // The row view from getView is passed because performItemClick hands it on to the
        // listener. The loop keeps going after a match, so each matching row is clicked.
        drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
      }
    }

    // Drops whatever the inbox has started, so each intent popped below comes from a row click in
    // the dialog.
    shadowOf(app).clearNextStartedActivities();
    ListView apps = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    for (int i = 0; i < apps.getAdapter().getCount(); i++) {
      // Each click may start an activity. Intents for other apps have a different component and
      // are passed over, and a row that starts nothing gives null.
      apps.performItemClick(apps.getAdapter().getView(i, null, apps), i, i);
      Intent share = shadowOf(app).getNextStartedActivity();
      if (share != null && mail.equals(share.getComponent())) {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.feedback_share_dialog_item_email_text), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(app.getString(R.string.feedback_share_dialog_item_email_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        return;
      }
    }
    // Reached only when no row started the registered mail component.
    throw new AssertionError("the mail app is not offered");
  }
}
