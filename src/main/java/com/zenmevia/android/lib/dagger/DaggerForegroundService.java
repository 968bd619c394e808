/*
 * Base for services that may need to run in the foreground. The startForeground call can be put
 * off by a delay, and a service destroyed before it runs never shows the notification.
 * startForegroundService first tries a plain start. If that throws, it retries as a foreground
 * start with delay -1, so the service promotes itself at once. showForegroundNotification promotes
 * the service at once, schedules the promotion on a private HandlerThread, or, once in the
 * foreground, only updates the notification. onDestroy quits that thread. Subclasses read the
 * requested delay from the start intent with getDelay.
 */
package com.zenmevia.android.lib.dagger;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.apache.log4j.Logger;

public abstract class DaggerForegroundService extends DaggerService {

    private static Logger logger = Logger.getLogger(DaggerForegroundService.class);

    /**
     * Created on the first delayed request; while it exists, later delayed requests reschedule on
     * it instead of creating a new thread.
     */
    private Handler foregroundHandler;
    /**
     * Absolute deadline in ms set by the first delayed request. Later requests reuse it, so they
     * do not push the promotion further back.
     */
    private long foregroundNotificationTime;
    
    /**
     * True once startForeground has been called; after that, notifications are posted directly.
     */
    private boolean foreground = false;
    
    /**
     * Defaults to 2000 ms when the extra is missing. A null intent gives 0, which
     * showForegroundNotification treats as an immediate promotion.
     */
    protected static long getDelay(Intent intent) {
        return intent != null ? intent.getLongExtra("foregroundDelay", 2000) : 0;
    }
    
    public static void startForegroundService(Context context, Intent intent, long delayInForeground) {
        // A zero or negative delay leaves the extra unset, so getDelay falls back to 2000 ms.
        if (delayInForeground > 0) {
            intent.putExtra("foregroundDelay", delayInForeground);
        }

        try {
            context.startService(intent);
        } catch (Exception e) {
            // if the app is already running in the background we might not be
            // allowed to start a service
            logger.info("unable to start background service - start foreground");

            // tell the service to immediately start foreground
            intent.putExtra("foregroundDelay", -1L);
            // A delay of -1 sends showForegroundNotification down its immediate branch, because a
            // service started this way must call startForeground promptly.
            ContextCompat.startForegroundService(context, intent);
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (foregroundHandler != null) {
            // Quitting the looper discards a pending promotion message, so a destroyed service
            // does not call startForeground.
            foregroundHandler.getLooper().quit();
            foregroundHandler = null;
        }
        foreground = false;
    }
    
    /**
     * Runs on the private thread. After promoting the service it quits its own looper, which ends
     * that thread.
     */
    private static final class ForegroundHandler extends Handler {

        private DaggerForegroundService service;

        private ForegroundHandler(DaggerForegroundService service, HandlerThread thread) {
            super(thread.getLooper());
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            logger.debug("start foreground service");
            service.startForeground(msg.arg1, (Notification) msg.obj);
            service.foreground = true;
            getLooper().quit();
        }
    }

    /**
     * Show a notification. If the service is already running in the
     * foreground the notification is updated immediately. Otherwise the
     * service is moved to the foreground with this notification, either
     * immediately or after the provided delay.
     */
    protected void showForegroundNotification(int id, Notification notification, long notificationDelay) {
        logger.debug("show foreground notification - " + id + ", delay: " + notificationDelay);

        if (!foreground) {
            // A zero or negative delay promotes the service on the calling thread right away.
            if (notificationDelay <= 0) {
                logger.debug("start foreground service");
                startForeground(id, notification);
                foreground = true;
            } else {
                if (foregroundHandler == null) {
                    HandlerThread foregroundHandlerThread = new HandlerThread("ForegroundService-" + hashCode());
                    foregroundHandlerThread.start();
                    foregroundHandler = new ForegroundHandler(this, foregroundHandlerThread);
                    // E.g. a 2000 ms delay requested at time T sets the deadline to T+2000.
                    foregroundNotificationTime = System.currentTimeMillis() + notificationDelay;
                    Message msg = new Message();
                    msg.arg1 = id;
                    msg.obj = notification;
                    foregroundHandler.sendMessageDelayed(msg, notificationDelay);
                } else {
                    // Messages built with new Message() have what 0, so this drops the pending
                    // promotion before queueing the newer notification. A second call at T+500
                    // still fires at T+2000, after 1500 ms.
                    foregroundHandler.removeMessages(0);
                    Message msg = new Message();
                    msg.arg1 = id;
                    msg.obj = notification;
                    foregroundHandler.sendMessageDelayed(msg, Math.max(0, foregroundNotificationTime - System.currentTimeMillis()));
                }
            }
        } else {
            // Already in the foreground: notifying with the same id replaces the notification on
            // screen.
            NotificationManagerCompat.from(this).notify(id, notification);
        }
    }
}
