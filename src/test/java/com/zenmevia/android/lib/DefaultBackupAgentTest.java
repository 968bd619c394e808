package com.zenmevia.android.lib;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;

import java.lang.reflect.Field;
import java.util.Map;

import androidx.core.app.JobIntentService;

import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.lib.activity.registration.WelcomeActivity;
import com.zenmevia.android.lib.util.EmojiDownloadService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DefaultBackupAgentTest extends AppTestBase {

  /**
   * JobIntentService keeps one enqueuer per service class for the process, holding the job
   * scheduler of the Application it first saw; each test here has an Application of its own. The
   * jobs the app's start queued are dropped too.
   */
  @Before
  public void forgetEarlierApplicationsJobSchedulers() throws Exception {
    Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
    enqueuers.setAccessible(true);
    ((Map<?, ?>) enqueuers.get(null)).clear();
    RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).cancelAll();
  }

  @Test
  public void aRestoredAppStartsAsANewDeviceAndFetchesPushIdAndEmojiAgain() {
    Application app = RuntimeEnvironment.getApplication();
    // the restored preferences of the old phone
    AccountPreferences preferences = App.getAccountPreferences();
    preferences.setMsisdnPassword("+4366012345678", "secret");
    preferences.setDeviceId(7);
    preferences.setFirstStart(false);
    preferences.setC2dmIdOutdated(false);
    preferences.setEmojiDownloadDate(System.currentTimeMillis());

    // the backup manager's call once it has restored the app's data
    Robolectric.buildBackupAgent(DefaultBackupAgent.class).create().get().onRestoreFinished();

    assertTrue(preferences.isC2dmIdOutdated());
    assertFalse(preferences.isEmojiDownloaded());
    assertEquals(EmojiDownloadService.class.getName(),
        app.getSystemService(JobScheduler.class).getPendingJob(1).getService().getClassName());
    assertNull(preferences.getMsisdn());
    assertEquals(-1, preferences.getDeviceId());
    // the launcher asks for the account again
    Robolectric.buildActivity(SplashActivity.class, App.getIntentConversationList(app)).setup();
    assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }
}
