/*
 * Dispatches socket-event broadcasts about calls by category. A calls-out-of-sync event starts a
 * call sync, a remote call request dials the given address, and a remote call control event hangs
 * up, silences, answers or toggles the speaker for the call id in the event. Payloads are JSON in
 * the event_data extra, and SyncManager is assigned by the generated inject adapter.
 */
package com.zenmevia.android.lib.net.socket.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.calls.CallManager;
import com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.net.socket.event.RemoteCallControlEvent;
import com.zenmevia.android.lib.net.socket.event.RemoteCallRequestEvent;

import de.pribluda.android.jsonmarshaller.JSONUnmarshaller;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class CallReceiver extends DaggerBroadcastReceiver
{
  private static Logger logger = Logger.getLogger(CallReceiver.class);
  
  @Inject
  SyncManager syncManager;
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (TextUtils.equals(intent.getAction(), "com.zenmevia.android.lib.SOCKET_EVENT_RECEIVED"))
    {
      // Categories are tested in order and only the first match is handled.
      if (intent.hasCategory("CallsOutOfSyncEvent"))
      {
        syncManager.startCallSync();
      }
      else if (intent.hasCategory("RemoteCallRequestEvent"))
      {
        try
        {
          RemoteCallRequestEvent psse = JSONUnmarshaller.unmarshall(intent.getStringExtra("event_data"), RemoteCallRequestEvent.class);

          // If unmarshalling yields null, nothing is done and nothing is logged.
          if (psse != null)
          {
            CallManager callManager = App.getCallManager();
            callManager.call(psse.getAddress());
          }
        }
        catch (Exception e)
        {
          // Parse or call failures are logged here and never escape onReceive.
          logger.error(e.getMessage(), e);
          logger.warn("failed to handle RemoteCallRequestEvent");
        }
      }
      else if (intent.hasCategory("RemoteCallControlEvent"))
      {
        try
        {
          RemoteCallControlEvent psse = JSONUnmarshaller.unmarshall(intent.getStringExtra("event_data"), RemoteCallControlEvent.class);

          if (psse != null)
          {
            CallManager callManager = App.getCallManager();

            // Actions outside the five handled cases reach default and are ignored.
            switch (psse.getAction())
            {
              case HANGUP:
                callManager.endOrRejectCall(psse.getCallId());
                break;

              case SILENCE_PHONE:
                callManager.silenceRinger(psse.getCallId());
                break;

              case ACCEPT:
                callManager.answerCall(psse.getCallId());
                break;

              case SPEAKER_ON:
                // Both speaker cases pass the same call id; only the boolean differs.
                callManager.setSpeakerphone(true, psse.getCallId());
                break;

              case SPEAKER_OFF:
                callManager.setSpeakerphone(false, psse.getCallId());
                break;

              default:
                break;
            }
          }
        }
        catch (Exception e)
        {
          logger.error(e.getMessage(), e);
          logger.warn("failed to handle RemoteCallControlEvent");
        }
      }
    }
  }
}
