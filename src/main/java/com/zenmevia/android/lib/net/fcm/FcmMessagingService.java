/*
 * Reacts to Firebase pushes by either starting a message sync or waking the socket connection, and
 * saves each new push token in account preferences. The constructor injects syncManager from the
 * application graph, so onMessageReceived can use it as soon as the service exists.
 */
package com.zenmevia.android.lib.net.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.net.socket.SocketConnectionService;

import org.apache.log4j.Logger;

import javax.inject.Inject;

public class FcmMessagingService extends FirebaseMessagingService {
  private static Logger logger = Logger.getLogger(FirebaseMessagingService.class);

  /**
   * Read once when the class loads and multiplied by 1000, so a resource value of 30 becomes
   * 30000.
   */
  private static final int KEEPALIVE_TIME = App.getContext().getResources()
    .getInteger(R.integer.sse_connection_keepalive_time_c2dm) * 1000;

  @Inject SyncManager syncManager;

  public FcmMessagingService() {
    DaggerApp.getApplicationGraph().inject(this);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    String collapseKey = message.getCollapseKey();

    if (logger.isDebugEnabled()) {
      logger.debug("received fcm collapse_key: " + collapseKey);
    }

    // A "collapseKey" data entry replaces the message's own collapse key.
    if (message.getData().containsKey("collapseKey")) {
      collapseKey = message.getData().get("collapseKey");

      if (logger.isDebugEnabled()) {
        logger.debug("received override collapseKey: " + collapseKey);
      }
    }

    // A key such as "42:MessagesOutOfSyncEvent" starts a message sync. Any other key, or none at
    // all, starts the socket connection service instead.
    if (collapseKey != null && (collapseKey.endsWith(":MessagesOutOfSyncEvent") || collapseKey.endsWith(":RemoteSmsRequestEvent"))) {
      syncManager.startMessageSync(9000L);
    }
    else {
      SocketConnectionService.start(5000, true);
    }
  }

  @Override
  public void onNewToken(String token) {
    // The token is only stored here; the push to the server is handled through the account
    // preferences.
    App.getAccountPreferences().setC2dmId(token);
  }
}
