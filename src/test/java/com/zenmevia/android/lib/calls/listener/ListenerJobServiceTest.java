/*
 * Follows a call from the phone's call log into the app's call sync. The app's start schedules job
 * 9020 to trigger on changes to the call log. The test fills a fake call log provider with one
 * answered call and runs ListenerJobService as the system would after a change. It then checks
 * that the call was stored, that a sync service start with the call sync action was queued, and
 * that the job was scheduled again.
 */
package com.zenmevia.android.lib.calls.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.provider.CallLog;

import com.zenmevia.android.lib.calls.CallSyncDb;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.BackgroundTestHelper;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.testing.SettingsTestHelper;
import com.zenmevia.android.testing.SyncTestHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ListenerJobServiceTest extends AppTestBase {

  @Test
  public void aCallInTheLogReachesTheCallSyncWhenTheLogChanges() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // the app's start has the job wait for a change of the call log
    JobScheduler scheduler = app.getSystemService(JobScheduler.class);
    // The first trigger URI must be the call log itself, so a change there wakes the job.
    assertEquals(CallLog.Calls.CONTENT_URI, scheduler.getPendingJob(9020).getTriggerContentUris()[0].getUri());

    SettingsTestHelper.grantPermissions();
    // the phone's call log (Robolectric has none) holding one answered call
    SyncTestHelper.provider(CallLog.AUTHORITY).add(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID, 5L,
        CallLog.Calls.NUMBER, "+436641234567", CallLog.Calls.DATE, System.currentTimeMillis() - 60000,
        CallLog.Calls.DURATION, 30L, CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
    // the system runs the job when a call is written to the log, and drops it
    scheduler.cancel(9020);
    // Because the job was cancelled above, the final pending-job check proves that the run
    // scheduled it again.
    ListenerJobService service = Robolectric.buildService(ListenerJobService.class).create().get();
    service.onStartJob(null);
    // The work may finish after onStartJob returns, so the test polls the shadow's job-finished
    // flag.
    ScreenHelper.idleUntil(() -> shadowOf(service).getIsJobFinished());

    // The call with log id 5 is now in the call sync database.
    assertNotNull(CallSyncDb.getCall(app, 5));
    Intent sync = BackgroundTestHelper.nextStartedService(SyncService.class);
    assertEquals("com.zenmevia.android.lib.CALL_SYNC", sync.getAction());
    // and waits for the next change
    assertNotNull(scheduler.getPendingJob(9020));
  }
}
