/*
 * Checks that the compose screen's recipients field suggests group chats when the typed text
 * starts a word of the group's name, in any case, and that committing a suggestion makes that
 * group's address the only valid recipient. The test sets up the message store, the default-SMS
 * permissions and a signed-in user. It then inserts two groups, opens the compose screen as a new
 * message and types into the field. It waits for the filter to settle before committing the first
 * entry of the drop-down.
 */
package com.zenmevia.android.lib.view;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.inputmethod.CompletionInfo;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.ComposeMessageActivity;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.testing.MessageStoreProvider;
import com.zenmevia.android.testing.PushHelper;
import com.zenmevia.android.testing.ScreenHelper;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RecipientsEditorViewTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  /** Types at the cursor, as the keyboard does. */
  private static void type(RecipientsEditorView field, String text) {
    // Editing the field's Editable in place runs its text watchers, which start the filtering, as
    // a key press would.
    field.getText().insert(field.getSelectionEnd(), text);
  }

  @Test
  public void theRecipientsFieldSuggestsTheGroupChatsByNameAndTakesTheOnePicked() throws Exception {
    MessageStoreProvider.install();
    PushHelper.defaultSmsAppWithPermissions();
    ScreenHelper.signInNewUser();
    GroupsUtil.insertGroup(app, 4712, "Climbing Club", 3);
    GroupsUtil.insertGroup(app, 4713, "Chess", 2);

    // as the inbox's new-message button opens it
    ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
        App.getIntentComposeMessage(app, null, null)).setup().get();
    RecipientsEditorView recipients = compose.findViewById(R.id.recipientsEditor);

    // a word of the name, at its start, in any case
    recipients.requestFocus();
    type(recipients, "clu");
    // Filtering finishes off the calling thread, so the test waits for the count. "clu" starts the
    // word "Club" of "Climbing Club", with case ignored, but no word of "Chess", so exactly one
    // suggestion remains.
    ScreenHelper.idleUntil(() -> recipients.getAdapter().getCount() == 1);
    // picked from the list of suggestions
    recipients.showDropDown();
    // AutoCompleteTextView picks the entry at the CompletionInfo's position, so position 0 is the
    // single suggestion; the id and text arguments play no part here.
    recipients.onCommitCompletion(new CompletionInfo(0, 0, null));
    // The expected list holds exactly one entry, the address the contact manager derives from
    // group id 4712.
    assertEquals(List.of(App.getContactManager().getAddressFromGroupId(4712)), recipients.getValidNumbers(true));
  }
}
