/*
 * Synchronises the device's SMS/MMS store with a server message-sync endpoint in both directions.
 * startSync checks the preconditions and runs a one-time initial sync when needed. It then calls
 * sync, which repeats request rounds. Each round sends local pending changes plus acks for the
 * previous server changes. It then applies the server's acks and its insert, update and delete
 * operations. Handlers record touched threads, messages and pending actions in instance fields,
 * and updateThreadsAndMessages and processActions flush them after each round. A static SyncLock
 * serialises every round with outside callers of lock and unlock, and lock also starts a timer
 * thread that releases it after 60 seconds.
 */
package com.zenmevia.android.lib.net.sync;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountManager;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.activity.DialogContainerActivity;
import com.zenmevia.android.lib.activity.DialogContainerActivity.DialogType;
import com.zenmevia.android.lib.dao.MessageOutboxDao;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.manager.SendManager;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageNotification;
import com.zenmevia.android.lib.messaging.MessageSyncConversationEntry;
import com.zenmevia.android.lib.messaging.MessageSyncEntry;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.attachment.AttachmentUploadService;
import com.zenmevia.android.lib.net.PendingJobService;
import com.zenmevia.android.lib.net.api.UserMessageSyncEndpoint;
import com.zenmevia.android.lib.net.fcm.FcmRegistrationService;
import com.zenmevia.android.lib.util.MessageSyncUtil;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.lib.util.MmsConverter;
import com.zenmevia.android.lib.util.PermissionUtil;
import com.zenmevia.android.lib.util.RingtoneUtil;
import com.zenmevia.android.lib.util.SyncUtil;
import com.zenmevia.android.lib.util.TypingCache;
import com.zenmevia.android.lib.util.connectors.SmsConnectorOrderDb.StaticConnector;
import com.zenmevia.api.domain.userMessage.UserMessageSync;
import com.zenmevia.api.domain.userMessage.UserMessageSyncAck;
import com.zenmevia.api.domain.userMessage.UserMessageSyncRequest;
import com.zenmevia.api.domain.userMessage.UserMessageSyncResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class MessageSyncAction extends SyncAction
{
  private static final Logger logger = Logger.getLogger(MessageSyncAction.class);

  /**
   * Read once from resources when the class loads, so App.getContext must already work by then. It
   * caps how many local changes getMessagesToSync sends and is also the server-sync limit
   * requested in FULL and GET mode.
   */
  private static final int MESSAGES_PER_REQUEST = App.getContext().getResources().getInteger(R.integer.sync_message_sync_limit);

  /**
   * Used as the search range for the duplicate check on incoming mobile-carrier messages in
   * insertMessage; a value of zero or less turns that check off.
   */
  public static final int CHECK_RANGE = App.getContext().getResources().getInteger(R.integer.sync_message_duplicate_check_range);

  /**
   * Monitor guarding creation of lockThread in startLockThread and its interrupt-and-clear in
   * unlock.
   */
  private static final Object LOCK_OBJECT = new Object();
  
  /**
   * Shared by every instance: sync holds it for one request round at a time, and outside callers
   * of lock hold it until unlock or until the 60-second timer fires.
   */
  private static SyncLock lock = new SyncLock();
  /**
   * Non-null while an outside caller holds the lock through lock(who), referring to the timer
   * thread that will release it.
   */
  private static Thread lockThread = null;
  
  /**
   * FULL pushes local changes and applies server changes; GET never builds local syncs or handles
   * server acks; PUSH never applies server syncs and asks for a sync limit of 0.
   */
  public enum SyncMode
  {
    FULL,
    GET,
    PUSH
  }
  
  /**
   * Snapshot of the fields that identify one sync, used with List.contains to skip a sync already
   * sent or applied during the same sync() call; equality is field by field.
   */
  private class SyncData
  {
    private int messageId;
    private int deviceMessageId;
    private int operation;
    private Integer status;
    private Boolean locked;
    
    public SyncData(UserMessageSync sync)
    {
      this.messageId = sync.getMessageId();
      this.deviceMessageId = sync.getDeviceMessageId();
      this.operation = sync.getOperation();
      this.status = sync.getStatus();
      this.locked = sync.getLocked();
    }
    
    @Override
    public boolean equals(Object obj)
    {
      if (obj instanceof SyncData)
      {
        SyncData other = (SyncData)obj;
        
        // A null status is treated as -1, so two syncs with null status compare equal.
        int otherStatus = other.status == null? -1 : other.status;
        int status = this.status == null? -1 : this.status;
        
        // Locked is coded as -1, 1 or 0 so that null, true and false stay three distinct values in
        // the comparison.
        int l1 = other.locked == null? -1 : other.locked? 1 : 0;
        int l2 = this.locked == null? -1 : this.locked? 1 : 0;
        
        return other.messageId == messageId &&
               other.deviceMessageId == deviceMessageId &&
               other.operation == operation &&
               otherStatus == status &&
               l1 == l2;
      }
      
      return false;
    }
  }
  
  @Inject
  Context context;
  
  @Inject
  SendManager sendManager;
  
  @Inject
  MessageOutboxDao outboxDb;
  
  @Inject
  AccountPreferences accountPreferences;
  
  private AccountPreferences prefs;
  
  /**
   * Set when applying a server change altered the read state of a stored message; processActions
   * refreshes the notification and clears it.
   */
  private boolean updateMessageNotification;
  /**
   * Set whenever an outbox entry was created; processActions schedules the send service and clears
   * it.
   */
  private boolean sendPendingSmsMessages;
  /**
   * Thread ids whose conversations need fixing; sync() recreates it, so the handlers that add to
   * it must only run inside sync().
   */
  private HashSet<Long> updateThreads;
  private HashMap<Long, SmsMmsMessage> updateMessages;
  /**
   * Per thread, a message whose delivery status changed; a thread is never in both this map and
   * updateMessages.
   */
  private HashMap<Long, SmsMmsMessage> updateMessagesDelivered;
  
  /**
   * Keeps one message per thread, preferring unread over read and then the later date. Example:
   * stored read message at date 100 and new unread at 50, so the new one replaces it; stored
   * unread at 100 and new unread at 50, so the stored one stays. On replacement the thread's
   * delivered entry is dropped so the thread is reported only once.
   */
  private void addToUpdateMessages(SmsMmsMessage message)
  {
    if(updateMessages == null)
    {
      updateMessages = new HashMap<Long, SmsMmsMessage>();
    }

    SmsMmsMessage upm = updateMessages.get(message.getThreadId());
    if(upm == null || (!message.getRead() && upm.getRead()) || (message.getRead() == upm.getRead() && message.getDate() > upm.getDate()))
    {
      updateMessages.put(message.getThreadId(), message);
      
      if(updateMessagesDelivered != null)
      {
        updateMessagesDelivered.remove(message.getThreadId());
      }
    }
  }
  
  /**
   * Skipped when the thread already has an entry in updateMessages; a later delivered message for
   * the same thread replaces an earlier one.
   */
  private void addToUpdateMessagesDelivered(SmsMmsMessage message)
  {
    if(updateMessagesDelivered == null)
    {
      updateMessagesDelivered = new HashMap<Long, SmsMmsMessage>();
    }
    
    if(updateMessages == null || !updateMessages.containsKey(message.getThreadId()))
    {
      updateMessagesDelivered.put(message.getThreadId(), message);
    }
  }
  
  /**
   * Returns true only when sync finished. Every early false return stops the run; only the
   * offline, initial-sync-failure and sync-failure paths save the mode and schedule a retry
   * through PendingJobService.
   */
  @Override
  public boolean startSync(Intent intent)
  {
    // Refreshed on every call, and all later private methods read prefs, so this method must run
    // before them.
    prefs = App.getAccountPreferences();
    
    if(!PermissionUtil.checkPermissions(context, Manifest.permission.READ_SMS))
    {
      return false;
    }
    
    SyncMode mode = null;
    try
    {
      // valueOf throws on a missing or unknown extra; that path returns without scheduling a
      // retry.
      mode = SyncMode.valueOf(intent.getStringExtra("sync_mode"));
    }
    catch(Exception e)
    {
      logger.error("invalid sync mode", e);
      return false;
    }
    
    // While a detected mass deletion is unconfirmed, each run only shows the dialog again; both
    // flags are cleared after a later successful sync.
    if(prefs.isMassDeleteDetected() && !prefs.isMassDeleteConfirmed())
    {
      DialogContainerActivity.showDialog(context, DialogType.MASS_DELETION, null);
      
      return false;
    }
    
    boolean manualSync = intent.getBooleanExtra("manual_sync", false);
    boolean fullSync = intent.getBooleanExtra("full_sync", false);
    boolean defaultSmsApp = App.isDefaultSmsApp(context, false);
    
    // Without cloud services the device id is invalidated, and old messages are pruned on a full
    // sync when this is the default SMS app. No retry is scheduled.
    if(!prefs.useCloudServices())
    {
      AccountManager.invalidateDeviceId(context, !prefs.isDeviceInvalidated());
      
      if(fullSync && defaultSmsApp)
      {
        MessageManager.deleteOldMessages(context);
      }
      
      if(logger.isDebugEnabled())
      {
        logger.debug("cloud services not enabled => no sync");
      }
      return false;
    }
    
    // When offline, the mode is stored so the pending job can repeat this sync once connected.
    if(!PendingJobService.isConnected(context))
    {
      prefs.setPendingMessageSync(mode);
      PendingJobService.schedule(context);
      
      return false;
    }
    
    FcmRegistrationService.checkC2dmRegistration();
    
    boolean initialMessageSyncRun = false;
    // initialMessageSyncRun marks that the initial sync already ran in this call, which skips the
    // old-message deletion, the initial-sync completion, the entry refresh and the mass-deletion
    // check below.
    if(!prefs.isInitialMessageSyncComplete())
    {
      if(logger.isDebugEnabled())
      {
        logger.debug("initial sync necessary");
      }
      
      if(!initialMessageSync(defaultSmsApp))
      {
        prefs.setPendingMessageSync(mode);
        PendingJobService.schedule(context);
        
        return false;
      }
      else
      {
        initialMessageSyncRun = true;
      }
    }
    
    // Full-sync maintenance runs before the sync loop, so entries refreshed here are already
    // included in the first request. A detected mass deletion sets the flags, shows the dialog and
    // stops without a retry.
    if(fullSync)
    {
      if(defaultSmsApp)
      {
        if(manualSync)
        {
          MessageSyncUtil.syncQueuedMessages(context);
        }

        if(!initialMessageSyncRun)
        {
          MessageManager.deleteOldMessages(context);
        }
      }
      
      if(!initialMessageSyncRun)
      {
        if(!prefs.isInitialMessageSyncFullComplete())
        {
          completeInitialSync();
        }

        if(manualSync || !defaultSmsApp)
        {
          MessageSyncUtil.updateMessageSyncEntries(context);

          checkAutoDeleteLimit();
        }

        if(MessageSyncUtil.checkMassDeletion(context))
        {
          prefs.setMassDeleteDetected(true);
          prefs.setMassDeleteConfirmed(false);

          DialogContainerActivity.showDialog(context, DialogType.MASS_DELETION, null);
          
          return false;
        }
      }
    }
    
    // A success records the completion for the mode and the time, and clears any mass-deletion
    // flags left over from a confirmed deletion.
    if(sync(mode, false, defaultSmsApp))
    {
      prefs.setMessageSyncCompleted(mode);
      prefs.setLastMessageSyncTime(System.currentTimeMillis());
      
      if(prefs.isMassDeleteDetected())
      {
        prefs.setMassDeleteDetected(false);
        prefs.setMassDeleteConfirmed(false);
      }
      
      return true;
    }
    else
    {
      prefs.setPendingMessageSync(mode);
      PendingJobService.schedule(context);

      return false;
    }
  }

  /**
   * Creates sync entries for the existing store messages, then pulls server messages in GET mode.
   * If nothing has been synced yet (oldest date 0), only a limited number of messages per
   * conversation are queued, and the full-complete flag stays false so completeInitialSync runs on
   * a later full sync. Otherwise entries are split by the oldest synced date and the flag is set
   * at once.
   */
  private boolean initialMessageSync(boolean defaultSmsApp)
  {
    if(!createMessageSyncEntries(defaultSmsApp))
    {
      return false;
    }
    
    if(sync(SyncMode.GET, true, defaultSmsApp))
    {
      long oldestSyncedDate = MessageSyncUtil.getOldestSyncedDate(context);
      if(logger.isInfoEnabled())
      {
        logger.info("oldest synced date: " + oldestSyncedDate);
      }

      if(oldestSyncedDate == 0)
      {
        if(!prepareInitialMessageSync())
        {
          return false;
        }
      }
      else
      {
        MessageSyncUtil.setIgnoredMessagesInserted(context, oldestSyncedDate);
        processIgnoredSyncs(MessageSyncUtil.getIgnoredPendingUploadMessages(context, oldestSyncedDate));
        
        prefs.setInitialMessageSyncFullComplete(true);
      }

      prefs.setInitialMessageSyncComplete(true);
      
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Returns at once when either flag is already set. Otherwise it clears the sync table first, so
   * a run that stopped before the flag was set starts again from an empty table.
   */
  private boolean createMessageSyncEntries(boolean defaultSmsApp)
  {
    if(prefs.isMessageSyncEntriesCreated() || prefs.isInitialMessageSyncComplete())
    {
      return true;
    }
    
    MessageSyncUtil.clearSyncTable(context);
    
    List<Conversation> conversations = null;
    
    if(defaultSmsApp)
    {
      conversations = MessageManager.getConversationList(context, false, true, false);
    }
    else
    {
      conversations = MessageManager.getConversationListNonDefault(context);
    }
    
    // A null list from either source counts as failure, so initialMessageSync fails and startSync
    // schedules a retry.
    if(conversations == null)
    {
      return false;
    }
    
    for(Conversation conversation: conversations)
    {
      // Conversations with no messages or with a thread id of zero or below are skipped.
      if(conversation.getMessageCount() > 0 && conversation.getThreadId() > 0)
      {
        for(SmsMmsMessage message: MessageManager.getMessages(context, conversation.getThreadId(), null))
        {
          if(message.isTypeMms())
          {
            // MMS notification indications (type 130) are skipped
            if(message.getMmsMessageType() != 130)
            {
              MmsConverter.convertMms(message, true);
            }
          }
          else
          {
            // add sms as ignored so they will be synced later
            MessageSyncUtil.setMessageIgnored(context, message, 0);
          }
        }
      }
    }
    
    // Set only after every conversation has been processed, so an exception before this point
    // repeats the whole step next time.
    prefs.setMessageSyncEntriesCreated(true);
    
    return true;
  }
  
  /**
   * Clears the full-complete flag, then queues at most the configured per-conversation limit of
   * the newest entries for each conversation. It checks for interruption after each conversation;
   * a false return fails initialMessageSync, and startSync then schedules a retry.
   */
  private boolean prepareInitialMessageSync()
  {
    prefs.setInitialMessageSyncFullComplete(false);
    
    int limit = context.getResources().getInteger(R.integer.sync_message_initial_per_conversation_limit);
    List<MessageSyncConversationEntry> oldIgnoredConversations = MessageSyncUtil.getConversations(context);
    for(MessageSyncConversationEntry conversation: oldIgnoredConversations)
    {
      List<MessageSyncEntry> messages = MessageSyncUtil.getMessages(context, conversation.getAddress(), limit);
      processIgnoredSyncs(messages);
      
      if(isInterrupted())
      {
        return false;
      }
    }
    
    return true;
  }

  /**
   * Marks all remaining ignored entries as inserted and queues those still pending upload (date
   * bound 0). It then sets the full-complete flag so startSync stops calling it. The result is
   * always true and the caller ignores it.
   */
  private boolean completeInitialSync()
  {
    if(logger.isInfoEnabled())
    {
      logger.info("complete initial message sync");
    }
    
    MessageSyncUtil.setIgnoredMessagesInserted(context);
    processIgnoredSyncs(MessageSyncUtil.getIgnoredPendingUploadMessages(context, 0));
    
    prefs.setInitialMessageSyncFullComplete(true);

    return true;
  }
  
  /**
   * Runs until the flag is set, which only happens after the initial sync is complete. Threads
   * with negative ids are skipped. Example: a limit of 200 gives a per-conversation threshold of
   * 210, so 211 messages trigger the dialog; the total must strictly exceed the total limit. If
   * neither trips, auto delete is turned on without asking.
   */
  private void checkAutoDeleteLimit()
  {
    if(prefs.isAutoDeleteLimitChecked())
    {
      return;
    }

    int maxCount = prefs.getAutoDeleteSmsLimit() + 10;
    int maxTotal = prefs.getAutoDeleteSmsTotalLimit();

    boolean show = false;
    int total = 0;

    List<Conversation> conversations = MessageManager.getConversationList(context, false);
    for(Conversation conversation: conversations)
    {
      if(conversation.getThreadId() >= 0)
      {
        int count = conversation.getMessageCount();

        total += count;

        if(count > maxCount)
        {
          show = true;
        }
      }
    }

    if(total > maxTotal)
    {
      show = true;
    }

    if(prefs.isInitialMessageSyncComplete() && !prefs.isAutoDeleteLimitChecked())
    {
      if(show)
      {
        DialogContainerActivity.showDialog(context, DialogType.AUTO_DELETE, null);
      }
      else
      {
        prefs.setAutoDeleteEnabled(true);
      }

      prefs.setAutoDeleteLimitChecked(true);
    }
  }
  
  /**
   * Runs request rounds until no local syncs, acks or server syncs remain and nothing new was
   * queued. Each handled list lives for the whole call, so an entry sent or applied once is not
   * repeated in a later round. Returns false on a server error code, an exception, or the
   * no-progress guard.
   */
  private boolean sync(SyncMode mode, boolean fullInitialSyncRun, boolean defaultSmsApp)
  {
    List<SyncData> handledSyncs = new ArrayList<SyncData>();
    List<SyncData> handledServerSyncs = new ArrayList<SyncData>();
    
    updateThreads = new HashSet<Long>();
    
    UserMessageSync[] syncs = null;
    UserMessageSync[] serverSyncs = null;
    UserMessageSyncAck[] acks = null;
    boolean moreMessages;
    
    boolean firstRun = true;
    
    int deviceId = prefs.getDeviceId();
    
    // Computed once per call; the initial pull passes true for fullInitialSyncRun, so it never
    // uses sync-only handling.
    boolean syncOnly = !fullInitialSyncRun && SyncUtil.isSyncOnly();
    
    if(logger.isDebugEnabled())
    {
      logger.debug("starting message sync");
    }
    
    try
    {
      do
      {
        // hold the message sync lock while handling one request round
        lock.lock();
        try
        {
          // Only the first round builds local syncs here; later rounds build them at the end of
          // the previous round, so they travel with that round's acks. In GET mode syncs stays
          // null.
          if(firstRun)
          {
            if(mode == SyncMode.FULL || mode == SyncMode.PUSH)
            {
              // Queued triggers are cleared before entries are read, so a change queued after this
              // point shows up through moreMessages and forces another round.
              SyncService.clearQueuedMessageSyncs();

              syncs = getMessagesToSync(handledSyncs);
            }

            firstRun = false;
          }

          // Each request carries this round's local changes and the acks for the server syncs
          // applied in the previous round.
          UserMessageSyncRequest request = new UserMessageSyncRequest();
          request.setSyncs(syncs);
          request.setSyncAcks(acks);
          request.setDeviceId(deviceId);
          request.setSyncUnreliable(!defaultSmsApp);

          if(mode == SyncMode.PUSH)
          {
            // push only, no server syncs requested
            request.setSyncLimit(0);
          }
          else
          {
            request.setSyncLimit(MESSAGES_PER_REQUEST);
          }

          UserMessageSyncResponse response = UserMessageSyncEndpoint.request(request);

          int errorCode = response.getErrorCode();
          // Any nonzero code stops the whole sync, and the finally block still flushes updates.
          // For code 105 the device is marked invalidated and its id invalidated.
          if(errorCode != 0)
          {
            logger.warn("server returned error code " + response.getErrorCode());

            if(errorCode == 105)
            {
              if(logger.isDebugEnabled())
              {
                logger.debug("invalid deviceId");
              }

              prefs.setDeviceInvalidated(true);
              AccountManager.invalidateDeviceId(context);
            }

            return false;
          }
          
          if(mode == SyncMode.FULL || mode == SyncMode.PUSH)
          {
            handleServerAcks(response.getSyncAcks());
          }

          if(mode == SyncMode.FULL || mode == SyncMode.GET)
          {
            serverSyncs = response.getSyncs();
            // When this is not the default SMS app, handleUpdateCounters is true, so server
            // changes go only to sync entries and never to the device message store.
            acks = handleServerSyncs(serverSyncs, handledServerSyncs, defaultSmsApp? false : true, syncOnly);

            // If the server sent syncs but none produced an ack and there is nothing local to
            // send, the next request would be unchanged, so the loop stops here.
            if(acks == null && serverSyncs != null && serverSyncs.length > 0 && (syncs == null || syncs.length == 0))
            {
              logger.warn("all syncs failed, so stop sync to avoid infinite loop");
              return false;
            }
          }

          // Flushing after every round lets notifications and lists update while a long sync is
          // still running.
          updateThreadsAndMessages();
          processActions();

          if(mode == SyncMode.FULL || mode == SyncMode.PUSH)
          {
            // The returned flag keeps the loop going when changes were queued during this round,
            // even if getMessagesToSync returns nothing new.
            moreMessages = SyncService.clearQueuedMessageSyncs();

            syncs = getMessagesToSync(handledSyncs);

            // When local syncs are going out, acks for deletes with no device message id are
            // removed from the next request; if none remain, acks becomes null. The copy is made
            // lazily and the original array is iterated, so removal is safe.
            if(syncs != null && syncs.length > 0 && acks != null && acks.length > 0)
            {
              List<UserMessageSyncAck> tempAcks = null;
              for(UserMessageSyncAck ack: acks)
              {
                if(ack.getOperation() == 2 && ack.getDeviceMessageId() <= 0)
                {
                  if(tempAcks == null)
                  {
                    tempAcks = new ArrayList<UserMessageSyncAck>(Arrays.asList(acks));
                  }
                  tempAcks.remove(ack);
                }
              }

              if(tempAcks != null)
              {
                if(tempAcks.isEmpty())
                {
                  acks = null;
                }
                else
                {
                  acks = tempAcks.toArray(new UserMessageSyncAck[tempAcks.size()]);
                }
              }
            }
          }
          else
          {
            moreMessages = false;
          }
        }
        finally
        {
          // Released between rounds, so an outside lock(who) can take it between two requests.
          lock.unlock();
        }
      }
      // sync while there are message acks or messages to handle
      while((syncs != null && syncs.length > 0) || (acks != null && acks.length > 0) ||
            (serverSyncs != null && serverSyncs.length > 0) ||
            moreMessages);
    }
    catch(Exception e)
    {
      logger.error("message sync failed", e);
      return false;
    }
    finally
    {
      // Runs after success, error and early returns alike; its own errors are only logged, so they
      // never replace the method's result.
      try
      {
        updateThreadsAndMessages();
        processActions();
      }
      catch(Exception e)
      {
        logger.error("failed to update threads", e);
      }
    }
    
    return true;
  }
  
  /**
   * Returns null when the query is empty, and an empty array when every entry is skipped; the loop
   * condition treats both as nothing to send. Entries whose store message is missing, or that were
   * already sent in this run, are skipped.
   */
  private UserMessageSync[] getMessagesToSync(List<SyncData> handledSyncs)
  {
    List<MessageSyncEntry> syncEntries = MessageSyncUtil.getMessagesToSync(context, MESSAGES_PER_REQUEST);
    if(syncEntries.size() == 0)
    {
      return null;
    }

    List<UserMessageSync> tempSyncs = new ArrayList<UserMessageSync>();
    for(MessageSyncEntry syncEntry: syncEntries)
    {
      UserMessageSync sync = getSync(syncEntry);
      if(sync == null)
      {
        continue;
      }
      
      SyncData data = new SyncData(sync);
      if(handledSyncs.contains(data))
      {
        if(logger.isDebugEnabled())
        {
          logger.debug("message sync already handled for message with id " + sync.getDeviceMessageId());
        }
      }
      else
      {
        handledSyncs.add(data);
        tempSyncs.add(sync);
      }

      // only MESSAGES_PER_REQUEST messages at the same time
      if(tempSyncs.size() == MESSAGES_PER_REQUEST)
      {
        break;
      }
    }

    return tempSyncs.toArray(new UserMessageSync[tempSyncs.size()]);
  }
  
  /**
   * Delete syncs carry only the ids, operation and origin. Inserts add address, body and
   * direction, and inserts and updates add read, locked, status and dates. An insert entry with no
   * address first has its store message loaded and passed to updateOldEntry before the address and
   * body are read; if that message is gone, null makes the caller skip the entry.
   */
  private UserMessageSync getSync(MessageSyncEntry syncEntry)
  {
    UserMessageSync sync = new UserMessageSync();

    if(syncEntry != null)
    {
      sync.setDeviceMessageId((int)syncEntry.getId());
      sync.setMessageId(syncEntry.getServerMessageId());
      sync.setOperation(syncEntry.getServerOperation());
      sync.setOrigin(syncEntry.getOrigin());

      // operation 2 = delete, 1 = insert
      if(sync.getOperation() != 2)
      {
        if(sync.getOperation() == 1)
        {
          if(syncEntry.getAddress() == null)
          {
            SmsMmsMessage message = MessageManager.getMessage(context, syncEntry.getStoreMessageId(), syncEntry.getStoreType());
  
            if(message == null)
            {
              return null;
            }
  
            if(message.isTypeMms() && !message.isMmsDetailsLoaded())
            {
              MessageManager.loadMmsDetails(context, message);
            }

            MessageSyncUtil.updateOldEntry(context, syncEntry, message);
          }
          
          sync.setAddress(I18n.normalizeMsisdn(syncEntry.getAddress(), true));
          sync.setMessage(syncEntry.getBody());
          // Folder 1 marks the message as incoming, the same code createSmsMessage uses for the
          // inbox.
          sync.setIncoming(syncEntry.getFolder() == 1);
        }

        sync.setRead(syncEntry.getRead());
        sync.setLocked(syncEntry.getLocked());
        // The device status code is converted for the server here; updateSmsMessage maps server
        // codes back to device codes.
        sync.setStatus(MessageSyncUtil.convertStatusToMysms(syncEntry.getStatus()));
        sync.setDateSent(new Date(syncEntry.getMessageDate()));
        if(syncEntry.getDateStatus() != null)
        {
          sync.setDateStatus(new Date(syncEntry.getDateStatus()));
        }
      }
    }

    return sync;
  }
  
  /**
   * Each ack is handled on its own, so one failing ack is logged and the rest still run.
   */
  private void handleServerAcks(UserMessageSyncAck[] acks)
  {
    if(acks == null)
    {
      if(logger.isDebugEnabled())
      {
        logger.debug("no acks from server");
      }
      return;
    }
    
    for(UserMessageSyncAck ack: acks)
    {
      try
      {
        handleServerAck(ack);
      }
      catch(Exception e)
      {
        logger.error("failed to handle server ack: " + ack.getDeviceMessageId(), e);
      }
    }
  }
  
  private void handleServerAck(UserMessageSyncAck ack)
  {
    int messageId = ack.getMessageId();
    int deviceMessageId = ack.getDeviceMessageId();
    int operation = ack.getOperation();
    
    if(logger.isDebugEnabled())
    {
      logger.debug("processing ack for msg id: " + deviceMessageId + ", server msg id: " + messageId);
    }
    
    // Every ack needs a server id. A device id is required except for deletes, which are resolved
    // by server id alone.
    if(messageId <= 0 || (deviceMessageId <= 0 && operation != 2))
    {
      if(logger.isDebugEnabled())
      {
        logger.debug("invalid message id: " + deviceMessageId + ", server: " + messageId);
      }
      return;
    }
    
    // Insert and update acks link the device entry to its server id, and delete acks remove the
    // entry by server id; acks with any other operation are ignored.
    if(operation == 1 || operation == 0)
    {
      // insert or update ack
      if(!MessageSyncUtil.setMessageSynced(context, deviceMessageId, messageId))
      {
        logger.warn("processing ack was not successful for msg id: " + deviceMessageId);
      }
    }
    else if(operation == 2)
    {
      // delete ack
      if(!MessageSyncUtil.delete(context, messageId))
      {
        logger.warn("processing ack was not successful for server msg id: " + messageId);
      }
    }
  }
  
  /**
   * Returns null rather than an empty array when nothing is acked; the no-progress guard and the
   * loop condition in sync rely on this.
   */
  private UserMessageSyncAck[] handleServerSyncs(UserMessageSync[] syncs, List<SyncData> handledSyncs, boolean handleUpdateCounters, boolean syncOnly)
  {
    if(syncs == null)
    {
      if(logger.isDebugEnabled())
      {
        logger.debug("no syncs from server");
      }
      return null;
    }
    
    List<UserMessageSyncAck> syncAcks = new ArrayList<UserMessageSyncAck>();
    for(UserMessageSync sync: syncs)
    {
      UserMessageSyncAck ack = handleServerSync(sync, handledSyncs, handleUpdateCounters, syncOnly);
      if(ack != null)
      {
        syncAcks.add(ack);
      }
    }
    
    if(syncAcks.size() == 0)
    {
      return null;
    }
    
    return syncAcks.toArray(new UserMessageSyncAck[syncAcks.size()]);
  }
  
  /**
   * Returns the ack for the server, or null when the sync repeats one already handled in this run
   * or could not be applied. The ack starts with the server's ids and operation.
   */
  private UserMessageSyncAck handleServerSync(UserMessageSync sync, List<SyncData> handledSyncs, boolean handleUpdateCounters, boolean syncOnly)
  {
    if(logger.isDebugEnabled())
    {
      logger.debug("handling msg: " + sync.getMessageId());
    }
    
    // check if same sync has already been handled
    SyncData data = new SyncData(sync);
    if(handledSyncs.contains(data))
    {
      logger.warn("sync already handled. msg: " + sync.getMessageId());
      return null;
    }
    handledSyncs.add(data);
    
    UserMessageSyncAck ack = new UserMessageSyncAck();
    ack.setMessageId(sync.getMessageId());
    ack.setDeviceMessageId(sync.getDeviceMessageId());
    ack.setOperation(sync.getOperation());
    
    MessageSyncEntry serverMessage = null;
    if(sync.getMessageId() > 0)
    {
      serverMessage = MessageSyncUtil.getServerMessage(context, sync.getMessageId());
    }
    
    boolean success = true;
    
    // operation 0 = update, 1 = insert, 2 = delete
    if(sync.getOperation() == 0)
    {
      // The result of updateMessage is ignored, so an update always gets an ack, even when its ids
      // were invalid.
      updateMessage(serverMessage, sync, handleUpdateCounters);
    }
    else if(sync.getOperation() == 1)
    {
      // An insert for a server message that already has a store message is handled as an update,
      // and the ack gets the local entry id.
      if(serverMessage != null && serverMessage.getStoreMessageId() > 0)
      {
        // same message synced multiple times
        // try to update message sync entry
        
        if(logger.isDebugEnabled())
        {
          logger.debug("server msg already exists: " + sync.getMessageId());
        }
        
        // the deviceId of sync might have changed, set the new one to ack it
        sync.setDeviceMessageId((int)serverMessage.getId());
        ack.setDeviceMessageId(sync.getDeviceMessageId());
        
        updateMessage(serverMessage, sync, handleUpdateCounters);
      }
      else
      {
        // An entry that has a server id but no store message is removed before the message is
        // inserted again.
        if(serverMessage != null && serverMessage.getServerMessageId() > 0)
        {
          MessageSyncUtil.delete(context, serverMessage.getServerMessageId());
        }

        // Sync-only mode sends incoming messages down the entry-only path as well, so they create
        // a sync entry without writing to the device store.
        MessageSyncEntry entry = insertMessage(sync, handleUpdateCounters || (syncOnly && sync.getIncoming()));
        if(entry != null && entry.getId() > 0)
        {
          ack.setDeviceMessageId((int)entry.getId());
        }
        else
        {
          success = false;
        }
      }
    }
    else if(sync.getOperation() == 2)
    {
      // A delete for an unknown server message is still acked, because success stays true.
      if(serverMessage != null)
      {
        deleteMessage(sync, serverMessage, handleUpdateCounters);
      }
    }
    else
    {
      success = false;
    }
    
    if(success)
    {
      return ack;
    }
    
    return null;
  }
  
  /**
   * Returns true only when the entry's status changed. The store message is loaded only when the
   * entry has a store id, and it is written only outside counters mode. A status change to 47 from
   * a non-FRIENDS origin recreates an outbox entry, 79 removes outbox rows, and 0 gives delivery
   * feedback.
   */
  private boolean updateMessage(MessageSyncEntry syncEntry, UserMessageSync sync, boolean handleUpdateCounters)
  {
    long deviceMessageId = sync.getDeviceMessageId();
    long messageId = sync.getMessageId();
    
    if(syncEntry == null || deviceMessageId <= 0 || messageId <= 0)
    {
      if(logger.isDebugEnabled())
      {
        logger.debug("invalid message id: " + deviceMessageId + ", server: " + messageId);
      }
      return false;
    }
    
    if(logger.isDebugEnabled())
    {
      logger.debug("updating msg: " + deviceMessageId);
    }
    
    // Captured before updateSmsMessage changes the entry, so the values can be compared
    // afterwards.
    boolean wasRead = syncEntry.getRead();
    int status = syncEntry.getStatus();
    
    SmsMmsMessage message = syncEntry.getStoreMessageId() > 0? MessageManager.getMessage(context, syncEntry.getStoreMessageId(), syncEntry.isMms()? 1 : 0) : null;
    
    updateSmsMessage(message, syncEntry, sync);
    
    // the device message is only updated when not handling update counters
    if(message != null && !handleUpdateCounters)
    {
      updateThreads.add(message.getThreadId());

      // The notification is refreshed only when exactly one row was updated and the read state
      // actually changed.
      if(MessageManager.updateMessage(context, message, false) == 1 && wasRead != message.getRead())
      {
        updateMessageNotification = true;
      }
    }
    
    MessageSyncUtil.updateMessageSyncEntry(context, syncEntry, handleUpdateCounters, false);
    
    if(logger.isDebugEnabled())
    {
      logger.debug("message update status changed: " + message + ", " + (status != syncEntry.getStatus()));
    }
    
    if(status != syncEntry.getStatus())
    {
      // status changed - check if it is message resend
      
      int newStatus = syncEntry.getStatus();
      
      // initialSync is false here, so the status date plays no part: any change to 47 from a
      // non-FRIENDS origin queues the message again.
      if(shouldCreateOutboxEntry(newStatus, sync.getOrigin(), syncEntry.getDateStatus(), false))
      {
        if(logger.isDebugEnabled())
        {
          logger.debug("handling remote sms/mms resend: " + message);
        }

        if(message != null)
        {
          MessageNotification.clearOutboxSendingFailedNotification(context, message);
        }

        if(sendManager.createOutboxEntry(syncEntry, true, true, false, syncEntry.getDateStatus()))
        {
          sendPendingSmsMessages = true;
        }
      }
      else if(newStatus == 79)
      {
        // Outbox rows are removed by sync entry id first, falling back to the store message id
        // when none matched and a store id exists.
        if(!outboxDb.deleteWithMessageSyncId(syncEntry.getId()) && syncEntry.getStoreMessageId() > 0)
        {
          outboxDb.deleteWithMessageId(syncEntry.getStoreMessageId());
        }
      }
      else if(newStatus == 0)
      {
        if(accountPreferences.isToastDeliveryConfirmation())
        {
          // A Toast needs a Looper thread, so it is posted to the main looper.
          new Handler(Looper.getMainLooper()).post(new Runnable()
          {
            @Override
            public void run()
            {
              Toast.makeText(context, context.getString(R.string.info_sms_delivered_text), Toast.LENGTH_SHORT).show();
            }
          });
        }
        
        String ringtoneUri = accountPreferences.getNotificationSoundDelivery();
        RingtoneUtil.playRingtone(context, ringtoneUri, accountPreferences);
        if(accountPreferences.isNotificationVibrateDeliveryConfirmation())
        {
          RingtoneUtil.vibrate(context, accountPreferences);
        }
      }
      
      if(message != null)
      {
        addToUpdateMessagesDelivered(message);
      }
      
      return true;
    }
    
    return false;
  }
  
  /**
   * Either message or syncEntry may be null; createSmsMessage passes only a message. Read is only
   * ever set to true, and the status is mapped only when the current delivery status is nonzero.
   */
  private void updateSmsMessage(SmsMmsMessage message, MessageSyncEntry syncEntry, UserMessageSync sync)
  {
    if(sync.getDateSent() != null)
    {
      if(message != null)
      {
        message.setDate(sync.getDateSent().getTime());
      }
      if(syncEntry != null)
      {
        syncEntry.setMessageDate(sync.getDateSent().getTime());
      }
    }

    int deliveryStatus = 0;
    if(message != null)
    {
      deliveryStatus = message.getDeliveryStatus();
    }
    else
    {
      deliveryStatus = syncEntry.getStatus();
    }
    
    if(sync.getRead() != null && sync.getRead())
    {
      // do not allow to mark message as unread using sync update
      
      if(message != null)
      {
        message.setRead(true);
      }
      if(syncEntry != null)
      {
        syncEntry.setRead(true);
      }
    }

    int status = sync.getStatus();
    
    // Example: current status 32 and server status 3 gives 64; 5 and 6 both give 79, and 0 gives
    // -1. Other server values keep the current status but still overwrite the status date.
    if(deliveryStatus != 0)
    {
      // map mysms status to device delivery status
      if(status == 1)
      {
        deliveryStatus = 32;
      }
      else if(status == 3)
      {
        deliveryStatus = 64;
      }
      else if(status == 2)
      {
        deliveryStatus = 0;
      }
      else if(status == 4)
      {
        deliveryStatus = 47;
      }
      else if(status == 5 || status == 6)
      {
        deliveryStatus = 79;
      }
      else if(status == 0)
      {
        deliveryStatus = -1;
      }
      
      if(message != null)
      {
        message.setDeliveryStatus(deliveryStatus);
        // A missing status date is stored as 0 on the message and as null on the entry.
        message.setDateSent(sync.getDateStatus() == null? 0 : sync.getDateStatus().getTime());
      }
      if(syncEntry != null)
      {
        syncEntry.setStatus(deliveryStatus);
        syncEntry.setDateStatus(sync.getDateStatus() == null? null : sync.getDateStatus().getTime());
      }
    }
    
    if(message != null)
    {
      message.setLocked(sync.getLocked());
    }
    if(syncEntry != null)
    {
      syncEntry.setLocked(sync.getLocked());
    }
  }
  
  /**
   * Returns the entry tied to this server message, or null so no ack is sent. During the initial
   * sync, or for incoming mobile-carrier messages when CHECK_RANGE is positive, it first searches
   * for a duplicate. An entry not yet synced is adopted, and an entry already carrying this server
   * id is returned unchanged.
   */
  private MessageSyncEntry insertMessage(UserMessageSync sync, boolean handleUpdateCounters)
  {
    int messageId = sync.getMessageId();
    
    if(messageId <= 0)
    {
      if(logger.isDebugEnabled())
      {
        logger.debug("invalid server message id: " + messageId);
      }
      return null;
    }
    
    if(logger.isDebugEnabled())
    {
      logger.debug("inserting server msg: " + messageId);
    }
    
    SmsMmsMessage message = createSmsMessage(sync);
    
    boolean initialSync = !prefs.isInitialMessageSyncComplete();
    
    // check if message already exists (handle duplicates)
    MessageSyncEntry existingSyncEntry = null;
    {
      // When both conditions hold, the narrower CHECK_RANGE is used instead of 1000.
      boolean duplicateCheckSafe = CHECK_RANGE > 0 && sync.getIncoming() && sync.getOrigin() == StaticConnector.MOBILE_CARRIER.carrierId;
      if(initialSync || duplicateCheckSafe)
      {
        List<MessageSyncEntry> duplicateCheckEntries = MessageSyncUtil.searchMessage(context, message, duplicateCheckSafe? CHECK_RANGE : 1000, false, true);
        
        for(MessageSyncEntry entry: duplicateCheckEntries)
        {
          if(entry.getServerMessageId() <= 0)
          {
            // message inserted from client, not yet synced with server
            existingSyncEntry = entry;
            break;
          }
          else if(entry.getServerMessageId() == sync.getMessageId())
          {
            if(logger.isDebugEnabled())
            {
              logger.debug("server msg already exists (insert): " + messageId);
            }

            return entry;
          }
        }
      }
    }
    
    // The adopted local entry is linked to the server id first; if that fails, null means no ack.
    // Then read and locked state, origin, status and status date are reconciled, each side winning
    // in its own case.
    if(existingSyncEntry != null)
    {
      // a message, which has not been inserted on server has been found
      if(!MessageSyncUtil.setMessageSynced(context, existingSyncEntry, messageId))
      {
        return null;
      }

      boolean updateClientSyncEntry = false;
      boolean updateServerSyncEntry = false;

      boolean updateNeeded = false;
      
      SmsMmsMessage duplicateMessage = null;
      
      // The server wins when it has read or locked set and the client does not; the client wins in
      // the reverse case. Both branches take the server's origin.
      if((sync.getRead() && !existingSyncEntry.getRead()) || (sync.getLocked() && !existingSyncEntry.getLocked()))
      {
        updateNeeded = true;

        if(logger.isDebugEnabled())
        {
          logger.debug("read status or locked status already changed on server so overwrite client - message: " + message);
        }

        // In counters mode the device message is left alone and the entry is written with the
        // server-update flag; otherwise the store message gets the server's values.
        if(!handleUpdateCounters)
        {
          duplicateMessage = MessageManager.getMessage(context, existingSyncEntry.getStoreMessageId(), existingSyncEntry.getStoreType());
          duplicateMessage.setRead(sync.getRead());
          duplicateMessage.setLocked(sync.getLocked());
        }

        updateServerSyncEntry = handleUpdateCounters;

        existingSyncEntry.setRead(sync.getRead());
        existingSyncEntry.setLocked(sync.getLocked());
        existingSyncEntry.setOrigin(sync.getOrigin());
      }
      else if((existingSyncEntry.getRead() && !sync.getRead()) || (existingSyncEntry.getLocked() && !sync.getLocked()))
      {
        updateNeeded = true;

        if(logger.isDebugEnabled())
        {
          logger.debug("read status or locked status already changed on client so overwrite server - message: " + message);
        }

        // The entry keeps its client values and is flagged with updateClientSyncEntry.
        updateClientSyncEntry = true;

        existingSyncEntry.setOrigin(sync.getOrigin());
      }
      else if(existingSyncEntry.getOrigin() != sync.getOrigin())
      {
        // update message if origin has changed
        updateNeeded = true;

        existingSyncEntry.setOrigin(sync.getOrigin());
      }

      // By this point the entry's origin always equals the sync's origin, because each branch
      // above either copied it or found the two equal.
      if(existingSyncEntry.getStatus() != message.getDeliveryStatus())
      {
        // update message if status has changed
        updateNeeded = true;

        // The server status wins for FRIENDS origin or when the server status is 79; otherwise the
        // client status is kept.
        if(existingSyncEntry.getOrigin() == StaticConnector.FRIENDS.carrierId || message.getDeliveryStatus() == 79)
        {
          if(logger.isDebugEnabled())
          {
            logger.debug("delivery status already changed on server so overwrite client - message: " + message);
          }

          if(!handleUpdateCounters)
          {
            if(duplicateMessage == null)
            {
              duplicateMessage = MessageManager.getMessage(context, existingSyncEntry.getStoreMessageId(), existingSyncEntry.getStoreType());
            }

            duplicateMessage.setDeliveryStatus(message.getDeliveryStatus());
            duplicateMessage.setDateSent(message.getDateSent());
          }

          updateServerSyncEntry = handleUpdateCounters;

          existingSyncEntry.setStatus(message.getDeliveryStatus());
          existingSyncEntry.setDateStatus(message.getDateSent() == 0? null : message.getDateSent());
        }
        else
        {
          if(logger.isDebugEnabled())
          {
            logger.debug("delivery status already changed on client so overwrite server - message: " + message);
          }

          updateClientSyncEntry = true;
        }
      }
      else if(existingSyncEntry.getStatus() == 47)
      {
        // With the status equal and at 47, only the status dates are compared, with null counted
        // as 0. A missing server date keeps the client's date; otherwise the server's date is
        // copied.
        long statusDate1 = sync.getDateStatus() == null? 0 : sync.getDateStatus().getTime();
        long statusDate2 = existingSyncEntry.getDateStatus() == null? 0 : existingSyncEntry.getDateStatus();

        if(statusDate1 != statusDate2)
        {
          updateNeeded = true;

          if(sync.getDateStatus() == null)
          {
            if(logger.isDebugEnabled())
            {
              logger.debug("delivery status date already changed on client so overwrite server - message: " + message);
            }

            updateClientSyncEntry = true;
          }
          else
          {
            if(logger.isDebugEnabled())
            {
              logger.debug("delivery status date already changed on server so overwrite client - message: " + message);
            }

            if(!handleUpdateCounters)
            {
              if(duplicateMessage == null)
              {
                duplicateMessage = MessageManager.getMessage(context, existingSyncEntry.getStoreMessageId(), existingSyncEntry.getStoreType());
              }

              duplicateMessage.setDateSent(message.getDateSent());
            }

            updateServerSyncEntry = handleUpdateCounters;

            existingSyncEntry.setDateStatus(message.getDateSent() == 0? null : message.getDateSent());
          }
        }
      }
      
      if(duplicateMessage != null)
      {
        MessageManager.updateMessage(context, duplicateMessage, false);
      }
      
      if(updateNeeded)
      {
        MessageSyncUtil.updateMessageSyncEntry(context, existingSyncEntry, updateServerSyncEntry, updateClientSyncEntry);
      }
      
      // initialSync is passed, so during the initial sync an outbox entry is created only when the
      // status date lies in the future.
      if(shouldCreateOutboxEntry(existingSyncEntry.getStatus(), existingSyncEntry.getOrigin(), existingSyncEntry.getDateStatus(), initialSync))
      {
        if(sendManager.createOutboxEntry(existingSyncEntry, true, false, false, existingSyncEntry.getDateStatus()))
        {
          sendPendingSmsMessages = true;
        }
      }
      
      return existingSyncEntry;
    }
    else
    {
      if(logger.isDebugEnabled())
      {
        logger.debug("server msg not exists (create insert): " + messageId);
      }
    }
    
    // notify typing cache about new unread incoming message
    if(sync.getOrigin() == StaticConnector.FRIENDS.carrierId && sync.getIncoming() && !sync.getRead())
    {
      TypingCache.getInstance().notifyNewMessage(sync.getAddress());
    }
    
    // Groups are recognised from the address alone. Outgoing mobile-carrier-MMS messages with
    // status 47 or 79 become MMS only outside the initial sync.
    if(MessageUtil.isGroupMms(message.getAddress()))
    {
      // group messages are stored as MMS
      message.setType(1);
    }
    else if(!sync.getIncoming() && (message.getDeliveryStatus() == 47 || message.getDeliveryStatus() == 79) && !initialSync && sync.getOrigin() == StaticConnector.MOBILE_CARRIER_MMS.carrierId)
    {
      // outgoing messages sent using the MMS carrier are stored as MMS
      message.setType(1);
    }
    
    Long statusDate = null;
    if(sync.getDateStatus() != null)
    {
      statusDate = sync.getDateStatus().getTime();
    }
    
    // Counters mode only creates the sync entry, with no store insert and no thread update,
    // although an outbox entry may still be queued.
    if(handleUpdateCounters)
    {
      MessageSyncEntry entry = MessageSyncUtil.createMessage(context, message, sync.getMessageId(), sync.getOrigin(), statusDate);

      if(shouldCreateOutboxEntry(message.getDeliveryStatus(), sync.getOrigin(), statusDate, initialSync))
      {
        if(entry != null)
        {
          if(sendManager.createOutboxEntry(entry, true, false, false, entry.getDateStatus()))
          { 
            sendPendingSmsMessages = true;
          }
        }
      }
      
      return entry;
    }
    else
    {
      // check if thread exists; if not, create new thread id
      long threadId = MessageManager.getThreadIdFromCanonicalAddresses(context, MessageUtil.getAddressesFromGroupMms(sync.getAddress()));

      // add thread id
      message.setThreadId(threadId);
      
      if(message.isTypeMms())
      {
        try
        {
          // A failed conversion is only logged; the id check below then decides whether an entry
          // is created.
          MmsConverter.convertToMms(context, message);
        }
        catch(Exception e)
        {
          logger.warn("unable to convert message to mms", e);
        }
      }
      else
      {
        MessageManager.insertMessage(context, message);
      }
      
      // An id above zero shows that the store insert succeeded; otherwise the method returns null
      // and the server gets no ack.
      if(message.getId() > 0)
      {
        MessageSyncEntry entry = MessageSyncUtil.createMessage(context, message, sync.getMessageId(), sync.getOrigin(), statusDate);
        
        if(shouldCreateOutboxEntry(message.getDeliveryStatus(), sync.getOrigin(), statusDate, initialSync))
        {
          if(entry != null)
          {
            if(sendManager.createOutboxEntry(entry, true, false, false, entry.getDateStatus()))
            {
              sendPendingSmsMessages = true;
            }
          }
        }
        else if(message.getDeliveryStatus() == 79)
        {
          // Status 79 messages that did not qualify for an outbox entry show the sending-failed
          // notification instead.
          MessageNotification.showOutboxSendingFailedNotification(context, message.getThreadId(), message);
        }
        
        updateThreads.add(message.getThreadId());
        
        addToUpdateMessages(message);
        
        return entry;
      }
    }
    
    return null;
  }
  
  /**
   * Builds a new SMS (type 0); a null incoming flag counts as outgoing, folder 2. Date, read,
   * status and locked come from updateSmsMessage with no entry.
   */
  private SmsMmsMessage createSmsMessage(UserMessageSync sync)
  {
    SmsMmsMessage message = new SmsMmsMessage();

    message.setType(0);
    message.setAddress(sync.getAddress());
    message.setBody(sync.getMessage());

    // folder 1 = inbox, 2 = sent
    if(sync.getIncoming() != null && sync.getIncoming())
    {
      message.setFolder(1);
    }
    else
    {
      message.setFolder(2);
    }
    
    updateSmsMessage(message, null, sync);

    return message;
  }
  
  /**
   * Example: status 47 with a non-FRIENDS origin always qualifies outside the initial sync. During
   * the initial sync it needs a non-null status date later than now, so now+60000 qualifies and
   * null does not.
   */
  private boolean shouldCreateOutboxEntry(int status, int origin, Long statusDate, boolean initialSync)
  {
    return status == 47 && origin != StaticConnector.FRIENDS.carrierId && (!initialSync || statusDate != null && System.currentTimeMillis() < statusDate);
  }
  
  /**
   * In counters mode the store message is kept. An entry with a store id is reset to server id 0,
   * thread 0 and operation -2, and one without a store id is removed. Otherwise the store message
   * is deleted. The caller ignores the result.
   */
  private boolean deleteMessage(UserMessageSync sync, MessageSyncEntry syncEntry, boolean handleUpdateCounters)
  {
    long deviceMessageId = sync.getDeviceMessageId();
    
    if(handleUpdateCounters)
    {
      // only the sync entry is changed, the device message is kept

      if(syncEntry.getStoreMessageId() > 0)
      {
        syncEntry.setServerMessageId(0);
        syncEntry.setThreadId(0);

        // mark as ignored
        syncEntry.setServerOperation(-2);

        MessageSyncUtil.updateMessageSyncEntry(context, syncEntry, true, false);
      }
      else
      {
        MessageSyncUtil.delete(context, sync.getMessageId());
      }
      
      return true;
    }
    else if(deviceMessageId > 0)
    {
      if(logger.isDebugEnabled())
      {
        logger.debug("deleting device message: " + deviceMessageId);
      }
      
      if(syncEntry != null)
      {
        // If the store message no longer exists, the method falls through to false and the entry
        // is kept.
        SmsMmsMessage message = MessageManager.getMessage(context, syncEntry.getStoreMessageId(), syncEntry.isMms()? 1 : 0);
        if(message != null)
        {
          updateThreads.add(message.getThreadId());
          
          boolean wasUnread = !message.getRead();
          
          // The entry is removed and the thread queued for updates only when exactly one row was
          // deleted.
          if(MessageManager.deleteMessage(App.getContext(), message, false, false) == 1)
          {
            if(wasUnread)
            {
              updateMessageNotification = true;
            }
            
            addToUpdateMessages(message);
            MessageSyncUtil.delete(context, sync.getMessageId());
            
            return true;
          }
          else
          {
            return false;
          }
        }
      }
      else
      {
        logger.warn("invalid message id from server: " + deviceMessageId);
        MessageSyncUtil.delete(context, sync.getMessageId());

        return true;
      }
    }
    else
    {
      if(logger.isDebugEnabled())
      {
        logger.debug("invalid message id: " + deviceMessageId);
      }
      MessageSyncUtil.delete(context, sync.getMessageId());
      
      return true;
    }
    
    return false;
  }
  
  /**
   * Each flag triggers its action once per flush and is then reset, so repeated calls within the
   * same round do nothing more.
   */
  private void processActions()
  {
    if(updateMessageNotification)
    {
      MessageNotification.updateNotificationSafe(context);
      
      updateMessageNotification = false;
    }
    
    if(sendPendingSmsMessages)
    {
      sendManager.scheduleService(false);
      accountPreferences.setLastRemoteUsageTime(System.currentTimeMillis());
      
      sendPendingSmsMessages = false;
    }
  }
  
  /**
   * Only entries with operation -2 and a store id are handled. MMS still waiting for an attachment
   * upload get a pending upload, and the rest are marked inserted in one batch. An MMS whose
   * pending upload fails is left as it was, and the upload service starts once if any upload was
   * created.
   */
  private void processIgnoredSyncs(List<MessageSyncEntry> messages)
  {
    List<Long> ignoredIds = new ArrayList<Long>();
    boolean createdMms = false;
    for(MessageSyncEntry message: messages)
    {
      // server operation -2 = ignored
      if(message.getServerOperation() == -2)
      {
        if(message.getStoreMessageId() > 0)
        {
          // attachment id -1 = attachment not uploaded yet
          if(message.isMms() && message.getAttachmentId() == -1)
          {
            if(MmsConverter.createPendingMmsUpload(context, message))
            {
              createdMms = true;
            }
          }
          else
          {
            ignoredIds.add(message.getId());
          }
        }
      }
    }

    if(ignoredIds.size() > 0)
    {
      MessageSyncUtil.setIgnoredMessagesInserted(context, ignoredIds);
    }
    
    if(createdMms)
    {
      AttachmentUploadService.start(context);
    }
  }
  
  /**
   * Conversations are fixed and the cache cleared before a single conversation-list broadcast for
   * the whole batch. Unread messages update the notification, read ones trigger a per-thread list
   * broadcast, and delivered ones a delivery broadcast. Each collection is cleared, so every item
   * is reported once.
   */
  private void updateThreadsAndMessages()
  {
    if(updateThreads != null && !updateThreads.isEmpty())
    {
      for(Long threadId: updateThreads)
      {
        MessageManager.fixConversation(context, threadId);
      }
      MessageManager.clearConversationListCache();
      updateThreads.clear();
      
      Intent intent = new Intent("com.zenmevia.android.lib.CONVERSATION_LIST_UPDATE");
      intent.setPackage(context.getPackageName());
      context.sendBroadcast(intent);
    }
    
    if(updateMessages != null && updateMessages.size() > 0)
    {
      for(SmsMmsMessage message: updateMessages.values())
      {
        if(!message.getRead())
        {
          MessageNotification.updateNotification(context, message);
        }
        else
        {
          Intent intent = new Intent("com.zenmevia.android.lib.MESSAGE_LIST_UPDATE");
          intent.putExtra("thread_id", message.getThreadId());
          intent.setPackage(context.getPackageName());
          context.sendBroadcast(intent);
        }
      }
      updateMessages.clear();
    }
    
    if(updateMessagesDelivered != null && updateMessagesDelivered.size() > 0)
    {
      for(SmsMmsMessage message: updateMessagesDelivered.values())
      {
        MessageManager.broadcastMessageDeliveryStatusUpdate(context, message);
      }
      updateMessagesDelivered.clear();
    }
  }
  
  /**
   * Starts at most one timer thread. It sleeps 60 seconds and then releases the lock; an interrupt
   * from unlock ends the sleep early, and both paths release the lock in finally. Example:
   * lock("a") at time 0 with no unlock blocks sync until about 60 seconds.
   */
  private static void startLockThread(final String who)
  {
    synchronized(LOCK_OBJECT)
    {
      if(lockThread == null)
      {
        lockThread = new Thread()
        {
          @Override
          public void run()
          {
            try
            {
              if(logger.isDebugEnabled())
              {
                logger.debug("message sync locked by " + who);
              }
              
              Thread.sleep(60000);
              
              if(logger.isDebugEnabled())
              {
                logger.debug("auto unlocked message sync (locked by " + who + ")");
              }
            }
            catch(InterruptedException e)
            {
              if(logger.isDebugEnabled())
              {
                logger.debug("message sync unlocked (locked by " + who + ")");
              }
            }
            finally
            {
              lockThread = null;
              lock.unlock();
            }
          }
        };
        lockThread.start();
      }
    }
  }
  
  /**
   * Blocks until the lock is free. SyncLock tracks no owner, so a thread that already holds it
   * would wait for itself.
   */
  public static void lock(final String who)
  {
    if(logger.isDebugEnabled())
    {
      logger.debug(who + " is trying to lock message sync");
    }
    
    lock.lock();
    
    startLockThread(who);
  }
  
  /**
   * The timeout is in milliseconds, and 0 waits without limit. Returns false when the lock is not
   * taken in time or the wait is interrupted, and no timer is started then.
   */
  public static boolean lock(final String who, long timeout)
  {
    if(logger.isDebugEnabled())
    {
      logger.debug(who + " is trying to lock message sync");
    }
    
    if(lock.tryLock(timeout))
    {
      startLockThread(who);
      
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Does not release the lock itself. It interrupts the timer thread, whose finally block releases
   * it, so the lock may still be held briefly after this returns; with no timer thread it does
   * nothing.
   */
  public static void unlock()
  {
    synchronized(LOCK_OBJECT)
    {
      if(lockThread != null)
      {
        lockThread.interrupt();
        lockThread = null;
      }
    }
  }
  
  /**
   * A non-reentrant binary lock built on the object monitor; any thread may unlock it.
   */
  private static class SyncLock
  {
    private boolean locked = false;
    
    /**
     * Waits through interrupts until the lock is taken, then sets the interrupt flag again.
     */
    public void lock()
    {
      boolean interrupted = false;
      while(!tryLock(0))
      {
        interrupted = true;
      }
      if(interrupted)
      {
        Thread.currentThread().interrupt();
      }
    }
    
    /**
     * The deadline counts from the first wait, and the loop also covers spurious wakeups. Example:
     * timeout 500 first seen at 1000 gives a wait of 200 at 1300, then false at 1500. An interrupt
     * returns false without taking the lock.
     */
    synchronized boolean tryLock(long timeout)
    {
      try
      {
        long start = 0;
        
        while(locked)
        {
          if(timeout == 0)
          {
            wait();
          }
          else
          {
            long now = System.currentTimeMillis();
            if(start == 0)
            {
              start = now;
            }
            
            long left = (start + timeout) - now;
            if(left <= 0)
            {
              return false;
            }
            
            wait(left);
          }
        }
        
        locked = true;
        return true;
      }
      catch(InterruptedException e)
      {
        return false;
      }
    }
    
    public synchronized void unlock()
    {
      locked = false;
      // Waking one waiter is enough, because only one thread can take the lock.
      notify();
    }
  }
}
