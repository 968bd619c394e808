/*
 * Applies a group rename pushed over the socket by parsing the event_data extra and updating the
 * stored group through GroupsUtil.
 */
package com.zenmevia.android.lib.net.socket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.net.socket.event.GroupNameChangedEvent;
import com.zenmevia.android.lib.util.GroupsUtil;

import de.pribluda.android.jsonmarshaller.JSONUnmarshaller;

import org.apache.log4j.Logger;

public class GroupNameChangedReceiver extends BroadcastReceiver
{
  private static Logger logger = Logger.getLogger(GroupNameChangedReceiver.class);
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Only the action is matched, so any intent with this action has its payload parsed as a
    // GroupNameChangedEvent.
    if (TextUtils.equals(intent.getAction(), "com.zenmevia.android.lib.SOCKET_EVENT_RECEIVED"))
    {
      try
      {
        GroupNameChangedEvent psse = JSONUnmarshaller.unmarshall(intent.getStringExtra("event_data"), GroupNameChangedEvent.class);

        if (psse != null)
        {
          GroupsUtil.updateGroup(App.getContext(),
              psse.getGroupId(), psse.getGroupName(), 0);
        }
      }
      catch (Exception e)
      {
        // Failures are logged and not rethrown, so a malformed payload ends the broadcast quietly.
        logger.error(e.getMessage(), e);
        logger.warn("failed to handle GroupNameChangedEvent");
      }
    }  
  }
}
