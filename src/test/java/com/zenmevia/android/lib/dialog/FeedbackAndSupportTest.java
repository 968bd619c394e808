/*
 * Drives the feedback and support paths under Robolectric. A problem report is shown in a
 * DialogContainerActivity and is sent to the server once. The drawer's feedback row and the About
 * dialog's address both start a mail chooser. The About preference screen opens the about, rates,
 * review and FAQ screens. Results are read from the application shadow's queue of started
 * activities and from the latest dialog. Each test must pop the started intents in the order the
 * app fires them.
 */
package com.zenmevia.android.lib.dialog;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.DialogContainerActivity;
import com.zenmevia.android.lib.activity.FaqActivity;
import com.zenmevia.android.lib.activity.preference.PreferencesActivity;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.testing.SettingsTestHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class FeedbackAndSupportTest extends AppTestBase {

  /**
   * The Robolectric application. Its shadow records every started activity, and the tests pop them
   * one at a time with getNextStartedActivity.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void anAttachmentProblemAsksOnceToSendItsReportToTheServer() throws Exception {
    ScreenHelper.signInNewUser();
    // as DraftAttachmentHandler does for a file of size zero
    FeedbackDialog.showDialog(FeedbackDialog.FeedbackCategory.AttachmentFileSizeZero);
    // showDialog starts a host activity and does not show the dialog itself. The dialog appears
    // only once that started intent is built and set up here.
    DialogContainerActivity host = Robolectric.buildActivity(DialogContainerActivity.class,
        shadowOf(app).getNextStartedActivity()).setup().get();
    FeedbackDialog dialog = (FeedbackDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.feedback_dialog_unreliable_text),
        ((TextView) dialog.findViewById(R.id.text)).getText().toString());

    dialog.findViewById(R.id.send).performClick();
    // Sending closes the dialog and finishes its host, so nothing stays on screen while the report
    // travels.
    assertTrue(host.isFinishing());
    // Waits for the server log line tagged with the category name in brackets, instead of checking
    // once right after the click.
    SettingsTestHelper.awaitServerLog("feedback [AttachmentFileSizeZero]");

    // the same problem is not asked about again
    FeedbackDialog.showDialog(FeedbackDialog.FeedbackCategory.AttachmentFileSizeZero);
    // A null next started activity shows that the second showDialog started no host, so no dialog
    // can appear for this category.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void theDrawersFeedbackRowWritesASupportMailWithTheAccountAndVersion() throws Exception {
    // Stores the account number that the mail body must carry. The password plays no part in the
    // assertions.
    App.getAccountPreferences().setMsisdnPassword("+4366012345678", "secret");
    Intent chooser = SettingsTestHelper.clickDrawerItem(SettingsTestHelper.openInbox(), R.string.navigation_drawer_item_feedback);
    // clickDrawerItem returns the chooser, and the mail intent itself is wrapped in the chooser's
    // EXTRA_INTENT.
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("mailto:" + app.getString(R.string.support_email_address), mail.getDataString());
    assertEquals(app.getString(R.string.support_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    String body = mail.getStringExtra(Intent.EXTRA_TEXT);
    // The trailing newline checks that the number ends a line of the body. The body is passed as
    // the failure message so a mismatch shows it.
    assertTrue(body, body.contains("+4366012345678\n"));
    assertTrue(body, body.contains(app.getString(R.string.application_name) + " " + App.getVersionName()));
  }

  @Test
  public void theAboutSectionOpensAboutFaqRatesAndReview() throws Exception {
    PreferenceScreen screen = openAboutSection();

    // Each click is followed by a check of the latest dialog, so the order of clicks decides which
    // dialog is inspected.
    click(screen, R.string.about_dialog_title);
    assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
    click(screen, R.string.rates_dialog_title);
    assertTrue(ShadowDialog.getLatestDialog() instanceof RatesDialog);
    click(screen, R.string.play_store_review_dialog_title);
    PlayStoreReviewDialog review = (PlayStoreReviewDialog) ShadowDialog.getLatestDialog();
    // asked again at the earliest in 180 days
    assertTrue(App.getAccountPreferences().getReviewDialogDisplayTime() > System.currentTimeMillis() + 179L * 24 * 60 * 60 * 1000);
    review.findViewById(R.id.marketReview).performClick();
    // The market button starts a view of the store page keyed by this app's package name.
    assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());

    click(screen, R.string.faq_title);
    // The FAQ activity is built from the intent that the click started, so its WebView has been
    // given the URL by the time setup returns.
    FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    assertEquals(app.getString(R.string.faq_url), shadowOf((WebView) faq.findViewById(R.id.html)).getLastLoadedUrl());
  }

  @Test
  public void aTapOnTheAboutDialogsAddressWritesASupportMail() throws Exception {
    click(openAboutSection(), R.string.about_dialog_title);
    TextView teaser = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.teaser);
    assertTrue(teaser.getMovementMethod() instanceof LinkMovementMethod);

    // the span LinkMovementMethod picks at a touch on the address
    String address = app.getString(R.string.support_email_address);
    // The address's start offset is where a touch would land. A zero-length getSpans range at that
    // offset returns the clickable span covering it.
    int at = teaser.getText().toString().indexOf(address);
    ((Spanned) teaser.getText()).getSpans(at, at, ClickableSpan.class)[0].onClick(teaser);
    // The span starts a chooser, so the mail intent is unwrapped from EXTRA_INTENT, as in the
    // drawer test.
    Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("mailto:" + address, mail.getDataString());
    assertEquals(app.getString(R.string.support_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
  }

  /** Opens the About section as the inbox drawer's About item does. */
  private PreferenceScreen openAboutSection() throws Exception {
    // The drawer item's click returns the intent for PreferencesActivity, and the activity is
    // built from that intent.
    Activity about = Robolectric.buildActivity(PreferencesActivity.class,
        SettingsTestHelper.clickDrawerItem(SettingsTestHelper.openInbox(), R.string.navigation_drawer_item_about)).setup().get();
    // The preference fragment sits in the theme library's container view, which is why that
    // library's R is used.
    return ((PreferenceFragment) about.getFragmentManager()
        .findFragmentById(com.zenmevia.android.theme.R.id.container)).getPreferenceScreen();
  }

  /**
   * Clicks the first selectable preference whose title equals the resource string. Unselectable
   * rows are skipped even when their title matches. String.valueOf turns a null title into "null"
   * instead of throwing.
   */
  private void click(PreferenceScreen screen, int titleId) {
    for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
      Preference preference = (Preference) screen.getRootAdapter().getItem(i);
      if (preference.isSelectable() && app.getString(titleId).equals(String.valueOf(preference.getTitle()))) {
        // The item is picked by its adapter position alone, so null parent and view arguments are
        // passed.
        screen.onItemClick(null, null, i, 0);
        return;
      }
    }
    // Reached only when no selectable row carries the title, so a missing entry fails with its
    // name.
    throw new AssertionError(app.getString(titleId) + " is not shown");
  }
}
