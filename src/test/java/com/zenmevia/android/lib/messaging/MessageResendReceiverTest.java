/*
 * Checks that a network-change broadcast makes the app resend outbox messages that are waiting for
 * a retry. One outbox row is due an hour from now, and the broadcast must start MessageSendService
 * with the resend action. Running that start must then move the row's send date to no later than
 * the moment before it ran.
 */
package com.zenmevia.android.lib.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zenmevia.android.lib.dao.impl.DefaultMessageOutboxDao;
import com.zenmevia.android.lib.domain.MessageOutbox;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.BackgroundTestHelper;
import com.zenmevia.android.testing.ScreenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MessageResendReceiverTest extends AppTestBase {

  @Test
  public void aChangeOfTheNetworkSendsTheMessagesWaitingForARetryNow() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    DefaultMessageOutboxDao outbox = new DefaultMessageOutboxDao();
    MessageOutbox retry = new MessageOutbox();
    // A retry count of 1 with a send date one hour (3,600,000 ms) ahead marks a message waiting
    // for its next attempt.
    retry.setRetryCount(1);
    retry.setSendDate(System.currentTimeMillis() + 3600000);
    outbox.insert(retry);

    // the system's broadcast of a network change
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    // The broadcast's receiver is expected to start the send service with the RESEND_MESSAGES
    // action.
    Intent resend = BackgroundTestHelper.nextStartedService(MessageSendService.class);
    assertEquals("com.zenmevia.android.lib.RESEND_MESSAGES", resend.getAction());

    long before = System.currentTimeMillis();
    Robolectric.buildService(MessageSendService.class, resend).create().startCommand(0, 1);
    // The outbox is polled until the send date, an hour ahead at first, drops to at most the time
    // read before the service started.
    ScreenHelper.idleUntil(() -> outbox.get(retry.getId()).getSendDate() <= before);
    // A date of 0 would also pass the wait above, so it is ruled out here.
    assertTrue(outbox.get(retry.getId()).getSendDate() > 0);
  }
}
