package com.zenmevia.android.lib.util;

import android.os.Handler;
import android.os.HandlerThread;

import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.net.socket.SocketConnectionService;
import com.zenmevia.android.lib.util.typing.TypingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Tracks typing events per normalized msisdn: when we last sent one, to limit sending, and when we
 * last received one, to show the typing indicator. The maps are static and are not synchronized,
 * only the listener list is.
 */
public class TypingCache {
    
    private static Logger logger = Logger.getLogger(TypingCache.class);
    
    /**
     * hashmap with the last typing event we sent to this msisdn
     */
    private final static HashMap<String, Long> sentEvents = new HashMap<String, Long>();
    
    /**
     * hashmap with the last typing event we received from this msisdn
     */
    private final static HashMap<String, Long> receivedEvents = new HashMap<String, Long>();
    
    private final static List<TypingListener> typingListener = new ArrayList<TypingListener>();
    
    private static TypingCache cache = null;
    
    private Handler handler = null;
    
    /**
     * Every instance starts its own HandlerThread, which is never stopped. getInstance reuses one
     * instance, but only without synchronization.
     */
    public TypingCache() {
        // create and start a separate thread for sending the data
        HandlerThread thread = new HandlerThread("TypingNotifyThread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }
    
    /**
     * Returns null if building fails; that null is still posted to the socket service.
     */
    private JSONObject buildEvent(String msisdn) {
        try {
            JSONObject event = new JSONObject();
            event.put("event", "master");
            event.put("id", 0);
            JSONObject data = new JSONObject();
            data.put("recipient", msisdn);
            data.put("name", "TypingEvent");
            event.put("data", data.toString());
            return event;
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("failed to create JSON event");
            }
        }

        return null;
    }
    
    public static TypingCache getInstance() {
        if (cache == null) {
            cache = new TypingCache();
        }
        return cache;
    }
    
    /**
     * returns the time until which the given msisdn is shown as typing,
     * or 0 if no typing event was received.
     * 
     * @param msisdn
     */
    public long getMsisdnTypingUntil(String msisdn) {
        if (msisdn != null) {
            msisdn = I18n.normalizeMsisdn(msisdn);
            Long lastEvent = receivedEvents.get(msisdn);
            if (lastEvent != null) {
                // A received event counts as typing for 35 seconds, for example an event at 1000
                // ms shows typing until 36000 ms.
                return lastEvent + 35000;
            }
        }
        return 0;
    }
    
    /**
     * will be called if a message was send to remove a pending typing event
     * 
     * @param msisdn
     */
    public void notifyMessageSent(String msisdn) {
        if (msisdn != null) {
            msisdn = I18n.normalizeMsisdn(msisdn);
            // Clearing the entry lets the next keystroke send a new typing event right away.
            sentEvents.remove(msisdn);
        }
    }
    
    /**
     * will be called if a new message arrived from a given msisdn.
     * 
     * this is needed to remove a pending typing event from the cache
     * 
     * @param msisdn
     */
    public void notifyNewMessage(String msisdn) {
        if (msisdn != null) {
            msisdn = I18n.normalizeMsisdn(msisdn);
            receivedEvents.remove(msisdn);
            // Backdating the entry by 35 s makes getMsisdnTypingUntil return the current time,
            // which ends the indicator at once. Listeners are still notified so they can refresh.
            receivedEvents.put(msisdn, System.currentTimeMillis() - 35000);
            synchronized (typingListener) {
                // notify all listener
                for (TypingListener listener : typingListener) {
                    listener.startAnimation();
                }
            }
        }
    }
    
    /**
     * will be called if a new typing event arrives for a given msisdn.
     * It will be added (or updated) in the cache, and will also 
     * update our gui to show of it.
     *  
     * @param msisdn
     */
    public void notifyTyping(String msisdn) {
        if (msisdn != null) {
            msisdn = I18n.normalizeMsisdn(msisdn);
            // add or update this event
            receivedEvents.remove(msisdn);
            receivedEvents.put(msisdn, System.currentTimeMillis());
            synchronized (typingListener) {
                // notify all listener
                for (TypingListener listener : typingListener) {
                    listener.startAnimation();
                }
            }
        }
    }
    
    public void registerTypingListener(TypingListener listener) {
        synchronized (typingListener) {
            // Null and duplicate listeners are ignored.
            if (listener != null && !typingListener.contains(listener)) {
                typingListener.add(listener);
            }
        }
    }
    
    /**
     * Sends a typing event for the given msisdn.
     * It will check if we have recently sent one to the given msisdn
     * and skips sending in that case.
     * 
     * @param msisdn
     */
    public void sendTypingEvent(String msisdn) {
        if (msisdn == null) {
            return;
        }
        msisdn = I18n.normalizeMsisdn(msisdn);
        Long last = sentEvents.get(msisdn);
        long current = System.currentTimeMillis();
        
        // check if the last event for the given msisdn was longer than 30 seconds ago
        if (last == null || ((current - last) > 30000)) {
            final JSONObject event = buildEvent(msisdn);
            sentEvents.put(msisdn, current);
            // post message
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SocketConnectionService.send(event);
                }
            });
        }
    }
    
    public void unregisterTypingListener(TypingListener listener) {
        synchronized (typingListener) {
            typingListener.remove(listener);
        }
    }

}
