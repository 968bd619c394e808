/*
 * Stores a CRM message pushed over the socket and then has CrmMessageDialog check for it; only
 * socket-event broadcasts carrying the CrmMessageEvent category are handled.
 */
package com.zenmevia.android.lib.net.socket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenmevia.android.lib.dialog.CrmMessageDialog;
import com.zenmevia.android.lib.net.socket.event.CrmMessageEvent;
import com.zenmevia.android.lib.util.CrmMessagePreferences;

import de.pribluda.android.jsonmarshaller.JSONUnmarshaller;

import org.apache.log4j.Logger;

public class CrmMessageReceiver extends BroadcastReceiver
{
  private static Logger logger = Logger.getLogger(CrmMessageReceiver.class);

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (TextUtils.equals(intent.getAction(), "com.zenmevia.android.lib.SOCKET_EVENT_RECEIVED")
        && intent.hasCategory("CrmMessageEvent"))
    {
      try
      {
        CrmMessageEvent psse = JSONUnmarshaller.unmarshall(intent.getStringExtra("event_data"), CrmMessageEvent.class);

        if (psse != null)
        {
          // Saved before the dialog check runs, so the check is called after the message is in
          // CrmMessagePreferences.
          CrmMessagePreferences.saveMessage(context, psse);

          CrmMessageDialog.checkCrmEvent(context, 0);
        }
      }
      catch (Exception e)
      {
        // Any parse or storage failure is logged and swallowed.
        logger.error(e.getMessage(), e);
        logger.warn("failed to handle CrmMessageEvent");
      }
    }
  }
}
