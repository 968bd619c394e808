/*
 * Tracks whether a websocket connection is still live and decides when it may close. Opening the
 * socket, and every message that parses, record the activity time and re-arm one delayed runnable
 * on the given Handler. If nothing arrives within PING_WAIT_TIME, that runnable marks the handler
 * stopped and calls onConnectionInactive. A ping that arrives while neither keep-alive nor a
 * future auto-close time applies stops SocketConnectionService instead of re-arming. Subclasses
 * handle events, drops and inactivity.
 */
package com.zenmevia.android.lib.net.socket;

import android.os.Handler;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;

import de.roderick.weberknecht.WebSocketEventHandler;
import de.roderick.weberknecht.WebSocketMessage;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SseEventHandler implements WebSocketEventHandler {
    
    /**
     * Seconds from resources converted to milliseconds.
     */
    private final static int PING_WAIT_TIME = App.getContext().getResources().getInteger(R.integer.sse_connection_ping_wait_time) * 1000;
    
    private static Logger logger = Logger.getLogger(SseEventHandler.class);
    
    private Handler handler;
        
    private long lastActivity;
    
    private long autoCloseTime = 0;
    private boolean keepAlive = false;
    
    private boolean stopped = false;
    
    public SseEventHandler(Handler handler) {
        this.handler = handler;
    }
    
    /**
     * Also true before the first open, since lastActivity starts at 0, and after onClose resets it
     * to 0.
     */
    public boolean isInactive() {
        return (System.currentTimeMillis() - lastActivity) > PING_WAIT_TIME;
    }
    
    /**
     * For example, with autoCloseTime set to now+60000 and keepAlive false, this returns true for
     * the next minute.
     */
    public boolean keepAlive() {
        return keepAlive || (System.currentTimeMillis() < autoCloseTime);
    }
    
    @Override
    public void onClose() {
        
        lastActivity = 0;
        
        handler.removeCallbacks(reconnectRunnable);
        
        // stopped is set by stop() or by the inactivity runnable, so intended stops and timeouts
        // do not also report a drop.
        if(!stopped) {
            onConnectionDropped();
        }
    }
    
    @Override
    public void onMessage(WebSocketMessage message) {
        try {
            String data = message.getText();
            lastActivity = System.currentTimeMillis();
            
            if(logger.isDebugEnabled()) {
                logger.debug("received: " + data);
            }
            
            JSONObject jsonObject = new JSONObject(data);
            
            String type = jsonObject.getString("event");
            
            boolean ping = "ping".equals(type);
            
            // The pending timeout is cancelled before any re-arm so at most one is queued.
            handler.removeCallbacks(reconnectRunnable);
            
            // A ping without keep-alive is neither re-armed nor passed to onJSONEvent. Every other
            // event re-arms the timer and is delivered.
            if(ping && !keepAlive()) {
                // we allow the service to stop on ping
                SocketConnectionService.stop();
                
            } else {
                if(!handler.postDelayed(reconnectRunnable, PING_WAIT_TIME)) {
                    logger.warn("post delayed reconnect runnable failed");
                }
                
                onJSONEvent(jsonObject);
            }
        } catch(final JSONException e) {
            if(logger.isDebugEnabled()) {
                logger.debug("Invalid data received: " + e.getMessage());
            }
        }
    }
    
    @Override
    public void onOpen() {
        
        lastActivity = System.currentTimeMillis();
        
        if(!handler.postDelayed(reconnectRunnable, PING_WAIT_TIME)) {
            logger.warn("post delayed reconnect runnable failed");
        }
        
        // Cleared so that a later close counts as a drop again.
        stopped = false;
    }
    
    /**
     * Only moves forward: with T+60000 stored, T+30000 is ignored. Only stop(false) resets it to
     * 0.
     */
    public void setAutoCloseTime(long time) {
        if(time > autoCloseTime) {
            this.autoCloseTime = time;
        }
    }
    
    public void setKeepAlive(boolean keepAlive) {

        if(logger.isDebugEnabled()) {
            logger.debug("set socket connection keepalive to: " + keepAlive);
        }
        
        this.keepAlive = keepAlive;
    }

    /**
     * Both modes set stopped so onClose does not report a drop. Only the non-immediate mode clears
     * the keep-alive settings, which makes keepAlive() false.
     */
    public void stop(boolean immediate) {

        if(!immediate) {
            autoCloseTime = 0;
            keepAlive = false;
        }
        
        stopped = true;
    }
    
    /**
     * Runs on the handler's thread PING_WAIT_TIME after the last open or re-arm.
     */
    private Runnable reconnectRunnable = new Runnable() {

        @Override
        public void run() {
            stopped = true;
            onConnectionInactive();
        }
    };
    
    public abstract void onJSONEvent(JSONObject json);
    
    public abstract void onConnectionDropped();
    public abstract void onConnectionInactive();
}
