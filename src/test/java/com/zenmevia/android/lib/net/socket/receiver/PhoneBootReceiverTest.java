/*
 * Tests that a boot-completed broadcast restores what a restart loses: the send alarm of a
 * scheduled outbox message, a pending job, and the pending message sync. The setup signs in a user
 * with device id 7 and a pending PUSH message sync, and stores a message due an hour ahead. The
 * test then broadcasts the boot, idles the main looper so the receiver runs, and checks the alarm,
 * the job and the sync start.
 */
package com.zenmevia.android.lib.net.socket.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.dao.impl.DefaultMessageOutboxDao;
import com.zenmevia.android.lib.domain.MessageOutbox;
import com.zenmevia.android.lib.messaging.MessageSendReceiver;
import com.zenmevia.android.lib.net.sync.MessageSyncAction;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.BackgroundTestHelper;
import com.zenmevia.android.testing.ScreenHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class PhoneBootReceiverTest extends AppTestBase {

  @Test
  public void theBootSetsTheLostAlarmsAgainAndRestartsPendingSyncs() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ScreenHelper.signInNewUser();
    App.getAccountPreferences().setDeviceId(7);
    App.getAccountPreferences().setPendingMessageSync(MessageSyncAction.SyncMode.PUSH);
    MessageOutbox scheduled = new MessageOutbox();
    // 3600000 ms puts the send date one hour ahead, so the message is still due and its alarm must
    // trigger at exactly sendDate.
    long sendDate = System.currentTimeMillis() + 3600000;
    scheduled.setSendDate(sendDate);
    new DefaultMessageOutboxDao().insert(scheduled);

    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Idling the main looper runs the queued broadcast; the alarms, job and service start are
    // checked only after that.
    shadowOf(Looper.getMainLooper()).idle();

    // the send alarm of the scheduled message
    ShadowAlarmManager.ScheduledAlarm sendAlarm = null;
    // Alarms are matched by the target class of their saved intent. The last match wins, and if
    // none matches, sendAlarm stays null and the next line throws.
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      if (MessageSendReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
        sendAlarm = alarm;
      }
    }
    assertEquals(sendDate, sendAlarm.getTriggerAtMs());
    assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(9010));
    // The PUSH sync left pending before the boot shows up as a SyncService start with the
    // MESSAGE_SYNC action.
    Intent sync = BackgroundTestHelper.nextStartedService(SyncService.class);
    assertEquals("com.zenmevia.android.lib.MESSAGE_SYNC", sync.getAction());
  }
}
