/*
 * Covers the inbox as the launcher opens it: SplashActivity gets the conversation-list intent, and
 * the activity it starts is then built. Every test starts signed in as the default SMS app with
 * the listed permissions, then varies the device id and any stored CRM message. With a device id
 * nothing else is started. Without one, CreateDeviceActivity is started unless no_device_create is
 * set. A stored CRM message is shown by DialogContainerActivity either when the inbox opens or
 * only once a thread opens, depending on its display event.
 */
package com.zenmevia.android.lib.activity;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessageStoreProvider;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageNotification;
import com.zenmevia.android.lib.net.socket.event.CrmMessageEvent;
import com.zenmevia.android.lib.util.CrmMessagePreferences;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

public class ConversationListActivityTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void signedInDefaultSmsApp() {
    App.getAccountPreferences().setMsisdnPassword("+4366012345678", "secret");
    // Being the default SMS package with these permissions lets the first test expect no other
    // screen to be started.
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS,
        Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS,
        Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }


  /** The inbox as the launcher opens it. */
  private ConversationListActivity openFromLauncher() {
    // SplashActivity decides where to go; the activity start it records is built here because
    // Robolectric records starts but does not run them.
    Robolectric.buildActivity(SplashActivity.class, App.getIntentConversationList(app)).setup();
    Intent intent = shadowOf(app).getNextStartedActivity();
    return Robolectric.buildActivity(ConversationListActivity.class, intent).setup().get();
  }

  /** A CRM message the server pushed, stored for its display event. */
  private void storeCrmMessage(int displayEvent) {
    CrmMessageEvent event = new CrmMessageEvent();
    // The same number serves as message id and display event; the tests pass 2 for a message shown
    // at the inbox's start and 3 for one that waits for a thread.
    event.setCrmMessageId(displayEvent);
    event.setMessage("Our new version is out");
    event.setDisplayEvent(displayEvent);
    CrmMessagePreferences.saveMessage(app, event);
  }

  @Test
  public void showsTheListWithTheDrawerAndTheNewMessageButtonOpensTheComposeScreen() {
    // With a device id stored, opening the inbox starts no device registration.
    App.getAccountPreferences().setDeviceId(7);
    ConversationListActivity inbox = openFromLauncher();

    assertNotNull(inbox.findViewById(R.id.conversationList));
    ListView drawer = inbox.findViewById(R.id.drawerList);
    // The first item after the header views is expected to be the account entry.
    assertEquals(inbox.getString(R.string.navigation_drawer_item_account), ((com.zenmevia.android.theme.adapter.BaseNavigationDrawerAdapter.Item)
        drawer.getAdapter().getItem(drawer.getHeaderViewsCount())).getText());
    assertFalse(inbox.isFinishing());
    // nothing else took over: no welcome, default app, permission or device screen
    assertNull(shadowOf(app).getNextStartedActivity());

    inbox.findViewById(R.id.newMessageButton).performClick();
    assertEquals(ComposeMessageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void aThreadWithoutSnippetIsListedBesideTheOthers() throws Exception {
    App.getAccountPreferences().setDeviceId(7);
    // The store provider is installed before the inserts so the Telephony URIs below have
    // somewhere to write.
    MessageStoreProvider.install();
    ContentValues sms = new ContentValues();
    sms.put(Telephony.Sms.ADDRESS, "+436991111111");
    sms.put(Telephony.Sms.BODY, "See you at 5");
    sms.put(Telephony.Sms.DATE, 1000);
    app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, sms);
    // a group MMS of text alone, without subject: its thread has no snippet
    ContentValues mms = new ContentValues();
    // Two recipients give one group thread, and the MMS is filed under it.
    mms.put(Telephony.Mms.THREAD_ID, Telephony.Threads.getOrCreateThreadId(app, Set.of("+436992222222", "+436993333333")));
    mms.put(Telephony.Mms.MESSAGE_TYPE, 132);
    mms.put(Telephony.Mms.TEXT_ONLY, 1);
    app.getContentResolver().insert(Telephony.Mms.Inbox.CONTENT_URI, mms);

    ListView list = openFromLauncher().findViewById(R.id.conversationList);
    // The list fills asynchronously, so the test waits until both threads are shown.
    ScreenHelper.idleUntil(() -> list.getAdapter().getCount() == 2);
    // Rows are checked by position: the MMS thread at 0 with an empty snippet, the SMS thread at 1
    // with its body.
    assertEquals("", snippetShown(list, 0));
    assertEquals("See you at 5", snippetShown(list, 1));
  }

  /** The snippet the row at the position shows. */
  private static String snippetShown(ListView list, int position) {
    // A fresh row view from the adapter, so the check does not need the list to be laid out.
    View row = list.getAdapter().getView(position, null, list);
    return ((TextView) row.findViewById(R.id.text)).getText().toString();
  }

  @Test
  public void anAccountWithoutDeviceRegistersThisPhoneUnlessTheLoginDidAlready() {
    // No device id is stored here, so opening from the launcher is expected to start
    // CreateDeviceActivity.
    openFromLauncher();
    Intent createDevice = shadowOf(app).getNextStartedActivity();
    assertEquals(CreateDeviceActivity.class.getName(), createDevice.getComponent().getClassName());
    // The default is true, so the check also fails when the force extra is missing; the launcher
    // path registers without forcing.
    assertFalse(createDevice.getBooleanExtra("force", true));

    // the login screens open the list with no_device_create and register the device themselves
    Intent afterLogin = App.getIntentConversationList(app);
    // With this extra set, the list is expected to start nothing.
    afterLogin.putExtra("no_device_create", true);
    Robolectric.buildActivity(SplashActivity.class, afterLogin).setup();
    Robolectric.buildActivity(ConversationListActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void theCrmNotificationsActionIsCarriedOutOnceTheListIsShown() {
    App.getAccountPreferences().setDeviceId(7);
    CrmMessageEvent event = new CrmMessageEvent();
    event.setCrmMessageId(1);
    event.setMessageType(2);
    event.setTitle("Offer");
    event.setMessage("http://localhost:8787/offer");
    CrmMessagePreferences.saveMessage(app, event);
    MessageNotification.showCrmNotification(app, event);
    // The notification posted under id 7602 is looked up, and its PendingIntent's saved intent is
    // replayed the way a tap would deliver it.
    Intent fromNotification = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(7602).contentIntent).getSavedIntent();

    Robolectric.buildActivity(SplashActivity.class, fromNotification).setup();
    // Building the splash screen and then the list carries the notification's extras into the
    // inbox, which carries out the action.
    Robolectric.buildActivity(ConversationListActivity.class, shadowOf(app).getNextStartedActivity()).setup();

    // a URL message opens in the app's browser
    Intent browser = shadowOf(app).getNextStartedActivity();
    assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
    // With message type 2, the message text is passed to the browser as its data URI.
    assertEquals("http://localhost:8787/offer", browser.getDataString());
  }

  @Test
  public void aCrmMessageForTheAppsStartIsShownWhenTheInboxOpensAndItsViewReported() throws Exception {
    ScreenHelper.signInNewUser();
    App.getAccountPreferences().setDeviceId(7);
    storeCrmMessage(2);
    openFromLauncher();

    Intent dialog = shadowOf(app).getNextStartedActivity();
    // Display event 2 makes the inbox start the dialog container for a CRM message as soon as it
    // opens.
    assertEquals(DialogContainerActivity.DialogType.CRM_MESSAGE, dialog.getSerializableExtra("dialog_type"));
    Robolectric.buildActivity(DialogContainerActivity.class, dialog).setup();
    // the server took the view
    ScreenHelper.idleUntil(() -> CrmMessagePreferences.getMessage(app).isViewSent());
  }

  @Test
  public void aCrmMessageForAThreadWaitsUntilAThreadIsOpened() {
    App.getAccountPreferences().setDeviceId(7);
    storeCrmMessage(3);
    openFromLauncher();
    // Display event 3: opening the inbox starts nothing.
    assertNull(shadowOf(app).getNextStartedActivity());

    Conversation thread = new Conversation();
    thread.setThreadId(42);
    // The message-list intent is redirected with setClass to MessageListActivity so it can be
    // built directly; opening that thread then starts the waiting CRM dialog.
    Robolectric.buildActivity(MessageListActivity.class, App.getIntentMessageList(app, thread, null).setClass(app, MessageListActivity.class)).setup();
    assertEquals(DialogContainerActivity.DialogType.CRM_MESSAGE, shadowOf(app).getNextStartedActivity().getSerializableExtra("dialog_type"));
  }
}
