/*
 * Opens and holds one websocket to one of several numbered servers, retrying until it connects or
 * is told to disconnect. connect() blocks the calling thread and tries server numbers in shuffled
 * order. eventHandler receives the socket callbacks and passes JSON messages to jsonHandler, which
 * acknowledges them over the same socket. When the connection drops, the retry loop starts again
 * after a wait. The fields status and socket are shared by the connecting thread, the socket
 * callbacks and disconnect(). disconnect() ends the loop by setting DISCONNECTED and stops
 * eventHandler, so the resulting close does not trigger a reconnect.
 */
package com.zenmevia.android.sms.net.socket;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.net.api.ApiAuthHandler;

import de.roderick.weberknecht.WebSocket;
import de.roderick.weberknecht.WebSocketConnection;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SocketConnection {
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    /**
     * A format string filled in with the server number, device id, auth token and current time, in
     * that order.
     */
    private static final String url = App.getContext().getResources().getString(R.string.sse_url);
    /**
     * The highest server number to try. Numbers run from 0 up to and including this value.
     */
    private static final int MAX_SSE_NUM = App.getContext().getResources().getInteger(R.integer.sse_max_sse_server_num);
    
    public enum ConnectionStatus {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }
    
    private WebSocket socket;
    private ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    
    public ConnectionStatus getStatus() {
        return status;
    }
    
    public void setKeepAlive(boolean keepAlive) {
        eventHandler.setKeepAlive(keepAlive);
    }
    
    public void setAutoCloseTime(long autoCloseTime) {
        eventHandler.setAutoCloseTime(autoCloseTime);
    }
    
    public void connect() {
        connect(false);
    }
    
    /**
     * Returns when a connection succeeds, when status leaves CONNECTING, or when the sleep is
     * interrupted.
     */
    private void connect(boolean waitBeforeConnect) {
        status = ConnectionStatus.CONNECTING;
        
        boolean isConnected = false;
        List<Integer> numList = new ArrayList<Integer>();
        
        while(status == ConnectionStatus.CONNECTING) {
            // load random sse server numbers 
            if (numList.isEmpty()) {
                // Inserts each number from 0 to MAX_SSE_NUM at a random position, so each server
                // appears once in shuffled order. For example, a MAX_SSE_NUM of 2 gives three
                // entries.
                for (int i = 0; i <= MAX_SSE_NUM; i++) {
                    int index = (int) (Math.random() * numList.size());
                    numList.add(index, i);
                }
            }
            
            try {
                // wait if we have a failed connection before
                if (waitBeforeConnect == true) {
                    Thread.sleep(CONNECT_TIMEOUT);
                }
                
                // Checked again after the sleep because disconnect() may have set DISCONNECTED
                // during the wait.
                if (status != ConnectionStatus.DISCONNECTED) {
                    // After the first attempt, every later attempt first waits CONNECT_TIMEOUT,
                    // which is 10 s.
                    waitBeforeConnect = true;
                    int sse_server_num = numList.get(0);
                    // Removing the number means each server is tried once per round. The list is
                    // refilled when it runs empty.
                    numList.remove(0);
                    isConnected = connectToSse(sse_server_num);
                    if (isConnected == true) {
                        break;
                    }
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                break;
            }
        }
    }
    
    private SseEventHandler eventHandler = new SseEventHandler() {
        @Override
        public void onConnectionDropped() {
            // Clearing the socket first makes send() report false until a new connection exists.
            // connect(true) waits before retrying.
            socket = null;
            connect(true);
        }
        
        @Override
        public void onJSONEvent(JSONObject obj) {
            jsonHandler.handleEvent(obj);
        }
    };
    
    private boolean connectToSse(int sse_server_num) {
        boolean returnValue = false;
        try {
            AccountPreferences preferences = App.getAccountPreferences();
            ApiAuthHandler apiAuthHandler = App.getApiAuthHandler();
            
            long deviceId = preferences.getDeviceId();
            long time = System.currentTimeMillis();
            
            // With no device id or no authentication, it asks the service to stop and returns
            // false. The loop keeps retrying until the stop's disconnect sets DISCONNECTED.
            if (deviceId == -1) {
                SocketConnectionService.stop();
            } else if (!apiAuthHandler.isAuthenticated()) {
                SocketConnectionService.stop();
            } else {
                String authToken = apiAuthHandler.getAuthToken();
                String connectionUrl = String.format(url, sse_server_num, deviceId, authToken, time);
                
                URI uri = URI.create(connectionUrl);
                socket = new WebSocketConnection(uri);
                socket.setEventHandler(eventHandler);
                socket.connect();
                // CONNECTED is set only after socket.connect() returns without throwing. The same
                // timestamp used in the URL is stored as the last connection time.
                status = ConnectionStatus.CONNECTED;
                preferences.setLastSocketConnectionTime(time);
                
                returnValue = true;
            }
        } catch(Exception e) {
            App.warn("failed to open websocket connection");
            
            socket = null;
            returnValue = false;
        }
        return returnValue;
    }
    
    /**
     * Returns false only when closing the socket throws. The socket is cleared either way.
     */
    public boolean disconnect() {
        boolean returnValue = true;
        
        // Setting DISCONNECTED here is what ends a connect loop running on another thread.
        status = ConnectionStatus.DISCONNECTED;
        if (eventHandler != null) {
            eventHandler.stop();
        }
        
        if (socket != null) {
            try {
                socket.close();
            } catch(Exception e) {
                App.warn("failed to close websocket connection");
                returnValue = false;
            } finally {
                socket = null;
            }
        }
        
        return returnValue;
    }
    
    private JSONEventHandler jsonHandler = new JSONEventHandler() {
        @Override
        public boolean send(JSONObject obj) {
            // The result is true only when a socket exists and the write did not throw. It is
            // passed into the broadcast as the acknowledged flag.
            boolean acknowledged = false;
            if (socket != null) {
                try {
                    String message = obj.toString();
                    socket.send(message);
                    acknowledged = true;
                } catch (Exception e) {
                    App.error(e.getMessage(), e);
                }
            }
            return acknowledged;
        }
    };
}
