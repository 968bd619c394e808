/*
 * Checks that the retry alarm's broadcast, sent explicitly to TransactionReceiver, starts
 * TransactionService with the same action, and that the service then runs through against an empty
 * message store.
 */
package com.zenmevia.android.lib.messaging.transaction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.BackgroundTestHelper;
import com.zenmevia.android.testing.MessageStoreProvider;
import com.zenmevia.android.testing.SyncTestHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TransactionReceiverTest extends AppTestBase {

  @Test
  public void theRetryAlarmHasTheTransactionServiceWorkOffThePendingMessages() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // a new phone's message store: nothing pending
    MessageStoreProvider.installNewPhone();
    // the broadcast of the alarm the retry scheduler sets
    app.sendBroadcast(new Intent("android.intent.action.ACTION_ONALARM", null, app, TransactionReceiver.class));
    // Idling the main looper delivers the broadcast, so the receiver has run before the started
    // services are read.
    shadowOf(Looper.getMainLooper()).idle();

    Intent started = BackgroundTestHelper.nextStartedService(TransactionService.class);
    assertEquals("android.intent.action.ACTION_ONALARM", started.getAction());
    // with nothing pending the service stops itself
    SyncTestHelper.run(TransactionService.class, started);
  }
}
