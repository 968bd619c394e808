/*
 * Keeps one socket connection per process in static fields, and a background HandlerThread runs
 * every change to it. The static helpers send Intents whose "type" extra is 1 (start), 2 (an
 * activity holds the connection open) or 3 (an activity releases it), optionally with an
 * "interval". onStartCommand queues each Intent on the handler. The handler creates the connection
 * through onStart when none exists, then sets its auto-close time and keep-alive from the set of
 * holding activities. Outgoing JSON is queued on the same handler, and onDestroy disconnects on a
 * separate thread and clears the static connection.
 */
package com.zenmevia.android.lib.net.socket;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.net.PendingJobService;
import com.zenmevia.android.lib.net.api.auth.ApiAuthHandler;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class SocketConnectionService extends Service {

    /**
     * The resource is in seconds and is multiplied to milliseconds, so a resource of 60 gives
     * 60000. It is read when the class loads, so the App context must already exist by then.
     */
    private final static int KEEPALIVE_TIME = App.getContext().getResources().getInteger(R.integer.sse_connection_keepalive_time) * 1000;
    
    private static Logger logger = Logger.getLogger(SocketConnectionService.class);
    
    /**
     * Shared by every service instance and by the static helpers, and null means there is no
     * connection. Other methods copy it into a local first because onDestroy on the main thread
     * can null it while the handler thread is using it.
     */
    private static SocketConnection connection;
    
    /**
     * The first onCreate creates it and later service instances reuse it. Until then, send returns
     * false.
     */
    private static ServiceHandler handler;
    
    private final class ServiceHandler extends Handler {
        
        /**
         * Keyed by the activity's simple class name, so two instances of the same activity class
         * share one entry, and one release removes it. Only whether the map is empty affects
         * keep-alive; the stored times are not read.
         */
        private final HashMap<String, Long> lockingActivities = new HashMap<String, Long>();
        
        /**
         * The current service instance; replaced on every onCreate.
         */
        private volatile SocketConnectionService service = SocketConnectionService.this;
        
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        
        /**
         * Each message holds either a JSONObject to send or the Intent passed on by
         * onStartCommand.
         */
        @Override
        public void handleMessage(Message msg) {

            Intent intent;
            // When no connection exists, the JSON is dropped without notice.
            if(msg.obj instanceof JSONObject) {
                if(connection != null) {
                    connection.send((JSONObject) msg.obj);
                }
            } else if((intent = (Intent) msg.obj) == null) {
                return;
            } else {

                // type 1: start, type 2: activity holds the connection open, type 3: activity releases it
                int type = intent.getIntExtra("type", 1);
                String activity = intent.getStringExtra("activity");
                // The enable and disable helpers never set "interval", so holds and releases
                // extend the auto-close time by KEEPALIVE_TIME.
                int time = intent.getIntExtra("interval", KEEPALIVE_TIME);
                
                if(type == 3 || type == 2) {

                    if(logger.isDebugEnabled()) {
                        logger.debug("activity: " + activity + ", type: " + type + ", time: " + time);
                    }
                    
                    // A hold or release without an activity name is logged and ignored, while a
                    // type 1 start goes ahead without one.
                    if(activity == null) {
                        return;
                    }
                }
                
                // onStart can leave the connection null when there is no data connection, no
                // device id, failed authentication or cloud services are off. In that case con
                // below is null and the message has no further effect.
                if(connection == null) {
                    // We need to create a new connection
                    service.onStart();
                } else {
                    connection.checkActivity();
                }
                
                SocketConnection con = connection;
                if(con != null) {
                    long currentTime = System.currentTimeMillis();
                    // For example, with time 60000 at moment T, the connection is asked to stay
                    // open until T+60000.
                    con.setAutoCloseTime(currentTime + time);
                    
                    switch(type) {
                    case 2:
                        lockingActivities.put(activity, currentTime);
                        break;
                        
                    case 3:
                        lockingActivities.remove(activity);
                        break;
                        
                    default:
                        break;
                    }
                    
                    if(logger.isDebugEnabled()) {
                        logger.debug("activities: " + lockingActivities);
                    }
                                        
                    // For example, hold A, hold B, then release A leaves one entry, so keep-alive
                    // stays true until B also releases.
                    con.setKeepAlive(lockingActivities.size() > 0 ? true : false);
                }
            }
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // A service recreated after onDestroy reuses the same thread and handler. Only the service
        // reference is swapped, so onStart calls stopSelf on the current instance.
        if(handler == null) {
            
            HandlerThread thread = new HandlerThread("SocketConnectionThread");
            thread.start();
            handler = new ServiceHandler(thread.getLooper());
        }
        handler.service = this;
    }
    
    @Override
    public void onDestroy() {

        if(logger.isDebugEnabled()) {
            logger.debug("stop of socket connection requested");
        }
        
        // The static field is cleared at once so the next start builds a fresh connection, while
        // disconnect runs on its own thread so onDestroy does not wait for it.
        final SocketConnection con = connection;
        if(con != null) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    con.disconnect();
                }
            };
            thread.start();
            
            connection = null;
        }
        
        super.onDestroy();
    }
   
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // Called on the main thread, so the work is handed to the handler thread. handleMessage
        // does not read the startId stored in arg1.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
        
        return START_STICKY_COMPATIBILITY;
    }
    
    /**
     * Runs on the handler thread. It checks data connectivity, then whether a connection already
     * exists, then authentication, then the device id.
     */
    private void onStart() {
        
        if(logger.isDebugEnabled()) {
            logger.debug("start of socket connection requested");
        }
        
        if(!PendingJobService.isConnected(App.getContext())) {
            
            if(logger.isDebugEnabled()) {
                logger.debug("no data connection => no socket connection");
            }
            return;
        }
        
        if(connection != null) {
            
            if(logger.isDebugEnabled()) {
                logger.debug("not creating new connection");
            }
            return;
        }
        
        final AccountPreferences accountPreferences = App.getAccountPreferences();
        final ApiAuthHandler apiAuthHandler = App.getApiAuthHandler();
        boolean stop = false;
        
        long deviceId = accountPreferences.getDeviceId();
        
        // Authentication runs synchronously on the handler thread when credentials are stored, and
        // any non-zero error code counts as failure.
        if(!apiAuthHandler.isAuthenticated()) {
            if(logger.isDebugEnabled()) {
                logger.debug("not logged in!");
            }

            if(apiAuthHandler.hasCredentials()) {
                int errorCode = apiAuthHandler.authenticate();
                if(errorCode != 0) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("login failed: " + errorCode);
                    }
                    stop = true;
                }
            } else {
                stop = true;
            }
        }

        // A missing device id is checked after any login attempt and stops the service even when
        // authentication succeeded.
        if(deviceId == -1) {
            if(logger.isDebugEnabled()) {
                logger.debug("deviceId missing!");
            }
            stopSelf();
            
        } else if(stop) {

            if(logger.isDebugEnabled()) {
                logger.debug("authentication failure!");
            }
            
            stopSelf();
        } else {

            // When cloud services are off, no connection is made, but the service is not stopped
            // either.
            if(accountPreferences.useCloudServices()) {
                connection = new SocketConnection(this, handler);
                connection.connect();
            }
        }
    }
    
    /**
     * Returns whether the message was queued on the handler, not whether it reached the socket.
     */
    public static boolean send(JSONObject json) {
        if(handler != null) {
            Message msg = handler.obtainMessage();
            msg.obj = json;
            return handler.sendMessage(msg);
        }
        return false;
    }
    
    /**
     * Reports DISCONNECTED when no connection exists.
     */
    public static SocketConnection.ConnectionStatus getStatus() {
        SocketConnection con = connection;
        return con != null ? con.getStatus() : SocketConnection.ConnectionStatus.DISCONNECTED;
    }
    
    /**
     * Queues a type 3 release for the activity's class name. Without an activity the handler
     * ignores the request. Failures of startService are only logged.
     */
    public static void enableAutoClose(final Activity activity) {
        try {
            Context context = App.getContext();
            Intent intent = new Intent(context, SocketConnectionService.class);
            intent.putExtra("type", 3);
            if(activity != null) {
                intent.putExtra("activity", activity.getClass().getSimpleName());
            }
            context.startService(intent);
            
        } catch (final Exception e) {
            logger.debug("unable to start service in background");
        }
    }
    
    /**
     * Queues a type 2 hold, which keeps the connection alive until the same class name is
     * released.
     */
    public static void disableAutoClose(final Activity activity) {
        try {
            Context context = App.getContext();
            Intent intent = new Intent(context, SocketConnectionService.class);
            intent.putExtra("type", 2);
            if(activity != null) {
                intent.putExtra("activity", activity.getClass().getSimpleName());
            }
            context.startService(intent);
            
        } catch (final Exception e) {
            logger.debug("unable to start service in background");
        }
    }
    
    public static void start() {
        SocketConnectionService.start(KEEPALIVE_TIME, false);
    }
    
    /**
     * When startService throws and startJob is true, the start is handed to
     * SocketConnectionJobService.schedule instead.
     */
    public static void start(int keepAliveTime, boolean startJob) {
        Context context = App.getContext();
        Intent intent = new Intent(context, SocketConnectionService.class);
        intent.putExtra("type", 1);
        intent.putExtra("interval", keepAliveTime);
        try {
            context.startService(intent);
        
        } catch (final Exception e) {
            if(startJob) {
                logger.debug("unable to start service in background - but schedule job");
                SocketConnectionJobService.schedule(context);
            } else {
                logger.debug("unable to start service in background");
            }
        }
    }
    
    /**
     * stopService leads to onDestroy, which disconnects and clears the static connection.
     */
    public static void stop() {
        Context context = App.getContext();
        context.stopService(new Intent(context, SocketConnectionService.class));
    }
}
