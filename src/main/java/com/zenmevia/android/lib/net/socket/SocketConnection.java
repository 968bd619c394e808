/*
 * Keeps a single websocket to one of several servers chosen in random order, and retries until it
 * connects, is stopped or is no longer needed. connect(boolean) loops over connectToSse. The
 * anonymous SseEventHandler calls back to reconnect after a dropped or inactive connection, and
 * the anonymous JSONEventHandler sends acknowledgements over the current socket. The shared socket
 * field and the volatile status let disconnect, running on another thread, end the connect loop
 * and close a socket that is still opening.
 */
package com.zenmevia.android.lib.net.socket;

import android.content.Context;
import android.os.Handler;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.net.api.auth.ApiAuthHandler;

import de.roderick.weberknecht.WebSocket;
import de.roderick.weberknecht.WebSocketConnection;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class SocketConnection {
  public enum ConnectionStatus {
    DISCONNECTED, CONNECTING, CONNECTED
  };

  /**
   * A format string filled with the server index, device id, auth token and timestamp, in that
   * order.
   */
  private static final String URL = App.getContext().getResources().getString(R.string.sse_url);
  /**
   * The highest server index. Indexes run from 0 to this value inclusive.
   */
  private static final int MAX_SSE_NUM = App.getContext().getResources().getInteger(R.integer.sse_max_sse_server_num);

  private static Logger logger = Logger.getLogger(SocketConnection.class);

  private volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;
  private WebSocket socket;
  private JSONEventHandler jsonHandler;
  private SseEventHandler eventHandler;

  public SocketConnection(Context context, Handler handler) {
    jsonHandler = new JSONEventHandler(context) {

      @Override
      public boolean send(JSONObject obj) {
        // Uses whichever socket connectToSse stored most recently. It returns false when there is
        // none or when sending throws.
        if (socket != null) {
          try {
            String text = obj.toString();
            socket.send(text);

            if (logger.isDebugEnabled()) {
              logger.debug("sent: " + text);
            }

            return true;
          }
          catch (Exception e) {
            logger.error(e.getMessage(), e);
          }
        }

        return false;
      }
    };

    eventHandler = new SseEventHandler(handler) {

      @Override
      public void onJSONEvent(JSONObject json) {
        jsonHandler.handleEvent(json);
      }

      @Override
      public void onConnectionDropped() {
        if (logger.isDebugEnabled()) {
          logger.debug("websocket disconnected. trying to reconnect.");
        }

        // The dropped socket is cleared rather than closed before connecting again.
        socket = null;
        connect(true);
      }

      @Override
      public void onConnectionInactive() {
        if (logger.isDebugEnabled()) {
          logger.debug("websocket inactive. trying to reconnect.");
        }

        reconnect();
      }
    };
  }

  private boolean connectToSse(int urlIndex) {
    try {
      AccountPreferences accountPreferences = App.getAccountPreferences();
      ApiAuthHandler authHandler = App.getApiAuthHandler();

      long deviceId = accountPreferences.getDeviceId();
      long timestamp = System.currentTimeMillis();

      if (deviceId == -1) {
        if (logger.isDebugEnabled()) {
          logger.debug("deviceId missing!");
        }
        SocketConnectionService.stop();
        return false;
      }
      else if (!authHandler.isAuthenticated()) {
        if (logger.isDebugEnabled()) {
          logger.debug("not logged in!");
        }
        SocketConnectionService.stop();
        return false;
      }

      String authToken = authHandler.getAuthToken();
      // Locale.US keeps the formatted numbers in ASCII digits.
      final URI url = URI.create(String.format(Locale.US, URL, urlIndex, deviceId, authToken, timestamp));

      if (logger.isTraceEnabled()) {
        // the url contains the auth token, so only the server index is logged
        logger.trace("connecting to websocket server " + urlIndex);
      }

      final WebSocket newSocket = new WebSocketConnection(url);
      // The socket is stored before the handshake, so disconnect can close it while the connection
      // is still opening.
      socket = newSocket;
      newSocket.setEventHandler(eventHandler);
      newSocket.connect();

      if (logger.isDebugEnabled()) {
        logger.debug("websocket connected");
      }

      // The check runs under the lock that disconnect uses. If disconnect has set DISCONNECTED
      // during the handshake, the new socket is closed rather than reported as connected.
      synchronized (this) {
        if (status == ConnectionStatus.DISCONNECTED) {
          // The field is cleared only if no other attempt has replaced it in the meantime.
          if (socket == newSocket) {
            socket = null;
          }
          newSocket.close();
          return false;
        }
        status = ConnectionStatus.CONNECTED;
      }

      return true;
    }
    catch (Exception e) {
      logger.warn("failed to open websocket connection", e);
      socket = null;
      return false;
    }
  }

  private void reconnect() {
    // The old socket is closed on its own thread so that a blocking close does not hold up the new
    // connection.
    eventHandler.stop(true);
    if (socket != null) {
      final WebSocket oldSocket = socket;
      new Thread() {
        @Override
        public void run() {
          try {
            oldSocket.close();
          }
          catch (Exception e) {
            logger.trace("websocket couldn't be closed.", e);
          }
        }
      }.start();
      socket = null;
    }
    // With retry set, the first attempt waits 10 seconds.
    connect(true);
  }

  /**
   * Check if the connection is inactive and reconnect if so
   */
  public void checkActivity() {
    if (eventHandler.isInactive()) {
      if (logger.isInfoEnabled()) {
        logger.info("websocket inactive. trying to reconnect. handler not posted");
      }

      reconnect();
    }
  }

  /**
   * Auto retry connect
   */
  public void connect() {
    connect(false);
  }

  public boolean disconnect() {
    synchronized (this) {
      // Setting DISCONNECTED first makes a running connect loop and connectToSse stop.
      status = ConnectionStatus.DISCONNECTED;
    }

    if (eventHandler != null) {
      eventHandler.stop(false);
    }

    if (socket == null)
      return true;

    try {
      if (logger.isDebugEnabled()) {
        logger.debug("closing websocket connection");
      }

      socket.close();
      return true;
    }
    catch (Exception e) {
      logger.warn("failed to close websocket connection");
      return false;
    }
    finally {
      // The socket is cleared even when close throws.
      socket = null;
    }
  }

  public ConnectionStatus getStatus() {
    return status;
  }

  public boolean send(JSONObject obj) {
    return jsonHandler != null && jsonHandler.send(obj);
  }

  /**
   * sets the automatically closing time of the socket if not kept alive
   * 
   * @param time timeInMillis
   */
  public void setAutoCloseTime(long time) {
    eventHandler.setAutoCloseTime(time);
  }

  /**
   * set keep alive. reconnect or close automatically
   * 
   * @param keepAlive state
   */
  public void setKeepAlive(boolean keepAlive) {
    eventHandler.setKeepAlive(keepAlive);
  }

  /**
   * Keep retrying to connect for as long as keepalive is set and we
   * aren't permanently disconnected
   */
  public void connect(boolean retry) {
    // The loop runs until connectToSse sets CONNECTED or another thread sets DISCONNECTED.
    status = ConnectionStatus.CONNECTING;
    List<Integer> urlIndexes = new ArrayList<Integer>();

    while (status == ConnectionStatus.CONNECTING) {
      // The list is refilled once it is empty, so attempts cycle through every server again and
      // again.
      if (urlIndexes.isEmpty()) {
        // Each index is inserted at a random position below the current size. With a maximum of 2,
        // this gives [2,1,0] or [1,2,0], so index 0 always comes last.
        for (int index = 0; index <= MAX_SSE_NUM; index++) {
          urlIndexes.add((int)(Math.random() * urlIndexes.size()), index);
        }
      }

      try {
        if (status == ConnectionStatus.DISCONNECTED) {
          if (logger.isDebugEnabled()) {
            logger.debug("connecting stopped");
          }

          break;
        }

        // Only a retry checks keepAlive and waits. A first call with retry false connects at once.
        if (retry) {
          if (eventHandler != null && !eventHandler.keepAlive()) {
            if (logger.isDebugEnabled()) {
              logger.debug("skipping reconnect since connection is no longer needed");
            }
            SocketConnectionService.stop();
            break;
          }

          int waitTime = 10 * 1000;
          if (logger.isDebugEnabled()) {
            logger.debug("waiting " + waitTime + "ms");
          }

          Thread.sleep(waitTime);
        }

        int urlIndex = urlIndexes.get(0);
        urlIndexes.remove(0);

        connectToSse(urlIndex);
        // Every attempt after the first one is a retry.
        retry = true;
      }
      catch (InterruptedException e) {
        if (logger.isDebugEnabled()) {
          logger.debug("connecting interrupted during sleep");
        }
        break;
      }
    }
  }
}
