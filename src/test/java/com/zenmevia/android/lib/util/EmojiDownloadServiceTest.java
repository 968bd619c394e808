/*
 * Checks that app startup schedules EmojiDownloadService, and that running its work against the
 * local test server marks the emoji pack as downloaded. It then checks that message text gets
 * image spans for emoji. The work is called directly through onHandleWork rather than through the
 * scheduler, so it runs synchronously inside the test.
 */
package com.zenmevia.android.lib.util;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.testing.LocalServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class EmojiDownloadServiceTest extends AppTestBase {

  @Test
  public void theStartFetchesTheEmojiPackFromThisMachineAndMessagesDrawItsImages() throws Exception {
    // The download is served by this local server, so it must be running before the work runs.
    LocalServer.ensureStarted();
    Application app = RuntimeEnvironment.getApplication();
    // the app's start has queued the download (job 1)
    JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
    // Only the target service class is compared; the job's constraints are not checked.
    assertEquals(EmojiDownloadService.class.getName(), job.getService().getClassName());

    // the system runs the queued work
    Robolectric.buildService(EmojiDownloadService.class).create().get()
        .onHandleWork(new Intent(app, EmojiDownloadService.class));

    assertTrue(App.getAccountPreferences().isEmojiDownloaded());
    // The text holds two emoji, and each gets one ImageSpan, which gives the count of 2 below.
    SpannableStringBuilder text = EmojiParser.addEmojiSpans(app, "Hi \uD83D\uDE00 \uD83D\uDE80");
    assertEquals(2, text.getSpans(0, text.length(), ImageSpan.class).length);
  }
}
