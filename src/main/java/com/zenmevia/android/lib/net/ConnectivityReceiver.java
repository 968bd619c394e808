/*
 * Reacts to system connectivity broadcasts. When data returns it brings the socket connection,
 * syncs, uploads and sends back up, and when data goes it tears the socket down; it also offers
 * static checks of the active network. A persisted socket-dropped flag in AccountPreferences links
 * the two branches across broadcasts. A loss while the socket was connected or connecting sets the
 * flag, and the next regain clears it and restarts the socket service instead of only rearming the
 * wake alarm. The three collaborators are package-private so the generated inject adapter can
 * assign them.
 */
package com.zenmevia.android.lib.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.dagger.DaggerBroadcastReceiver;
import com.zenmevia.android.lib.manager.SendManager;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.messaging.attachment.AttachmentUploadService;
import com.zenmevia.android.lib.net.socket.SocketConnection.ConnectionStatus;
import com.zenmevia.android.lib.net.socket.SocketConnectionService;
import com.zenmevia.android.lib.net.socket.receiver.WakeReceiver;
import com.zenmevia.android.lib.util.PendingMessagesUtil;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class ConnectivityReceiver extends DaggerBroadcastReceiver
{

  private static Logger logger = Logger.getLogger(ConnectivityReceiver.class);

  /**
   * Cached lazily on the first connected broadcast and then shared by all instances; the static
   * helpers below look the service up on every call instead.
   */
  private static ConnectivityManager connectivityManager = null;

  @Inject
  SyncManager syncManager;
  @Inject
  SendManager sendManager;
  @Inject
  AccountPreferences accountPreferences;

  public static boolean isConnected(Context context)
  {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
    return activeNetwork != null && activeNetwork.isConnected();
  }

  public static boolean is2Gonly(Context context)
  {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

    // True only for a connected mobile network whose subtype is GPRS or EDGE; Wi-Fi, any other
    // mobile subtype or no active network gives false.
    return (activeNetwork != null && activeNetwork.isConnected())
        && (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
        && ((activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS)
        || (activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE));
  }

  public void onReceive(Context context, Intent intent)
  {
    if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION))
    {
      // A missing no-connectivity extra defaults to false, so the broadcast counts as connected; a
      // missing type reads as 0, which still passes the MMS filter below.
      final boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
      final int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, 0);
      // Read before either branch changes the socket, so the disconnect branch sees whether a
      // connection was live or in progress.
      final ConnectionStatus currentConnectionStatus = SocketConnectionService.getStatus();

      if ( logger.isDebugEnabled() )
        logger.debug("on connectivity change - connected: " + connected + ", network type: " + networkType
          + ", reason: " + intent.getStringExtra(ConnectivityManager.EXTRA_REASON));

      // changes of the mms connection are ignored
      if (networkType != ConnectivityManager.TYPE_MOBILE_MMS)
      {
        if (connected)
        {
          if (accountPreferences.isSocketConnectionDropped())
          {
             if ( logger.isDebugEnabled() )
               logger.debug("data connection available ... reconnecting dropped connection");
            accountPreferences.setSocketConnectionDropped(false);
            SocketConnectionService.start();
          }
          else
            WakeReceiver.startSocketAlarmManager();

          // Runs on every regained connection, whichever socket path was taken above.
          syncManager.startPendingSyncs();
          AttachmentUploadService.start(context);
          sendManager.scheduleService(true);

          if ( connectivityManager == null )
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

          NetworkInfo mms = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);

          // retry pending messages while mms is available but not connected
          if ((mms != null) && (mms.isAvailable()) && (!mms.isConnected()))
            PendingMessagesUtil.processPendingMessages(context, true);
        }
        else
        {
          // Only a live or starting socket is marked dropped; if it was idle the flag keeps its
          // old value, so the next connect just rearms the alarm unless an earlier loss set it.
          if ((currentConnectionStatus == ConnectionStatus.CONNECTED)
              || (currentConnectionStatus == ConnectionStatus.CONNECTING) )
          {
             if ( logger.isDebugEnabled() )
               logger.debug("data connection gone ... socket connection dropped");
            accountPreferences.setSocketConnectionDropped(true);
          }

          // Stopping happens on every loss, whatever the status check found.
          SocketConnectionService.stop();
          WakeReceiver.stopSocketAlarmManager();
        }
      }
    }
  }
}
