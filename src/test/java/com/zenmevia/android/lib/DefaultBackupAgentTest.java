/*
 * Simulates the end of a backup restore on a signed-in account and checks that DefaultBackupAgent
 * resets device-specific state. The device id goes back to -1, the auth handler drops its
 * credentials, the push id is flagged as outdated, the emoji download is forgotten and a job with
 * id 1 is scheduled.
 */
package com.zenmevia.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;

import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.ScreenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DefaultBackupAgentTest extends AppTestBase {

  @Test
  public void aRestoredAppRegistersAsANewDeviceAndLoadsTheEmojiAgain() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ScreenHelper.signInNewUser();
    AccountPreferences prefs = App.getAccountPreferences();
    prefs.setDeviceId(7);
    prefs.setC2dmIdOutdated(false);
    prefs.setEmojiDownloadDate(System.currentTimeMillis());
    // Cleared first, so the pending job found at the end can only come from the restore.
    app.getSystemService(JobScheduler.class).cancelAll();

    // the system tells the agent that the restore of the app's data has finished
    Robolectric.setupBackupAgent(DefaultBackupAgent.class).onRestoreFinished();

    assertEquals(-1, prefs.getDeviceId());
    assertFalse(App.getApiAuthHandler().hasCredentials());
    assertTrue(prefs.isC2dmIdOutdated());
    assertFalse(prefs.isEmojiDownloaded());
    assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1));
  }
}
