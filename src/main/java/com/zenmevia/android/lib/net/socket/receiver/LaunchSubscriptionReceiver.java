/*
 * Turns a launch-subscription event from the socket into a notification that opens
 * SubscriptionActivity with the promoted feature highlighted. The feature id in the event picks
 * both the message text and a log-source tag passed to the activity. An id with no branch leaves
 * the message null, and nothing is shown.
 */
package com.zenmevia.android.lib.net.socket.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.SubscriptionActivity;
import com.zenmevia.android.lib.net.socket.event.LaunchSubscriptionEvent;

import de.pribluda.android.jsonmarshaller.JSONUnmarshaller;

import org.apache.log4j.Logger;

public class LaunchSubscriptionReceiver extends BroadcastReceiver
{

  private static Logger logger = Logger.getLogger(LaunchSubscriptionReceiver.class);
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String message = null;

    if ( TextUtils.equals(intent.getAction(), "com.zenmevia.android.lib.SOCKET_EVENT_RECEIVED") )
    {
      try
      {
        LaunchSubscriptionEvent lse = JSONUnmarshaller.unmarshall(intent.getStringExtra("event_data"), LaunchSubscriptionEvent.class);

        if (lse != null)
        {
          String logSource = "push-remotecall";

          // Each feature id maps to the string resource numbered one higher, e.g. id 3 gives
          // push-integration with info_4; any id other than 0, 1, 3, 4 or 5 matches no branch.
          if (lse.getFeatureId() == 0)
          {
            logSource = "push-remotecall";
            message = context.getString(R.string.subscription_notification_info_1);
          }
          else if (lse.getFeatureId() == 1)
          {
            logSource = "push-mirror";
            message = context.getString(R.string.subscription_notification_info_2);
          }
          else if (lse.getFeatureId() == 3)
          {
            logSource = "push-integration";
            message = context.getString(R.string.subscription_notification_info_4);
          }
          else if (lse.getFeatureId() == 4)
          {
            logSource = "push-history";
            message = context.getString(R.string.subscription_notification_info_5);
          }
          else if ( lse.getFeatureId() == 5 )
          {
            logSource = "push-schedule";
            message = context.getString(R.string.subscription_notification_info_6);
          }
          
          // This null check is what suppresses the notification for unmatched feature ids.
          if ( message != null )
          {
            Intent intentLaunch = new Intent(context, SubscriptionActivity.class);
            intentLaunch.putExtra("highlight_feature_id", lse.getFeatureId());
            intentLaunch.putExtra("log_source", logSource);
            intentLaunch.putExtra("activate_feature", true);
            // The new-task flag is required because the activity is started from a receiver
            // context, not from an activity.
            intentLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Request code 1 with FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent
            // but replaces its extras, so the latest event's feature id wins.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
                intentLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "other-default")
              .setContentTitle(context.getString(R.string.subscription_notification_title))
              .setContentText(message)
              .setContentIntent(contentIntent)
              .setAutoCancel(true)
              .setSmallIcon(R.drawable.stat_notify_info)
              .setPriority(NotificationCompat.PRIORITY_DEFAULT)
              .setWhen(System.currentTimeMillis())
              .setVibrate(null)
              .setSound(null);

            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // With the fixed id 133, a later event replaces the previous subscription notification
            // instead of adding another.
            mgr.notify(133, builder.build());
          }
        }
      }
      catch (Exception e)
      {
        logger.error("failed to handle event", e);
      }
    }
  }

}
