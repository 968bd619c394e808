/*
 * Robolectric tests of the message list screen run against a scripted message store.
 * MessageJobsHelper.storeAnswers sets what queries on a URI return, and storeInserts and
 * storeUpdates record what the app writes. The @Before method delivers an SMS as the default SMS
 * app, first through the broadcast and then SmsReceiverService, and waits for its insert. It then
 * scripts thread 7 with that received message (id 1) and an earlier sent answer (id 2) and opens
 * the screen. open replaces controller, screen and list, so tests that reopen work with the new
 * screen. act checks the received message to start the action mode and taps one action;
 * MessageSyncUtil.getMessage shows what the sync side holds.
 */
package com.zenmevia.android.lib.view;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessageJobsHelper;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.provider.Telephony;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.CropImageActivity;
import com.zenmevia.android.lib.activity.MessageListActivity;
import com.zenmevia.android.lib.activity.preference.PreferencesActivity;
import com.zenmevia.android.lib.dialog.CreditDialog;
import com.zenmevia.android.lib.dialog.WallpaperDialog;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.SmsReceiverService;
import com.zenmevia.android.lib.net.api.GroupEndpoint;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.lib.util.MessageSyncUtil;
import com.zenmevia.android.lib.util.ics.IcsUtil;
import com.zenmevia.api.domain.group.Group;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The toast shadow lets the details test read the view of the latest toast.
 */
@Config(shadows = MessageJobsHelper.ToastShadow.class)
public class MessageListViewTest extends AppTestBase {

  /**
   * The same sender is used for the delivered message and for the scripted rows, so the rows match
   * what was delivered.
   */
  private static final String SENDER = "+436601234567";

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * controller, screen and list are reassigned by every open, so they always refer to the most
   * recently opened thread.
   */
  private ActivityController<MessageListActivity> controller;

  private MessageListActivity screen;

  private MessageListView list;

  /** A received SMS and an answer in thread 7, and the thread open on its screen. */
  @Before
  public void threadWithAReceivedSms() throws Exception {
    MessageJobsHelper.signInDefaultSmsApp();
    // The thread id lookup answers 7, so the delivered SMS is filed into thread 7.
    MessageJobsHelper.storeAnswers("content://mms-sms/threadID", null, MessageJobsHelper.row("_id", 7L));
    app.sendOrderedBroadcast(MessageJobsHelper.smsIntent(Telephony.Sms.Intents.SMS_DELIVER_ACTION,
        MessageJobsHelper.deliverPdu(SENDER, "Hello there", -1)), null);
    // Idling the main looper runs the broadcast receiver, which starts the service that the next
    // line runs by hand.
    shadowOf(Looper.getMainLooper()).idle();
    MessageJobsHelper.runStartedService(SmsReceiverService.class);
    ScreenHelper.idleUntil(() -> !MessageJobsHelper.storeInserts(Telephony.Sms.CONTENT_URI).isEmpty());
    // what the store holds now
    long now = System.currentTimeMillis();
    // This mirrors the insert as a received SMS (type 1) with id 1; the answer below is a sent SMS
    // (type 2) one minute older.
    ContentValues message = MessageJobsHelper.row("_id", 1L, "thread_id", 7L, "address", SENDER, "date", now,
        "body", "Hello there", "read", 1, "seen", 1, "type", 1, "locked", 0, "transport_type", "sms");
    MessageJobsHelper.storeAnswers("content://mms-sms/conversations", null, MessageJobsHelper.row("_id", 7L,
        "date", now, "read", 1, "message_count", 1, "snippet", "Hello there", "snippet_cs", 0, "recipient_ids", "1"));
    MessageJobsHelper.storeAnswers("content://mms-sms/canonical-address", null, MessageJobsHelper.row("_id", 1L,
        "address", SENDER));
    // and an answer sent before
    ContentValues answer = MessageJobsHelper.row("_id", 2L, "thread_id", 7L, "address", SENDER, "date", now - 60000,
        "body", "See you at noon", "read", 1, "seen", 1, "type", 2, "locked", 0, "transport_type", "sms");
    // Querying thread 7 returns both rows, so the screen shows two messages.
    MessageJobsHelper.storeAnswers("content://mms-sms/conversations/7", null, message, answer);
    open();
  }

  /** Opens the thread, as the launcher hands on its extras, and waits for its messages. */
  private void open() throws InterruptedException {
    // Opens thread 7 and expects the two messages scripted in @Before.
    open(7, 2);
  }

  private void open(long threadId, int messages) throws InterruptedException {
    Conversation thread = new Conversation();
    thread.setThreadId(threadId);
    controller = Robolectric.buildActivity(MessageListActivity.class,
        App.getIntentMessageList(app, thread, null).setClass(app, MessageListActivity.class)).setup();
    screen = controller.get();
    list = screen.findViewById(R.id.messageList);
    // Waits for the adapter to exist and hold the expected number of messages, since loading
    // happens in the background.
    ScreenHelper.idleUntil(() -> list.getAdapter() != null && shown().size() == messages);
  }

  /** The texts the list shows. */
  private List<String> shown() {
    // Only SmsMmsMessage items are collected, so items of other types in the adapter don't count
    // toward the messages.
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (list.getAdapter().getItem(i) instanceof SmsMmsMessage) {
        texts.add(((SmsMmsMessage) list.getAdapter().getItem(i)).getBody());
      }
    }
    return texts;
  }

  /** Checks the received message in the list (the action mode starts) and taps the action. */
  private void act(int action) {
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof SmsMmsMessage && "Hello there".equals(((SmsMmsMessage) item).getBody())) {
        // Checking an item is what starts the action mode and fills the contextual menu.
        list.setItemChecked(i, true);
      }
    }
    IcsUtil.ContextualActionListener actions = list.getContextualActionListener();
    MenuItem item = actions.getMenu().findItem(action);
    // The action must be visible for the checked message; after a lock, for example, the unlock
    // action must be offered.
    assertTrue(item.isVisible());
    actions.onActionItemClicked(item);
    // Runs the work posted by the action before the test checks its effects.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void aLockedMessageIsLockedInTheStoreAndForTheSyncThenUnlocked() throws Exception {
    act(R.id.lockMessage);
    // Locking writes the locked flag to the message's URI; the first recorded update carries
    // locked = 1, and the sync copy is locked too.
    ScreenHelper.idleUntil(() -> !MessageJobsHelper.storeUpdates(Uri.parse("content://sms/1")).isEmpty());
    assertEquals(1, (int) MessageJobsHelper.storeUpdates(Uri.parse("content://sms/1")).get(0).getAsInteger("locked"));
    assertTrue(MessageSyncUtil.getMessage(app, 1, 0).getLocked());

    act(R.id.unlockMessage);
    // Unlocking adds a second update to the same URI, with locked = 0.
    ScreenHelper.idleUntil(() -> MessageJobsHelper.storeUpdates(Uri.parse("content://sms/1")).size() == 2);
    assertEquals(0, (int) MessageJobsHelper.storeUpdates(Uri.parse("content://sms/1")).get(1).getAsInteger("locked"));
    assertFalse(MessageSyncUtil.getMessage(app, 1, 0).getLocked());
  }

  @Test
  public void deletingTheThreadFromTheMenuDeletesItForTheSyncAndClosesTheScreen() throws Exception {
    Toolbar toolbar = screen.findViewById(R.id.toolbar);
    assertTrue(toolbar.getMenu().performIdentifierAction(R.id.deleteThread, 0));
    // Deleting a thread asks first; the positive button confirms it.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    ScreenHelper.idleUntil(screen::isFinishing);
    // The whole conversation URI of thread 7 is deleted, not each message separately.
    assertTrue(shadowOf(app.getContentResolver()).getDeletedUris()
        .contains(Uri.parse("content://mms-sms/conversations/7")));
    // not on the server yet, so it leaves the sync queue
    assertNull(MessageSyncUtil.getMessage(app, 1, 0));
  }

  @Test
  public void deletingAGroupThreadWithTheBoxTickedAlsoLeavesTheGroup() throws Exception {
    long member = ScreenHelper.newUser();
    int groupId = GroupEndpoint.create("Climbing", new long[] {member}).getGroupId();
    // as the groups sync stores it
    GroupsUtil.insertGroup(app, groupId, "Climbing", 2);
    // The conversation query with selection "_id=8" answers with thread 8, whose recipient 2 maps
    // below to the group's address, so the screen treats it as a group thread.
    MessageJobsHelper.storeAnswers("content://mms-sms/conversations", "_id=8", MessageJobsHelper.row("_id", 8L,
        "date", System.currentTimeMillis(), "read", 1, "message_count", 1, "snippet", "Hi", "snippet_cs", 0,
        "recipient_ids", "2"));
    MessageJobsHelper.storeAnswers("content://mms-sms/canonical-address/2", null, MessageJobsHelper.row("_id", 2L,
        "address", App.getContactManager().getAddressFromGroupId(groupId)));
    MessageJobsHelper.storeAnswers("content://mms-sms/conversations/8", null, MessageJobsHelper.row("_id", 3L,
        "thread_id", 8L, "address", "+" + member, "date", System.currentTimeMillis(), "body", "Hi", "read", 1,
        "type", 1, "transport_type", "sms"));
    // Opens thread 8 with its single scripted message.
    open(8, 1);

    Toolbar toolbar = screen.findViewById(R.id.toolbar);
    assertTrue(toolbar.getMenu().performIdentifierAction(R.id.deleteThread, 0));
    AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
    // The delete question carries a checkbox; ticking it also leaves the group.
    checkBox(question.getWindow().getDecorView()).setChecked(true);
    question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    // Both effects run in the background: the screen finishing and the local group row removed.
    ScreenHelper.idleUntil(() -> screen.isFinishing() && GroupsUtil.getGroup(app, groupId) == null);
    assertTrue(shadowOf(app.getContentResolver()).getDeletedUris()
        .contains(Uri.parse("content://mms-sms/conversations/8")));
    // The server no longer lists the group among the user's groups.
    for (Group group : GroupEndpoint.getGroups().getGroups()) {
      assertNotEquals(groupId, group.getGroupId());
    }
  }

  /**
   * Depth-first search for the first CheckBox in a view tree, returning null when there is none.
   */
  private static CheckBox checkBox(View view) {
    if (view instanceof CheckBox) {
      return (CheckBox) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      CheckBox found = checkBox(((ViewGroup) view).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  @Test
  public void aDeletedMessageLeavesTheStoreAndTheList() throws Exception {
    act(R.id.deleteMessage);
    // Deleting a message asks first; confirming removes it.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    // Only the sent answer is left in the list.
    ScreenHelper.idleUntil(() -> shown().equals(List.of("See you at noon")));
    assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(Uri.parse("content://sms/1")));
    assertNull(MessageSyncUtil.getMessage(app, 1, 0));
  }

  @Test
  public void aMessageIsCopiedForwardedPutBackForResendingAndShownWithItsDetails() throws Exception {
    act(R.id.copyMessage);
    ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
    assertEquals("Hello there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    act(R.id.forwardMessage);
    Intent forward = shadowOf(app).getNextStartedActivity();
    // Forwarding passes the text in the "sms_body" extra of the started intent.
    assertEquals("Hello there", forward.getStringExtra("sms_body"));

    // to send again: into the thread's editor
    act(R.id.resendMessage);
    // Resending doesn't send: it puts the text back into this thread's editor.
    assertEquals("Hello there", ((EditText) screen.findViewById(R.id.editor)).getText().toString());

    act(R.id.showDetails);
    // The details appear as a toast, and their type field names the message as an SMS.
    TextView type = ShadowToast.getLatestToast().getView().findViewById(R.id.type);
    assertEquals(app.getString(R.string.message_detail_type_sms), type.getText().toString());
  }

  @Test
  public void aSearchShowsTheMessagesWithTheTextUntilItIsClosed() throws Exception {
    Toolbar toolbar = screen.findViewById(R.id.toolbar);
    SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
    List<String> before = shown();
    search.setIconified(false);
    // The query "NOON" matches "See you at noon", so matching ignores case, and the received
    // message is filtered out.
    search.setQuery("NOON", true);
    ScreenHelper.idleUntil(() -> shown().equals(List.of("See you at noon")));

    // Clearing the query and closing the search view brings both messages back.
    search.setQuery("", false);
    search.setIconified(true);
    ScreenHelper.idleUntil(() -> shown().size() == 2);
    // in the order they had before the search
    assertEquals(before, shown());
  }

  @Test
  public void theSignatureAloneIsNoDraftButATypedTextIsKeptAndShownAgain() throws Exception {
    // The signature is set before reopening, so the new screen's editor starts with it.
    App.getAccountPreferences().setSignature("Anna", false);
    open();
    EditText editor = screen.findViewById(R.id.editor);
    // The editor starts with a newline and then the signature, leaving the first line free for
    // typing.
    assertEquals("\nAnna", editor.getText().toString());
    // Pausing with only the signature in the editor must not store a draft.
    controller.pause();
    assertTrue(MessageJobsHelper.storeInserts(Telephony.Sms.CONTENT_URI).stream()
        .noneMatch(values -> values.getAsInteger(Telephony.Sms.TYPE) == Telephony.Sms.MESSAGE_TYPE_DRAFT));

    controller.resume();
    editor.setText("Half a thought");
    // Pausing with typed text inserts a draft row for thread 7.
    controller.pause();
    ContentValues draft = MessageJobsHelper.storeInserts(Telephony.Sms.CONTENT_URI).stream()
        .filter(values -> values.getAsInteger(Telephony.Sms.TYPE) == Telephony.Sms.MESSAGE_TYPE_DRAFT).findFirst().get();
    assertEquals("Half a thought", draft.getAsString(Telephony.Sms.BODY));
    assertEquals(7, (long) draft.getAsLong(Telephony.Sms.THREAD_ID));

    // the store holds it now; the thread opened again shows it in the editor
    draft.put("_id", 3L);
    MessageJobsHelper.storeAnswers("content://sms/draft", "thread_id=7", draft);
    open();
    assertEquals("Half a thought", ((EditText) screen.findViewById(R.id.editor)).getText().toString());
  }

  @Test
  public void theCreditOfTheAccountIsShownAndAnUnknownVoucherIsRefused() throws Exception {
    // what the menu's credit item opens (CreditUtil.showCredit) for the app's own connector; the
    // item shows only once the connector registry holds that connector, which nothing here loads
    CreditDialog credit = new CreditDialog(screen);
    credit.show();
    // shown once the server answered with the balance of the new account (the app's background
    // tasks run one after another, so the balance may wait for the thread's own tasks first)
    for (int i = 0; i < 3 && !credit.isShowing(); i++) {
      try {
        ScreenHelper.idleUntil(credit::isShowing);
      } catch (AssertionError stillWaiting) {
        // once more
      }
    }
    assertTrue(credit.isShowing());
    // A new account has a balance of 0, formatted as a price.
    assertEquals(app.getString(R.string.credit_dialog_credit_text, I18n.formatPrice(0)),
        ((TextView) credit.findViewById(R.id.credit_info)).getText().toString());

    ((EditText) credit.findViewById(R.id.token)).setText("NOSUCHVOUCHER");
    credit.findViewById(R.id.redeem).performClick();
    ScreenHelper.idleUntil(() -> app.getString(R.string.alert_payment_token_invalid_text)
        .equals(ScreenHelper.latestAlertMessage()));
  }

  @Test
  public void aPictureCroppedFromTheAppearanceSettingsBecomesTheThreadsWallpaperUntilTheDefaultIsChosen() throws Exception {
    File picture = new File(app.getCacheDir(), "picked.png");
    try (FileOutputStream out = new FileOutputStream(picture)) {
      // A 60 by 40 PNG in the cache directory stands as the picked picture.
      Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // the drawer's appearance settings, their wallpaper row offers the picture picker
    Activity settings = Robolectric.buildActivity(PreferencesActivity.class,
        App.getIntentPreferences(app, R.xml.preferences_appearance)).setup().get();
    // The wallpaper dialog's set button starts the picture picker for a result with request code
    // 1.
    wallpaperDialog(settings).findViewById(R.id.setWallpaperButton).performClick();
    ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
    assertEquals(1, picker.requestCode);
    // Handing back the picture's file URI starts the crop screen, which is built from the recorded
    // intent.
    shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class,
        shadowOf(settings).getNextStartedActivity()).setup().get();
    // Saving the crop stores the wallpaper; after idling, the thread screen opened in @Before
    // shows it as a bitmap background.
    assertTrue(shadowOf(crop).clickMenuItem(R.id.save));
    shadowOf(Looper.getMainLooper()).idle();
    View container = screen.findViewById(R.id.container);
    assertTrue(container.getBackground() instanceof BackgroundBitmapDrawable);

    // Choosing the default turns the wallpaper setting off and removes the bitmap background from
    // the open thread.
    wallpaperDialog(settings).findViewById(R.id.defaultButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(App.getAccountPreferences().isWallpaperActivated());
    assertFalse(container.getBackground() instanceof BackgroundBitmapDrawable);
  }

  /**
   * Finds the appearance PreferenceFragment in the settings container, clicks its "wallpaper"
   * preference as a tap would, and returns the dialog that click shows.
   */
  private WallpaperDialog wallpaperDialog(Activity settings) {
    PreferenceFragment appearance = (PreferenceFragment) settings.getFragmentManager()
        .findFragmentById(com.zenmevia.android.theme.R.id.container);
    appearance.onPreferenceTreeClick(appearance.getPreferenceScreen(), appearance.findPreference("wallpaper"));
    return (WallpaperDialog) ShadowDialog.getLatestDialog();
  }
}
