/*
 * Tests when the launcher shows the changelog. Each launch runs the splash activity, collects what
 * it started, requires the inbox among those screens and returns any other screen. The stored
 * shown version is compared with the package's version code. A version code above an earlier shown
 * version brings up the changelog once. A new install records the current version and shows
 * nothing.
 */
package com.zenmevia.android.lib.dialog;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.ConversationListActivity;
import com.zenmevia.android.lib.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ChangelogDialogTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * A signed-in user past the first start and the default-app screen, so that only the inbox and
   * possibly the changelog are started.
   */
  @Before
  public void signedIn() {
    App.getAccountPreferences().setMsisdnPassword("+4366012345678", "secret");
    App.getAccountPreferences().setFirstStart(false);
    App.getAccountPreferences().setShowDefaultAppScreen(false);
  }

  /** The launcher; returns the screen it started besides the inbox, if any. */
  private Intent launch() {
    Robolectric.buildActivity(SplashActivity.class, App.getIntentConversationList(app)).setup();
    Intent other = null;
    boolean inbox = false;
    // Drains every started activity. If more than one non-inbox screen were started, only the last
    // would be returned.
    for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
      if (ConversationListActivity.class.getName().equals(started.getComponent().getClassName())) {
        inbox = true;
      } else {
        other = started;
      }
    }
    assertTrue(inbox);
    return other;
  }

  @Test
  public void afterAnUpdateTheLauncherShowsTheChangelogOnceWithALinkToTheStore() {
    // version 1 showed its changelog; the store installed version 2
    App.getAccountPreferences().setChangelogShownVersion(1);
    // The package manager shadow lets the test raise the installed version code above the stored
    // one.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;

    Intent changelog = launch();
    assertEquals(ChangelogDialog.class.getName(), changelog.getComponent().getClassName());
    ChangelogDialog dialog = Robolectric.buildActivity(ChangelogDialog.class, changelog).setup().get();
    assertEquals(app.getString(R.string.changelog_dialog_title), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());

    // the store's page (the store app is the host's)
    dialog.findViewById(R.id.review).performClick();
    Intent store = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    assertTrue(dialog.isFinishing());

    // not again for this version
    assertNull(launch());
  }

  @Test
  public void aNewInstallShowsNoChangelog() {
    assertNull(launch());
    // After a first launch with no earlier version, the stored value equals the current version
    // code.
    assertEquals(App.getVersionCode(), App.getAccountPreferences().getChangelogShownVersion());
  }
}
