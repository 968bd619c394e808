/*
 * A background service that owns the single static SocketConnection and runs every start command
 * on one static HandlerThread. The static helpers send start, disable-auto-close and
 * enable-auto-close commands as intents, and stop() ends the service. handleMessage creates the
 * connection on first use, authenticating again if needed, and connect() blocks that thread while
 * it retries. It then extends the auto-close time by the keep-alive interval and keeps a count of
 * disable requests. onDestroy closes the connection on a separate thread and schedules an alarm to
 * restart while the device still has a data connection.
 */
package com.zenmevia.android.sms.net.socket;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.net.ConnectivityReceiver;
import com.zenmevia.android.sms.net.api.ApiAuthHandler;
import com.zenmevia.android.sms.net.socket.receiver.WakeReceiver;

public class SocketConnectionService extends Service {
    private static final String INTENT_EXTRA_TYPE = "type";
    private static final String INTENT_EXTRA_KEEPALIVE_TIME = "interval";

    private static final int TYPE_CONNECT = 1;
    private static final int TYPE_DISABLE_AUTO_CLOSE = 2;
    private static final int TYPE_ENABLE_AUTO_CLOSE = 3;
    
    /**
     * The resource value is in seconds and is converted to milliseconds here.
     */
    private static final int KEEPALIVE_TIME = App.getContext().getResources().getInteger(R.integer.sse_connection_keepalive_time) * 1000;

    /**
     * Static, so the connection and handler survive a service instance being destroyed and created
     * again. The same holds for disableCounter inside the handler.
     */
    private static SocketConnection connection;
    private static ServiceHandler handler;

    public static SocketConnection.ConnectionStatus getStatus() {
        return connection != null ? connection.getStatus() : SocketConnection.ConnectionStatus.DISCONNECTED;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The thread is created only once per process. Later service instances reuse it and just
        // point handler.service at themselves.
        if (handler == null) {
            HandlerThread thread = new HandlerThread("SocketConnectionThread");
            thread.start();
            handler = new ServiceHandler(thread.getLooper());
        }
        handler.service = this;
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        onStartCommand(intent, 0, startId);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Queues the intent so each command runs in order on the handler thread, not on the main
        // thread.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
        
        // This sticky mode lets the system restart the service. A restart can deliver a null
        // intent, which handleMessage ignores.
        return START_STICKY_COMPATIBILITY;
    }
    
    public static void start() {
        start(KEEPALIVE_TIME);
    }
    
    public static void start(int keepAliveTime) {
        Context context = App.getContext();
        
        Intent serviceIntent = new Intent(context, SocketConnectionService.class);
        serviceIntent.putExtra(INTENT_EXTRA_TYPE, TYPE_CONNECT);
        serviceIntent.putExtra(INTENT_EXTRA_KEEPALIVE_TIME, keepAliveTime);
        
        context.startService(serviceIntent);
    }
    
    public static void disableAutoClose() {
        Context context = App.getContext();
        
        Intent serviceIntent = new Intent(context, SocketConnectionService.class);
        serviceIntent.putExtra(INTENT_EXTRA_TYPE, TYPE_DISABLE_AUTO_CLOSE);

        context.startService(serviceIntent);
    }

    public static void enableAutoClose() {
        Context context = App.getContext();
        
        Intent serviceIntent = new Intent(context, SocketConnectionService.class);
        serviceIntent.putExtra(INTENT_EXTRA_TYPE, TYPE_ENABLE_AUTO_CLOSE);

        context.startService(serviceIntent);
    }
    
    /**
     * Stopping the service runs onDestroy, which closes the connection.
     */
    public static void stop() {
        Context context = App.getContext();
        
        Intent serviceIntent = new Intent(context, SocketConnectionService.class);
        context.stopService(serviceIntent);
    }
    
    private final class ServiceHandler extends Handler {
        /**
         * Counts disable requests minus enable requests, never going below zero. For example,
         * disable, disable, enable leaves 1, so keep-alive stays on.
         */
        private int disableCounter = 0;

        /**
         * The current service instance; replaced on every onCreate.
         */
        private volatile SocketConnectionService service = SocketConnectionService.this;

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;

            if (intent != null) {
                // An intent without a type is treated as a connect command.
                int type = intent.getIntExtra(INTENT_EXTRA_TYPE, TYPE_CONNECT);
                int keepAliveTime = intent.getIntExtra(INTENT_EXTRA_KEEPALIVE_TIME, KEEPALIVE_TIME);
 
                if (connection == null) {
                    // This may block this thread inside connect() until a server accepts or the
                    // connection is disconnected, so later commands wait behind it.
                    service.onStart();
                }
                if (connection != null) {
                    // Every command, of any type, pushes auto-close to now plus the keep-alive
                    // time. SseEventHandler ignores values earlier than the current one.
                    long autoCloseTime = System.currentTimeMillis() + keepAliveTime;
                    connection.setAutoCloseTime(autoCloseTime);
                    if (type == TYPE_DISABLE_AUTO_CLOSE) {
                        disableCounter++;
                    } else if (type == TYPE_ENABLE_AUTO_CLOSE) {
                        disableCounter--;
                    }
                    if (disableCounter < 0) {
                        disableCounter = 0;
                    }
                    connection.setKeepAlive(disableCounter > 0);
                }
            }
        }
    }
    
    /**
     * Connects only when there is a data connection and no existing connection. Otherwise it
     * leaves the state as it is.
     */
    private void onStart() {
        boolean authError = false;
        boolean isConnected = ConnectivityReceiver.isConnected(App.getContext());

        // only connect if the user has a data connection
        if (isConnected && connection == null) {
            AccountPreferences preferences = App.getAccountPreferences();
            ApiAuthHandler apiAuthHandler = App.getApiAuthHandler();
            
            long deviceId = preferences.getDeviceId();
            
            // if not authenticated, retry with the stored credentials
            if (!apiAuthHandler.isAuthenticated()) {
                int result = apiAuthHandler.authenticate(apiAuthHandler.getMsisdn(), apiAuthHandler.getPassword());
                // A non-zero result counts as an auth failure. Only code 101 also clears the
                // stored password and stops the service.
                if (result != 0) {
                    if (result == 101) {
                        // remove the stored password
                        preferences.setMsisdnPassword(preferences.getMsisdn(), null);
                        stop();
                    }
                    
                    authError = true;
                }
            }
    
            // A missing device id or a failed auth stops this instance. If cloud services are off,
            // it simply does not connect.
            if (deviceId == -1) {
                stopSelf();
            } else if (authError) {
                stopSelf();
            } else if (preferences.useCloudServices()) {
                connection = new SocketConnection();
                connection.connect();
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // cleanly close the connection
        if (connection != null) {
            // The connection is copied so the static field can be cleared at once. Clearing it
            // lets the next start build a fresh connection while the old one closes on its own
            // thread.
            final SocketConnection con = connection;
            Thread t = new Thread() {
                @Override
                public void run() {
                    con.disconnect();
                }
            };
            t.start();
            
            connection = null;
        }

        if (ConnectivityReceiver.isConnected(App.getContext())) {
            // schedule alarm for a restart if we still have a data connection
            WakeReceiver.startSocketAlarmManager();
        }

        super.onDestroy();
    }
}
