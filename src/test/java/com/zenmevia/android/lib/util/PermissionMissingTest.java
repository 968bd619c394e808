/*
 * Checks that a sync started for a signed-in user who lacks the required permissions posts a
 * notice whose tap opens the splash screen. startSyncs queues service starts. The loop skips any
 * that are not SyncService, and the sync is started through a service controller. The notice is
 * posted asynchronously, so the test waits for notification 7605 before reading its title, text
 * and content intent.
 */
package com.zenmevia.android.lib.util;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.net.sync.SyncService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PermissionMissingTest extends AppTestBase {

  @Test
  public void aSyncWithoutThePermissionsPostsANoticeThatOpensTheApp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // signed in, but the user has taken the permissions back
    ScreenHelper.signInNewUser();
    // Called with true and false; the first SyncService start this queues is the one run below.
    DaggerApp.getApplicationGraph().get(SyncManager.class).startSyncs(true, false);
    Intent sync;
    // Other services may be queued first, so starts are consumed until a SyncService one appears;
    // if none is queued, sync becomes null and the loop condition throws.
    do {
      sync = shadowOf(app).getNextStartedService();
    } while (!SyncService.class.getName().equals(sync.getComponent().getClassName()));
    Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);

    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    ScreenHelper.idleUntil(() -> shadowOf(notifications).getNotification(7605) != null);
    Notification notice = shadowOf(notifications).getNotification(7605);
    assertEquals(app.getString(R.string.permission_missing_notification_title), shadowOf(notice).getContentTitle().toString());
    assertEquals(app.getString(R.string.permission_missing_notification_text), shadowOf(notice).getContentText().toString());
    // The pending intent's saved intent is checked by component only, not by its extras.
    Intent open = shadowOf(notice.contentIntent).getSavedIntent();
    assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
  }
}
