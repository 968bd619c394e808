/*
 * Foreground service that handles incoming SMS and WAP push intents on its own background thread.
 * onStartCommand() shows the foreground notification and queues each intent with its startId on
 * the ServiceHandler. handleMessage() then dispatches by action and stops the service for that
 * startId. An SMS is either shown as a class 0 message, or saved and re-broadcast to
 * lower-priority receivers. When the intent is marked not privileged, the service instead polls
 * for the stored message through WaitForNewMessageTask. WAP push SI data is parsed by
 * WapPushSiMessage and stored only when it carries a URL.
 */
package com.zenmevia.android.lib.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.activity.ClassZeroActivity;
import com.zenmevia.android.lib.dagger.DaggerForegroundService;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.util.MessageSyncUtil;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.lib.util.TypingCache;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

import javax.inject.Inject;

public class SmsReceiverService extends DaggerForegroundService {

  @Inject
  SyncManager syncManager;
  
  private static Logger logger = Logger.getLogger(SmsReceiverService.class);
  
  /**
   * Read from the "result" extra in onStartCommand() and only used for logging.
   */
  private int mResultCode;
  /**
   * Kept so that onDestroy() can quit the handler thread.
   */
  private Looper mServiceLooper;
  private ServiceHandler mServiceHandler;

  /**
   * Runs on the background looper, so message parsing, database work and the blocking wait below
   * all stay off the main thread.
   */
  private final class ServiceHandler extends Handler {
      public ServiceHandler(Looper looper) {
          super(looper);
      }
      @Override
      public void handleMessage(Message msg) {
        int serviceId = msg.arg1;
        Intent intent = (Intent) msg.obj;
        if (logger.isDebugEnabled()) {
          logger.debug("handleMessage startId: " + serviceId + " intent: " + intent);
        }
        if (intent != null) {
          String action = intent.getAction();
          // Defaults to 0 when the intent has no "errorCode"; the value is passed on to
          // saveIncomingMessage().
          int error = intent.getIntExtra("errorCode", 0);
          if (logger.isDebugEnabled()) {
            logger.debug("handleMessage action: " + action + " error: " + error);
          }
          if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action) || 
              Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
            handleSmsReceived(intent, error);
          } else if (Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION.equals(action)) {
            // Only SI content is handled; WAP pushes of other MIME types are dropped without any
            // action.
            if ("application/vnd.wap.sic".equals(intent.getType())) {
              handleWapPushSiReceived(intent);
            }
          }
        }
        // stop the service
        stopSelf(serviceId);
      }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    
    // Background priority keeps SMS processing from competing with the UI thread.
    HandlerThread thread = new HandlerThread(SmsReceiverService.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();
    mServiceLooper = thread.getLooper();
    mServiceHandler = new ServiceHandler(mServiceLooper);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Started-only service: binding is not supported.
    return null;
  }

  @Override
  public void onDestroy() {
    mServiceLooper.quit();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The service shows its notification before doing any work, using notification id 8791 and a
    // delay taken from the intent.
    showForegroundNotification(8791, MessageNotification.getSmsReceiveNotification(this), DaggerForegroundService.getDelay(intent));
    // A null intent, which the system can deliver on restart, yields 0 here; the handler then
    // skips processing and only calls stopSelf.
    mResultCode = intent != null ? intent.getIntExtra("result", 0) : 0;
    if (mResultCode != 0 && logger.isDebugEnabled()) {
      logger.debug("onStart: #" + startId + " mResultCode: " + mResultCode);
    }

    Message msg = mServiceHandler.obtainMessage();
    msg.arg1 = startId;
    msg.obj = intent;
    mServiceHandler.sendMessage(msg);
    // Not sticky, so the system will not recreate the service with a null intent after it is
    // killed.
    return START_NOT_STICKY;
  }
  
  /**
   * Decides what happens to one received SMS, which may be split into several PDUs; msgs[0]
   * supplies the sender, class and replace flag for all of them.
   */
  private void handleSmsReceived(Intent intent, int error) {
    SmsMessage[] msgs = MessageUtil.getMessagesFromIntent(intent);
    if (msgs.length == 0) {
      return;
    }
    if (logger.isDebugEnabled()) {
      logger.debug(
          "incoming message" + 
              " - address: " + msgs[0].getOriginatingAddress() + 
              ", messageClass: " + msgs[0].getMessageClass() + 
              ", isReplace: " + msgs[0].isReplace() + 
              ", smsc: " + msgs[0].getServiceCenterAddress() + 
              ", timestamp: " + msgs[0].getTimestampMillis() + 
              ", mwiDontStore: " + msgs[0].isMwiDontStore() + 
              ", mwiClearMessage: " + msgs[0].isMWIClearMessage() + 
              ", mwiSetMessage: " + msgs[0].isMWISetMessage());
    }
    
    // The typing cache is notified for the sender even when the message is ignored afterwards.
    TypingCache.getInstance().notifyNewMessage(msgs[0].getOriginatingAddress());
    
    if (!MessageUtil.ignoreIncomingMessage(msgs)) {
      // The flag defaults to true, so intents without this extra take the normal
      // save-and-broadcast path.
      boolean shouldBroadcast = intent.getBooleanExtra("mysms_is_privileged", true);
      if (shouldBroadcast) {
        // Class 0 messages are only displayed: they are never saved or re-broadcast.
        if (msgs[0].getMessageClass().equals(SmsMessage.MessageClass.CLASS_0)) {
          String format = intent.getStringExtra("format");
          displayClassZeroMessage(this, msgs[0], format);
        } else {
          // A replace message first deletes the stored message that has the same address and
          // protocol identifier, so that only the newest copy is kept.
          if (msgs[0].isReplace()) {
            SmsMmsMessage replacedMessage = MessageManager.searchSmsMessage(this, msgs[0].getOriginatingAddress(), msgs[0].getProtocolIdentifier());
            if (replacedMessage != null) {
              MessageManager.deleteMessage(this, replacedMessage, false);
            }
          }
          MessageUtil.saveIncomingMessage(this, msgs, error);
          
          broadcast(this, intent);
        }
      } else {
        // Not privileged: another component writes the message, so this path only waits for it to
        // appear. It does nothing when the listener service is enabled.
        if (App.getAccountPreferences().isListenerServiceEnabled() == false) {
          if (logger.isDebugEnabled()) {
            logger.debug("sms received wait for message id: " + msgs[0].getOriginatingAddress());
          }
          WaitForNewMessageTask task = new WaitForNewMessageTask(getApplicationContext(), msgs[0]);
          // Blocks the handler thread until the task finishes. Each round checks once and then
          // waits up to 2 s; finish() calls notify to end the wait early, and the task's 10 s
          // timeout ends the loop at the latest.
          while (!task.isFinished()) {
            task.run();
            synchronized (task) {
              try {
                task.wait(2000);
              } catch (InterruptedException e) { }
            }
          }
        }
      }
    } else if (logger.isDebugEnabled()) {
      logger.debug("incoming message ignored" + " - address: " + msgs[0].getOriginatingAddress());
    }
  }
  
  /**
   * Forwards the received SMS intent to other apps' receivers by sending it explicitly to each
   * one. The passed intent is modified in place and is left pointing at the last receiver
   * notified.
   */
  private void broadcast(Context context, Intent intent) {
    // Clears any explicit component so the query returns every receiver that matches the action.
    intent.setComponent(null);
    List<ResolveInfo> resolveInfos = context.getPackageManager().queryBroadcastReceivers(intent, 0);
    // Stays -1 if this app has no matching receiver, and in that case receivers are not filtered
    // by priority.
    int myPrio = -1;
    for (ResolveInfo resolveInfo : resolveInfos) {
      if (context.getPackageName().equals(resolveInfo.activityInfo.packageName)) {
        myPrio = resolveInfo.priority;
        break;
      }
    }
    // Sorts from highest to lowest priority so that higher-priority receivers are sent to first.
    Collections.sort(resolveInfos, new Comparator<ResolveInfo>() {
      public int compare(ResolveInfo o1, ResolveInfo o2) {
        if (o1 == null || o2 == null){
          return 0;
        }
        return o1.priority > o2.priority ? -1 : 1;
      }
    });
    for (ResolveInfo resolveInfo : resolveInfos) {
      ActivityInfo activityInfo = resolveInfo.activityInfo;
      String packageName = activityInfo.packageName;
      String className = activityInfo.name;
      int priority = resolveInfo.priority;
      if (logger.isDebugEnabled()) {
        logger.debug(String.format("found package %s (%s) with priority %d", packageName, className, priority));
      }
      // Skips the platform messaging package, this app, and any receiver at or above this app's
      // own priority, which would already have seen the original broadcast. For example, with own
      // priority 100, receivers at 200 and 100 are skipped and one at 50 is notified.
      if ("com.android.mms".equals(packageName) || context.getPackageName().equals(packageName) || (myPrio != -1 && priority >= myPrio)) {
        continue;
      }
      if (logger.isDebugEnabled()) {
        logger.debug(String.format("notify package %s (%s)", packageName, className));
      }
      intent.setClassName(packageName, className);
      try {
        // Receivers must hold RECEIVE_SMS. A failure for one receiver is logged and the loop goes
        // on to the next.
        context.sendOrderedBroadcast(intent, "android.permission.RECEIVE_SMS");
      } catch (Exception e){
        logger.info("not allowed to broadcast sms received intent", e);
      }
    }
  }
  
  private void handleWapPushSiReceived(Intent intent) {
    WapPushSiMessage message = WapPushSiMessage.getFromIntent(intent);
    if (message != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("wap push received: " + message.getContent() + "," + message.getUrl());
      }
      // A push without a URL is parsed but neither stored nor notified.
      if (message.getUrl() != null) {
        SmsMmsMessage mmsMessage = MessageManager.storeWapPushSiMessage(getApplicationContext(), message);
        MessageNotification.updateNotification(getApplicationContext(), mmsMessage);
      }
    }
  }

  private void displayClassZeroMessage(Context context, SmsMessage sms, String format) {
    // NEW_TASK is needed to start an activity from a service context; MULTIPLE_TASK lets several
    // class 0 messages each open their own window. The raw PDU and format are passed so the
    // activity can rebuild the message.
    context.startActivity(
        new Intent(context, ClassZeroActivity.class)
          .putExtra("pdu", sms.getPdu()).putExtra("format", format)
          .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
  }
  
  /**
   * Polls the message store until an unread message from the sender appears or 10 s pass. Checks
   * happen from the service loop and, through the observer, whenever the store changes. run() is
   * synchronized on the task, the same monitor the service loop waits on.
   */
  private class WaitForNewMessageTask {

    private boolean finished;
    /**
     * Start time of the wait, used both for the 2 s match window and for the 10 s timeout.
     */
    private long date;
    private Context context;
    private SmsMessage smsMessage;
    private MessageObserver observer;
    
    public WaitForNewMessageTask(Context context, SmsMessage smsMessage) {
      this.finished = false;
      this.context = context;
      this.smsMessage = smsMessage;
      this.date = System.currentTimeMillis();
      // onChange reruns the check only while hasChanged() is false; run() calls resetChanged()
      // when it decides to keep waiting.
      this.observer = new MessageObserver() {
        @Override
        public void onChange(boolean selfChange) {
          if (!hasChanged()) {
            WaitForNewMessageTask.this.run();
            super.onChange(selfChange);
          }
        }
      };
      // Registered as soon as the task is created; finish() is the only place that unregisters it.
      MessageManager.registerObserver(context, observer);
    }
    
    /**
     * Sets the flag, unregisters the observer and wakes the thread waiting in handleSmsReceived().
     * finish() is called from run(), which already holds this monitor, and re-entering it is
     * allowed.
     */
    private void finish() {
      finished = true;
      MessageManager.unregisterObserver(context, observer);
      synchronized (WaitForNewMessageTask.this) {
        WaitForNewMessageTask.this.notify();
      }
    }
    
    /**
     * A null message, which is possible after a timeout, does nothing. Only messages with a
     * positive id are marked inserted and trigger a cache clear and, when cloud services are on, a
     * sync. Any non-null message updates the notification.
     */
    private void update(SmsMmsMessage message) {
      if (message != null) {
        if (message.getId() > 0) {
          MessageSyncUtil.setMessageInserted(context, message, 0);
          MessageManager.clearConversationListCache();
          if (App.getAccountPreferences().useCloudServices()) {
            syncManager.startMessageSync();
          } 
        }
        MessageNotification.updateNotification(context, message);
      }
    }
    
    public boolean isFinished() {
      return finished;
    }
    
    /**
     * Returns at once after finish(), so a late observer callback cannot process the message
     * twice.
     */
    public synchronized void run() {
      if (finished) {
        return;
      }
      //  finish if new message has been found
      SmsMmsMessage message = MessageManager.getLastUnreadMessage(context, smsMessage.getOriginatingAddress());
      if (message != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("check last unread message: " + message.getAddress() + "," + message.getDate() + ", "+ date + ", " + smsMessage.getTimestampMillis());
        }
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug("check last unread message no found: " + smsMessage.getOriginatingAddress());
        }
      }
      // Matches when the stored date equals the PDU timestamp, or when it is newer than 2 s before
      // the wait began. For example, with date = 50000, a message stored at 49000 matches but one
      // stored at 47000 does not.
      if (message != null && (message.getDate() == smsMessage.getTimestampMillis() || message.getDate() > (date - 2000))) {
        finish();
        // finish() runs before update() so the waiting service thread is already released while
        // the store is updated.
        update(message);
      } else if (System.currentTimeMillis() - date > 10000) {
        //  finish if an timeout has been reached (10s) and notify user
        finish();
        update(message);
        logger.warn("waiting for new message timed out");
      } else {
        // Neither matched nor timed out: the change flag is reset so the next store change
        // triggers another check.
        observer.resetChanged();
      }
    }
  }
}
