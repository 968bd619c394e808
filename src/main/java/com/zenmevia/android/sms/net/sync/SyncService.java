/*
 * Queues contact and message sync requests onto one background handler thread and runs each under
 * a partial wake lock. The static start methods build intents with an action and extras and pass
 * them to startService. onStartCommand turns each intent into a Message whose what value lets an
 * enqueued message sync replace a waiting one. handleMessage picks MessageSyncAction or
 * ContactSyncAction by the intent's action, runs it, then calls stopSelf with its start id.
 * onDestroy drops queued messages, sets the thread's cancel flag and quits its looper.
 */
package com.zenmevia.android.sms.net.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.account.AccountPreferences;
import com.zenmevia.android.sms.net.socket.receiver.WakeReceiver;

public class SyncService extends Service {

  private final static String INTENT_ACTION_MESSAGE_SYNC = "com.zenmevia.android.sms.MESSAGE_SYNC";
  private final static String INTENT_ACTION_CONTACT_SYNC = "com.zenmevia.android.sms.CONTACT_SYNC";

  /**
   * MSG_WHAT marks ordinary starts; MSG_WHAT_MSG_SYNC marks message syncs that may replace one
   * still in the queue.
   */
  private static final int MSG_WHAT = 0;
  private static final int MSG_WHAT_MSG_SYNC = 1;

  private static final String INTENT_EXTRA_MSG_WHAT = "SyncService.WHAT";

  private ServiceHandler handler;

  /**
   * Static, so it reports whether an action is running on the handler thread; it is read through
   * isSyncActive.
   */
  private static boolean syncActive = false;

  /**
   * The requests reach the single handler thread in this order and run one after another: on a
   * first sync an avatar-free contact sync, then a FULL message sync, then a FULL contact sync.
   */
  public static void startSyncs(boolean manualSync, boolean checkMissing) {
    AccountPreferences prefs = App.getAccountPreferences();
    if (!prefs.isInitialContactSyncComplete()) {
      // first contact sync without avatars to keep the initial transfer small
      startContactSync(manualSync, ContactSyncAction.SyncMode.NO_AVATARS);
    }

    startMessageSync(manualSync, checkMissing, MessageSyncAction.SyncMode.FULL, false);

    // full contact sync including avatars
    startContactSync(manualSync, ContactSyncAction.SyncMode.FULL);
  }

  /**
   * Shorthand for a non-manual FULL message sync that replaces any message sync still waiting in
   * the queue.
   */
  public static void startMessageSync() {
    startMessageSync(false, false, MessageSyncAction.SyncMode.FULL, true);
  }

  public static void startMessageSync(boolean manualSync, boolean fullSync,
      MessageSyncAction.SyncMode syncMode, boolean allowEnqueuedSync) {

    WakeReceiver.stopEnqueuedSync();

    Intent intent = new Intent(App.getContext(), SyncService.class);
    intent.setAction(INTENT_ACTION_MESSAGE_SYNC);
    intent.putExtra("sync_mode", syncMode.name());
    intent.putExtra("manual_sync", manualSync);
    intent.putExtra("full_sync", fullSync);
    // Without this extra the intent uses MSG_WHAT and is queued alongside the others instead of
    // replacing one.
    if (allowEnqueuedSync) {
      intent.putExtra(INTENT_EXTRA_MSG_WHAT, MSG_WHAT_MSG_SYNC);
    }
    App.getContext().startService(intent);
  }

  public static void startContactSync() {
    startContactSync(false, ContactSyncAction.SyncMode.FULL);
  }

  public static void startContactSync(boolean manualSync, ContactSyncAction.SyncMode syncMode) {
    Intent intent = new Intent(App.getContext(), SyncService.class);
    intent.setAction(INTENT_ACTION_CONTACT_SYNC);
    intent.putExtra(ContactSyncAction.INTENT_EXTRA_SYNC_MODE, syncMode.name());
    intent.putExtra(ContactSyncAction.INTENT_EXTRA_MANUAL_SYNC, manualSync);
    App.getContext().startService(intent);
  }

  /**
   * A pending contact sync is always retried as FULL; a message sync uses the mode stored in
   * preferences, and none runs when that mode is null.
   */
  public static void startPendingSyncs() {
    AccountPreferences prefs = App.getAccountPreferences();

    if (prefs.isContactSyncPending()) {
      startContactSync(false, ContactSyncAction.SyncMode.FULL);
    }

    MessageSyncAction.SyncMode msgSync = prefs.getPendingMessageSync();
    if (msgSync != null) {
      startMessageSync(false, false, msgSync, false);
    }
  }

  public static boolean isSyncActive() {
    return syncActive;
  }

  /**
   * stopService leads to onDestroy, which cancels the running action and drops the queued ones.
   */
  public static void stop() {
    Intent intent = new Intent(App.getContext(), SyncService.class);
    App.getContext().stopService(intent);
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return null;
  }

  @Override
  public void onStart(final Intent intent, final int startId) {
    // Older entry point, routed to onStartCommand with zero flags.
    onStartCommand(intent, 0, startId);
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {

    // A null intent gives nothing to run, so this start id is released at once.
    if (intent == null) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }

    // The thread and handler are created on the first start and reused for every later intent, so
    // syncs never run at the same time.
    if (handler == null) {
      SyncHandlerThread thread = new SyncHandlerThread();
      thread.start();

      handler = new ServiceHandler(thread);
    }

    int what = intent.getIntExtra(INTENT_EXTRA_MSG_WHAT, MSG_WHAT);

    // allow only one enqueued service start at a time
    if (what != MSG_WHAT) {
      // Removing earlier messages with the same what value leaves only the newest enqueued message
      // sync waiting; one already running is not affected.
      handler.removeMessages(what);
    }
    Message msg = handler.obtainMessage(what);
    // The start id travels with the message so that handleMessage can pass it to stopSelf.
    msg.arg1 = startId;
    msg.obj = intent;
    handler.sendMessage(msg);

    // If the process is killed, the system redelivers the intent so the sync runs again.
    return START_REDELIVER_INTENT;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (handler != null) {
      handler.stop();
      try {
        handler.getLooper().quit();
      } catch (Exception ex) {
        App.error("error stopping thread", ex);
      }
    }
  }

  private final class ServiceHandler extends Handler {

    private SyncHandlerThread thread = null;

    public ServiceHandler(SyncHandlerThread thread) {
      super(thread.getLooper());
      this.thread = thread;
    }

    /**
     * Drops both kinds of queued messages and raises the thread's cancel flag, which running
     * actions see through isInterrupted; exceptions here are swallowed.
     */
    protected void stop() {
      if (thread != null) {
        try {
          handler.removeMessages(MSG_WHAT);
          handler.removeMessages(MSG_WHAT_MSG_SYNC);
          thread.cancel();
        } catch (Exception ex) {
        }
      }
    }

    @Override
    public void handleMessage(Message msg) {

      final int startId = msg.arg1;
      final Intent intent = (Intent) msg.obj;
      final String intentAction = intent.getAction();

      PowerManager.WakeLock wl = null;
      try {

        SyncAction syncAction = null;
        // An unknown action runs nothing but still releases its start id below.
        if (INTENT_ACTION_MESSAGE_SYNC.equals(intentAction)) {
          syncAction = new MessageSyncAction();
        } else if (INTENT_ACTION_CONTACT_SYNC.equals(intentAction)) {
          syncAction = new ContactSyncAction();
        }

        if (syncAction != null) {
          PowerManager pm = (PowerManager) App.getContext().getSystemService(Context.POWER_SERVICE);
          // The partial wake lock keeps the CPU on while the sync runs; the finally block releases
          // it even if startSync throws.
          wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncService");
          wl.acquire();

          // start sync wrapped by wakelock
          syncAction.setHandlerThread(thread);
          syncActive = true;
          syncAction.startSync(intent);
          syncActive = false;
        }
      } finally {
        if (wl != null) {
          wl.release();
        }
      }

      // stopSelf with a start id stops the service only when it is the latest start id, so queued
      // requests keep the service alive.
      stopSelf(startId);
    }
  }
}
