/*
 * Tests that remote-call socket events dial a number and then switch the speaker of that call,
 * with each event sent as a broadcast built by receive. Before every test, mayCall grants
 * CALL_PHONE and calls PushHelper.startedServices. remoteCalls then turns the feature on or off
 * through the default shared preferences. A dial request both starts the call and queues it for
 * the call sync. A control event only acts on a call that has been given a server id through
 * CallSyncDb.setCallSynced.
 */
package com.zenmevia.android.lib.net.socket.receiver;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.zenmevia.android.lib.calls.CallSyncDb;
import com.zenmevia.android.lib.calls.CallSyncEntry;
import com.zenmevia.android.lib.net.sync.SyncService;
import com.zenmevia.android.testing.PushHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CallReceiverTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();
  private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

  /**
   * The event name travels as the intent's category and its JSON as the event_data extra, and
   * setPackage keeps the broadcast inside this app's package.
   */
  private static void receive(String event, String data) throws Exception {
    Intent intent = new Intent("com.zenmevia.android.lib.SOCKET_EVENT_RECEIVED");
    intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
    intent.addCategory(event);
    intent.putExtra("event_data", data);
    PushHelper.deliver(intent);
  }

  /** Remote calls as the stored settings turn them on (no screen of this version sets them). */
  private void remoteCalls(boolean on) {
    // call_log is always written as true, so only remote_call differs between calls; commit writes
    // at once, so the next receive sees the new value.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("call_log", true).putBoolean("remote_call", on).commit();
  }

  @Before
  public void mayCall() {
    // CALL_PHONE is granted because a dial request ends in an ACTION_CALL activity start, which
    // the tests read back.
    shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    PushHelper.startedServices();
  }

  @Test
  public void aRemoteCallRequestDialsAndTheCallIsThenControlledFromAfar() throws Exception {
    remoteCalls(true);
    receive("RemoteCallRequestEvent", "{\"address\":\"+436645550201\"}");

    Intent dial = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL, dial.getAction());
    // The dialled number is the scheme-specific part of the intent's data URI.
    assertEquals("+436645550201", dial.getData().getSchemeSpecificPart());
    Intent sync = PushHelper.startedService(SyncService.class);
    assertEquals("com.zenmevia.android.lib.CALL_SYNC", sync.getAction());
    // Exactly one call is waiting for sync and it holds the dialled address; its local id is what
    // setCallSynced needs.
    List<CallSyncEntry> calls = CallSyncDb.getCallsToSync(app, 10);
    assertEquals(1, calls.size());
    assertEquals("+436645550201", calls.get(0).getAddress());

    // once synced the call has the server's id, by which the other device controls it
    CallSyncDb.setCallSynced(app, calls.get(0).getId(), 901, false);
    // The control event names the call by callId 901, the server id set on the line before, not by
    // its local id.
    receive("RemoteCallControlEvent", "{\"action\":\"SPEAKER_ON\",\"callId\":901}");
    assertTrue(audio.isSpeakerphoneOn());
    receive("RemoteCallControlEvent", "{\"action\":\"SPEAKER_OFF\",\"callId\":901}");
    assertFalse(audio.isSpeakerphoneOn());
  }

  @Test
  public void onlyAKnownCallIsControlledAndNothingIsDialledWhileRemoteCallsAreOff() throws Exception {
    remoteCalls(true);
    receive("RemoteCallRequestEvent", "{\"address\":\"+436645550202\"}");
    CallSyncDb.setCallSynced(app, CallSyncDb.getCallsToSync(app, 10).get(0).getId(), 902, false);
    // The call was synced as 902, so a control for 903 matches no call and the speaker stays off.
    receive("RemoteCallControlEvent", "{\"action\":\"SPEAKER_ON\",\"callId\":903}");
    assertFalse(audio.isSpeakerphoneOn());
    // an action this version does not know is dropped
    receive("RemoteCallControlEvent", "{\"action\":\"MUTE\",\"callId\":902}");
    assertFalse(audio.isSpeakerphoneOn());

    // With remote_call false, neither a new dial request nor a control for the known call 902 has
    // any effect.
    remoteCalls(false);
    // Activities started earlier are cleared, so assertNull only sees starts that follow.
    shadowOf(app).clearNextStartedActivities();
    receive("RemoteCallRequestEvent", "{\"address\":\"+436645550203\"}");
    receive("RemoteCallControlEvent", "{\"action\":\"SPEAKER_ON\",\"callId\":902}");
    assertNull(shadowOf(app).getNextStartedActivity());
    assertFalse(audio.isSpeakerphoneOn());
    // The list is empty: the 902 call, marked synced, is not returned, and the refused request
    // stored no new call.
    assertTrue(CallSyncDb.getCallsToSync(app, 10).isEmpty());
  }
}
