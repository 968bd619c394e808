package com.zenmevia.android.lib.manager;

import com.zenmevia.android.lib.net.sync.CallSyncAction;
import com.zenmevia.android.lib.net.sync.MessageSyncAction;

/**
 * Helper class to issue sync jobs for contact, call and message sync
 * 
 */
public interface SyncManager
{
    /**
     * Start inital run - create link if necessary
     * 
     * @param link
     * @param background
     */
    public void startSyncs(boolean link, boolean background);
    
    /**
     * Start message sync job
     */
    public void startMessageSync();

    /**
     * Start message sync job
     * 
     * @param link
     * @param wifi
     * @param mode
     * @param manual
     * @param messageActionId
     */
    public void startMessageSync(boolean link, boolean wifi, MessageSyncAction.SyncMode mode, boolean manual, long messageActionId);
    
    /**
     * Start message sync job for message actions
     */
    public void startMessageSync(long messageActionId);
    
    /**
     * Start message check job for a message
     */
    public void checkMessages(Boolean unread, Long messageActionId);
    
    /**
     * Start call sync job
     */
    public void startCallSync();
    
    /**
     * Start call sync job
     * 
     * @param link
     * @param wifi
     * @param mode
     */
    public void startCallSync(boolean link, boolean wifi, CallSyncAction.SyncMode mode, long messageActionId);
    
    /**
     * Start group sync job for contact actions
     */
    public void startGroupsSync(long contactActionId);
    
    /**
     * Start pending sync jobs
     */
    public void startPendingSyncs();
    
}
