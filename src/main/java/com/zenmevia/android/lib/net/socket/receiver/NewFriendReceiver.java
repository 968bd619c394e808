/*
 * Reacts to a new-friend socket event by marking the sender's number as an available friend and
 * looking up its contact off the main thread. It then shows a new-friend notification on the main
 * thread.
 */
package com.zenmevia.android.lib.net.socket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.NewFriendNotification;
import com.zenmevia.android.lib.net.socket.event.NewFriendEvent;

import de.pribluda.android.jsonmarshaller.JSONUnmarshaller;

import org.apache.log4j.Logger;

public class NewFriendReceiver extends BroadcastReceiver
{
  private static Logger logger = Logger.getLogger(NewFriendReceiver.class);
  
  @Override
  public void onReceive(final Context context, Intent intent)
  {
    if (TextUtils.equals(intent.getAction(), "com.zenmevia.android.lib.SOCKET_EVENT_RECEIVED") &&
        (intent.hasCategory("NewFriendEvent")) )
    {
      try
      {
        // Declared final so the anonymous task can read it.
        final NewFriendEvent psse = JSONUnmarshaller.unmarshall(intent.getStringExtra("event_data"), NewFriendEvent.class);

        if (psse != null)
        {
          new AsyncTask<Void, Void, Contact>()
          {
            @Override
            protected Contact doInBackground(Void... params)
            {
              // Normalized first so the cache key and the contact lookup use the same form of the
              // number.
              String normalizedMsisdn = I18n.normalizeMsisdn(psse.getMsisdn());
              FriendsCache.setFriendAvailable(normalizedMsisdn, true);
              
              return App.getContactManager().getContact(normalizedMsisdn, false);
            }
            
            @Override
            protected void onPostExecute(Contact contact)
            {
              // Runs on the main thread after doInBackground, with whatever contact the lookup
              // returned.
              NewFriendNotification.showNotification(App.getContext(), contact);
            }
          }.execute();
          
        }
      }
      catch (Exception e)
      {
        // This catch covers only parsing and starting the task; anything thrown inside
        // doInBackground happens later, on another thread.
        logger.error(e.getMessage(), e);
        logger.warn("failed to handle NewFriendEvent");
      }
    }
  }
}
