/*
 * Handles cloud push intents by optionally starting a message sync and then starting the socket
 * connection with a push-specific keepalive; the receiver injects its own SyncManager from the
 * application graph at construction.
 */
package com.zenmevia.android.lib.net.c2dm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.net.socket.SocketConnectionService;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class C2DMReceiver extends WakefulBroadcastReceiver
{

   /**
    * The resource value is multiplied by 1000, so a value of 30 gives 30000; it is read in a
    * static initializer, so App's context must exist when the class loads.
    */
   private static final int KEEPALIVE_TIME = (App.getContext().getResources().
               getInteger(R.integer.sse_connection_keepalive_time_c2dm) * 1000);

   private static Logger logger = Logger.getLogger(C2DMReceiver.class);

   @Inject
   SyncManager syncManager;

   public C2DMReceiver()
    {
        DaggerApp.getApplicationGraph().inject(this);
    }
   
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ( logger.isDebugEnabled() )
      logger.debug("c2dm: " + action);
    
    if ("com.google.android.c2dm.intent.RECEIVE".equals(action))
    {
      handleMessage(context, intent);
    }
    
    // Set for every action, not only RECEIVE.
    setResultCode(Activity.RESULT_OK);
  }
  
  private void handleMessage(Context context, Intent intent)
  {
    // Intents without a collapse_key extra are ignored entirely, including the socket start. A key
    // such as "x:MessagesOutOfSyncEvent" or "x:RemoteSmsRequestEvent" triggers a message sync; any
    // other key only starts the socket.
    if ( intent.hasExtra("collapse_key") )
    {
       String collapseKey = intent.getStringExtra("collapse_key");
       
       if ( logger.isDebugEnabled() )
         logger.debug("received c2dm collapse_key: " + collapseKey);

       // additional field which overrides the collapse_key
        if ( intent.hasExtra("collapseKey") )
        {
           collapseKey = intent.getStringExtra("collapseKey");
           
           if ( logger.isDebugEnabled() )
             logger.debug("received override collapseKey: " + collapseKey);           
        }
        
        // messages out of sync push received - start the message sync from the online service
        if ( collapseKey != null && (collapseKey.endsWith(":MessagesOutOfSyncEvent")
            || collapseKey.endsWith(":RemoteSmsRequestEvent")) )
          syncManager.startMessageSync();

        // try to establish a socket connection
        SocketConnectionService.start(KEEPALIVE_TIME, false);
    }
  }
  
}
