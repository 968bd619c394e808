package com.zenmevia.android.lib.calls.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import com.zenmevia.android.lib.calls.CallSyncDb;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.BackgroundTestHelper;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.testing.SettingsTestHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ListenerJobServiceTest extends AppTestBase {

  @Test
  public void aCallInTheLogReachesTheCallSyncWhenTheLogChanges() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // the app's start has the job wait for a change of the call log
    JobScheduler scheduler = app.getSystemService(JobScheduler.class);
    assertEquals(CallLog.Calls.CONTENT_URI, scheduler.getPendingJob(9020).getTriggerContentUris()[0].getUri());

    SettingsTestHelper.grantPermissions();
    Robolectric.buildContentProvider(CallLogProvider.class).create(CallLog.AUTHORITY);
    // the system runs the job when a call is written to the log, and drops it
    scheduler.cancel(9020);
    ListenerJobService service = Robolectric.buildService(ListenerJobService.class).create().get();
    service.onStartJob(null);
    ScreenHelper.idleUntil(() -> shadowOf(service).getIsJobFinished());

    assertNotNull(CallSyncDb.getCall(app, 5));
    Intent sync = BackgroundTestHelper.nextStartedService(SyncService.class);
    assertEquals("com.zenmevia.android.lib.CALL_SYNC", sync.getAction());
    // and waits for the next change
    assertNotNull(scheduler.getPendingJob(9020));
  }

  /** The phone's call log (Robolectric has none) holding one answered call. */
  public static class CallLogProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      MatrixCursor cursor = new MatrixCursor(projection);
      Object[] row = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        String column = projection[i];
        row[i] = column.equals(CallLog.Calls._ID) ? (Object) 5L
            : column.equals(CallLog.Calls.NUMBER) ? "+436641234567"
            : column.equals(CallLog.Calls.DATE) ? (Object) (System.currentTimeMillis() - 60000)
            : column.equals(CallLog.Calls.DURATION) ? (Object) 30L
            : column.equals(CallLog.Calls.TYPE) ? (Object) CallLog.Calls.INCOMING_TYPE : (Object) 0;
      }
      cursor.addRow(row);
      return cursor;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
    }
  }
}
