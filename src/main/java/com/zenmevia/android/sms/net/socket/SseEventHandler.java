/*
 * Turns websocket text messages into JSON events and decides when the connection should close
 * itself. An incoming ping is the point where auto-close is checked. If keep-alive is off and the
 * auto-close time has passed, the service is stopped instead of the ping being forwarded. Close
 * callbacks report a dropped connection unless stop() was called first.
 */
package com.zenmevia.android.sms.net.socket;

import de.roderick.weberknecht.WebSocketEventHandler;
import de.roderick.weberknecht.WebSocketMessage;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SseEventHandler implements WebSocketEventHandler {
    /**
     * Starts at zero, so until a time is set any ping counts as past due.
     */
    private long autoCloseTime = 0;
    private boolean keepAlive = false;
    /**
     * Set by stop() so that a deliberate close does not trigger a reconnect.
     */
    private boolean stopped = false;

    public void stop() {
        autoCloseTime = 0;
        keepAlive = false;
        stopped = true;
    }
    
    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setAutoCloseTime(long autoCloseTime) {
        // Only moves the deadline later. An earlier time is ignored.
        if (autoCloseTime > this.autoCloseTime) {
            this.autoCloseTime = autoCloseTime;
        }
    }
    
    /**
     * Text that is not JSON or has no event field is dropped silently.
     */
    public void onMessage(WebSocketMessage message) {
        try {
            String messageString = message.getText();
            JSONObject obj = new JSONObject(messageString);
            String event = obj.getString(JSONEventHandler.EVENT_TAG);

            boolean autoClose = System.currentTimeMillis() > autoCloseTime;
            // check if connection is in an auto close state
            if ("ping".equals(event) && !keepAlive && autoClose) {
                SocketConnectionService.stop();
            } else {
                onJSONEvent(obj);
            }
        } catch (JSONException e) {
        }
    }
    
    public void onOpen() {}
    public void onClose() {
        if (!stopped) {
            onConnectionDropped();
        }
    }
    
    public abstract void onConnectionDropped();
    public abstract void onJSONEvent(JSONObject obj);
}
