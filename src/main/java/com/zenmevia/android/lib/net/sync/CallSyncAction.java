/*
 * Synchronizes call-log entries between the device's call tables and the server's user-call sync
 * endpoint. startSync checks permission, connectivity and the cloud setting, runs a one-time pull
 * on first use, optionally repairs missing sync entries, and then calls sync. Wherever a step
 * fails, it marks call sync pending and schedules PendingJobService to retry. sync exchanges
 * request and response rounds: local changes go out in batches, server acks update local entries,
 * and server changes are applied locally and acknowledged in the next request. The context, prefs
 * and callManager fields are set at the start of startSync, and every other method depends on
 * them.
 */
package com.zenmevia.android.lib.net.sync;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountManager;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.calls.Call;
import com.zenmevia.android.lib.calls.CallDb;
import com.zenmevia.android.lib.calls.CallManager;
import com.zenmevia.android.lib.calls.CallSyncDb;
import com.zenmevia.android.lib.calls.CallSyncEntry;
import com.zenmevia.android.lib.calls.CallSyncEntry.Operation;
import com.zenmevia.android.lib.calls.CallSyncEntry.Status;
import com.zenmevia.android.lib.net.PendingJobService;
import com.zenmevia.android.lib.net.api.UserCallSyncEndpoint;
import com.zenmevia.android.lib.util.PermissionUtil;
import com.zenmevia.api.domain.userCall.UserCallSync;
import com.zenmevia.api.domain.userCall.UserCallSyncAck;
import com.zenmevia.api.domain.userCall.UserCallSyncRequest;
import com.zenmevia.api.domain.userCall.UserCallSyncResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class CallSyncAction extends SyncAction {

    public static final String INTENT_ACTIVE_OUTGOING_CALL_SYNCED = App.getContext().getPackageName() + ".ACTIVE_OUTGOING_CALL_SYNCED";

    private static final Logger logger = Logger.getLogger(CallSyncAction.class);

    /**
     * Maximum number of local changes sent per request, and also the number of server changes
     * asked for per response.
     */
    private static final int CALLS_PER_REQUEST = App.getContext().getResources().getInteger(R.integer.sync_call_sync_limit);

    /**
     * FULL sends and receives, GET only receives server changes, and PUSH only sends local changes
     * and asks for zero server changes.
     */
    public enum SyncMode {
        FULL, GET, PUSH
    }

    private Context context;

    private AccountPreferences prefs;

    private CallManager callManager;

    /**
     * Value key for a single sync item, used to spot an item that was already sent or applied
     * during one sync run.
     */
    private class SyncData {
        private int callId;
        private int deviceCallId;
        private int operation;
        private Integer status;
        private Date date;

        public SyncData(UserCallSync sync) {
            this.callId = sync.getCallId();
            this.deviceCallId = sync.getDeviceCallId();
            this.operation = sync.getOperation();
            this.status = sync.getStatus();
            this.date = sync.getDateCall();
        }

        @Override
        public boolean equals(Object obj) {

            if (obj instanceof SyncData) {
                SyncData other = (SyncData) obj;

                // A null status compares as -1 and a null date as 0, so two items that both lack a
                // status or date are treated as equal.
                int orStatus;
                if (other.status == null) {
                    orStatus = -1;
                }
                else {
                    orStatus = other.status;
                }

                int myStatus;
                if (status == null) {
                    myStatus = -1;
                }
                else {
                    myStatus = status;
                }

                long orDate;
                if (other.date == null) {
                    orDate = 0;
                }
                else {
                    orDate = other.date.getTime();
                }

                long myDate;
                if (date == null) {
                    myDate = 0;
                }
                else {
                    myDate = date.getTime();
                }

                // All five fields must match for two items to count as the same change.
                return other.callId == callId && other.deviceCallId == deviceCallId && other.operation == operation && orStatus == myStatus && orDate == myDate;
            }
            return false;
        }
    }

    @Override
    public boolean startSync(Intent intent) {
        context = App.getContext();
        prefs = App.getAccountPreferences();
        callManager = App.getCallManager();

        if (!PermissionUtil.checkPermissions(context, Manifest.permission.READ_CALL_LOG)) {
            return false;
        }

        SyncMode mode = (SyncMode) intent.getSerializableExtra("sync_mode");
        intent.getBooleanExtra("manual_sync", false);
        boolean fullSync = intent.getBooleanExtra("full_sync", false);

        // Offline: the sync is flagged as pending and the retry job is scheduled instead of
        // running now.
        if (!PendingJobService.isConnected(context)) {
            prefs.setCallSyncPending(true);
            PendingJobService.schedule(context);
            return false;
        }

        if (!prefs.useCloudServices()) {
            if (logger.isDebugEnabled()) {
                logger.debug("cloud services not enabled => no sync");
            }
            return false;
        }

        // On first use, server calls are pulled before local entries are created, so that
        // insertCall can link existing device calls to server ids instead of duplicating them.
        if (!prefs.isInitialCallSyncComplete()) {
            if (logger.isDebugEnabled()) {
                logger.debug("initial sync necessary");
            }

            if (!initialCallSync()) {
                prefs.setCallSyncPending(true);
                PendingJobService.schedule(context);
                return false;
            }
        }

        // A full sync first removes invalid sync entries and then adds entries for calls that have
        // none.
        if (fullSync) {
            CallSyncDb.deleteInvalidEntries(context);

            checkMissingSyncEntries();
        }

        // Only a successful run clears the pending flag and records the sync time.
        if (sync(mode)) {
            prefs.setCallSyncPending(false);
            prefs.setLastCallSyncTime(System.currentTimeMillis());
            return true;
        }
        else {
            prefs.setCallSyncPending(true);
            PendingJobService.schedule(context);
            return false;
        }
    }

    /**
     * Creates an INSERT entry with server id -1 for each local call that has no sync entry. It
     * returns false if the action is interrupted; entries inserted before the interruption are
     * kept.
     */
    private boolean checkMissingSyncEntries() {
        for (Call call : getCallsWithoutSyncEntry()) {
            if (isInterrupted()) {
                return false;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("creating call sync entry for call id: " + call.getId());
            }

            CallSyncDb.insertCall(context, call, -1, Operation.INSERT);
        }
        return true;
    }

    /**
     * Builds a local Call from a server item, turning an empty address back into a null number.
     */
    private Call createCall(UserCallSync sync) {
        String number = sync.getAddress();

        if ("".equals(number)) {
            number = null;
        }

        Call call = new Call();
        call.setNumber(number);
        call.setDuration(sync.getDuration());
        call.setNew(!sync.getRead());
        // call types: 1 = incoming, 2 = outgoing, 3 = missed
        if (sync.getIncoming()) {
            // The missed status matters only for incoming calls; outgoing calls are always type 2.
            if (sync.getStatus().intValue() == Status.MISSED.id) {
                call.setType(3);
            }
            else {
                call.setType(1);
            }
        }
        else {
            call.setType(2);
        }
        // If the server sends no date, the call date is left unset.
        if (sync.getDateCall() != null) {
            call.setDate(sync.getDateCall().getTime());
        }

        return call;
    }

    /**
     * Fetches up to CALLS_PER_REQUEST pending entries and drops any already sent in this run. It
     * returns null when nothing is pending, but an empty array when every entry was a repeat; the
     * sync loop treats both as nothing to send.
     */
    private UserCallSync[] getCallsToSync(List<SyncData> handledServerSyncs) {
        List<CallSyncEntry> entries = CallSyncDb.getCallsToSync(context, CALLS_PER_REQUEST);

        if (entries.size() == 0) {
            return null;
        }

        List<UserCallSync> syncs = new ArrayList<UserCallSync>();
        for (CallSyncEntry entry : entries) {
            // getSync also clears the call's updated mark, even for entries that are then skipped
            // as repeats.
            UserCallSync sync = getSync(entry);

            SyncData data = new SyncData(sync);
            if (handledServerSyncs.contains(data)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("call sync already handled for call with id " + sync.getDeviceCallId());
                }
            }
            else {
                // Recording the item keeps an entry that is still unacknowledged, and so shows up
                // in the next batch, from being sent twice in one run.
                handledServerSyncs.add(data);
                syncs.add(sync);
            }

            if (syncs.size() == CALLS_PER_REQUEST) {
                break;
            }
        }

        return syncs.toArray(new UserCallSync[] {});
    }

    /**
     * Runs one CallSyncDb lookup per local call, keeping those that have no sync entry.
     */
    private List<Call> getCallsWithoutSyncEntry() {
        List<Call> calls = new ArrayList<Call>();
        for (Call call : CallDb.getCalls(context)) {
            if (CallSyncDb.getCall(context, call.getId()) == null) {
                calls.add(call);
            }
        }
        return calls;
    }

    /**
     * Turns a sync entry into a request item; for a DELETE only the ids and the operation are
     * filled in.
     */
    private UserCallSync getSync(CallSyncEntry entry) {
        UserCallSync sync = new UserCallSync();

        if (entry != null) {
            sync.setDeviceCallId((int) entry.getId());
            sync.setCallId(entry.getServerCallId());
            sync.setOperation(entry.getOperation().id);

            if (entry.getOperation() != Operation.DELETE) {
                String number = entry.getAddress();
                if (number == null) {
                    // A null address goes out as an empty string, which createCall turns back into
                    // null.
                    number = "";
                }

                sync.setStatus(entry.getStatus().id);
                sync.setDateCall(new Date(entry.getDate()));
                sync.setRead(entry.isRead());
                sync.setAddress(number);
                sync.setIncoming(entry.isIncoming());
                sync.setDuration(entry.getDuration());
            }

            // Clearing the updated mark when the entry is packaged means isCallUpdated in
            // handleServerAck reports only changes made after this point.
            callManager.removeUpdatedCall(entry.getId());
        }

        return sync;
    }

    private void handleServerAck(UserCallSyncAck ack) {
        int serverCallId = ack.getCallId();
        int deviceCallId = ack.getDeviceCallId();
        int operation = ack.getOperation();

        if (logger.isDebugEnabled()) {
            logger.debug("processing ack for call id: " + deviceCallId + ", server call id: " + serverCallId);
        }

        // Acks without a positive server id are dropped, and so are acks without a positive device
        // id unless they are deletes. For example, serverCallId 0 is ignored, while deviceCallId 0
        // with DELETE is processed.
        if ((serverCallId <= 0) || ((deviceCallId <= 0) && (operation != Operation.DELETE.id))) {
            if (logger.isDebugEnabled()) {
                logger.debug("invalid call id: " + deviceCallId + ", server: " + serverCallId);
            }
            return;
        }

        if ((operation == Operation.INSERT.id) || (operation == Operation.UPDATE.id)) {
            // Tells CallSyncDb whether the call changed again after it was sent.
            if (!CallSyncDb.setCallSynced(context, deviceCallId, serverCallId, callManager.isCallUpdated(deviceCallId))) {
                logger.warn("processing ack was not successful for call id: " + deviceCallId);
            }
        }
        else if ((operation == Operation.DELETE.id)) {
            if (!CallSyncDb.deleteServerCall(context, serverCallId)) {
                logger.warn("processing ack was not successful for server call id: " + serverCallId);
            }
        }

        callManager.removeUpdatedCall(deviceCallId);
    }

    private void handleServerAcks(UserCallSyncAck[] acks) {
        if (acks == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("no acks from server");
            }
            return;
        }

        for (UserCallSyncAck ack : acks) {
            // Each ack is handled in its own try block, so one failing ack does not stop the
            // others from being processed.
            try {
                handleServerAck(ack);
            }
            catch (Exception e) {
                logger.error("failed to handle server ack: " + ack.getDeviceCallId(), e);
            }
        }
    }

    /**
     * Applies one server change and returns the ack to send back, or null for a repeat within this
     * run or an insert that could not be stored. UPDATE and DELETE are always acknowledged,
     * whatever updateCall returns or whether a local entry exists.
     */
    private UserCallSyncAck handleServerSync(UserCallSync sync, List<SyncData> handledServerSyncs) {
        if (logger.isDebugEnabled()) {
            logger.debug("handling call: " + sync.getCallId());
        }

        SyncData data = new SyncData(sync);
        if (handledServerSyncs.contains(data)) {
            logger.warn("sync already handled. call: " + sync.getCallId());
            return null;
        }

        handledServerSyncs.add(data);

        boolean valid = false;

        UserCallSyncAck ack = new UserCallSyncAck();
        ack.setCallId(sync.getCallId());
        ack.setDeviceCallId(sync.getDeviceCallId());
        ack.setOperation(sync.getOperation());

        CallSyncEntry serverEntry = null;
        if (sync.getCallId() > 0) {
            serverEntry = CallSyncDb.getServerCall(context, sync.getCallId());
        }

        if (sync.getOperation() == Operation.UPDATE.id) {
            updateCall(serverEntry, sync);
            valid = true;
        }
        else if (sync.getOperation() == Operation.INSERT.id) {
            // When a local entry already maps to a positive call id, it is reused instead of
            // inserting a second copy.
            if ((serverEntry != null) && (serverEntry.getCallId() > 0)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("server call already exists: " + sync.getCallId());
                }

                valid = true;
                // The ack carries the local entry id, so the server learns which device entry
                // matches its call.
                ack.setDeviceCallId((int) serverEntry.getId());
            }
            else {
                CallSyncEntry entry = insertCall(sync);
                if ((entry != null) && (entry.getId() > 0)) {
                    valid = true;
                    ack.setDeviceCallId((int) entry.getId());
                }
            }
        }
        else if (sync.getOperation() == Operation.DELETE.id) {
            valid = true;
            if (serverEntry != null) {
                CallSyncDb.setCallIgnored(context, sync.getCallId());
            }
        }

        if (valid) {
            return ack;
        }
        else {
            return null;
        }
    }

    /**
     * Returns null both when the server sent nothing and when no item produced an ack; the caller
     * relies on this for its loop guard.
     */
    private UserCallSyncAck[] handleServerSyncs(UserCallSync[] syncs, List<SyncData> handledServerSyncs) {
        if (syncs == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("no syncs from server");
            }
            return null;
        }

        List<UserCallSyncAck> acks = new ArrayList<UserCallSyncAck>();
        for (UserCallSync sync : syncs) {
            UserCallSyncAck ack = handleServerSync(sync, handledServerSyncs);
            if (ack != null) {
                acks.add(ack);
            }
        }

        if (acks.size() == 0) {
            return null;
        }

        return acks.toArray(new UserCallSyncAck[] {});
    }

    /**
     * The completion flag is set only after both the pull and the entry creation succeed, so a
     * failed or interrupted attempt is repeated on the next startSync.
     */
    private boolean initialCallSync() {
        if (sync(SyncMode.GET)) {
            if (!checkMissingSyncEntries()) {
                return false;
            }

            prefs.setInitialCallSyncComplete(true);
            return true;
        }

        return false;
    }

    /**
     * Stores a server call locally and returns its sync entry, or null for a non-positive server
     * id or a failed insert. During the initial sync it first tries to link a matching local call
     * that has no entry, no server id or this same server id, and it stops at the first link that
     * succeeds. Otherwise it inserts a new call marked Operation.IGNORE.
     */
    private CallSyncEntry insertCall(UserCallSync sync) {
        int serverCallId = sync.getCallId();
        if (serverCallId > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("inserting server call: " + serverCallId);
            }

            CallSyncEntry existingEntry = null;

            Call call = createCall(sync);

            if (!prefs.isInitialCallSyncComplete()) {
                List<Call> calls = CallDb.getCalls(context, call);
                for (Call c : calls) {
                    CallSyncEntry entry = CallSyncDb.getCall(context, c.getId());
                    if ((entry == null) || (entry.getServerCallId() == 0) || (entry.getServerCallId() == serverCallId)) {
                        if (entry == null) {
                            // A local call that was not tracked gets an entry with operation NONE,
                            // already tied to the server id.
                            if (CallSyncDb.insertCall(context, c, serverCallId, Operation.NONE)) {
                                existingEntry = CallSyncDb.getServerCall(context, serverCallId);
                                break;
                            }
                        }
                        else {
                            if (CallSyncDb.setCallSynced(context, entry.getId(), serverCallId, false)) {
                                existingEntry = entry;
                                // Keeps the in-memory entry consistent with the server id just
                                // written.
                                existingEntry.setServerCallId(serverCallId);
                                break;
                            }
                        }
                    }
                }
            }

            if (existingEntry != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("server call already exists (insert): " + serverCallId);
                }
                return existingEntry;
            }
            else if (CallSyncDb.insertCall(context, call, serverCallId, Operation.IGNORE)) {
                return CallSyncDb.getServerCall(context, serverCallId);
            }
        }
        else {
            if (logger.isDebugEnabled()) {
                logger.debug("invalid server call id: " + serverCallId);
            }
        }

        return null;
    }

    /**
     * Runs request rounds until there is nothing left to exchange. The two lists track items sent
     * and applied during this run only.
     */
    private boolean sync(SyncMode mode) {
        List<SyncData> handledDeviceSyncs = new ArrayList<SyncData>();
        List<SyncData> handledServerSyncs = new ArrayList<SyncData>();

        int deviceId = prefs.getDeviceId();

        if (logger.isDebugEnabled()) {
            logger.debug("starting call sync");
        }

        boolean first = true;
        UserCallSync[] requestSyncs = null;
        UserCallSyncAck[] requestAcks = null;

        UserCallSync[] responseSyncs = null;

        // Each round sends the pending local batch plus the acks for the server items applied in
        // the previous round. The loop continues while local items remain, acks are owed, or the
        // server sent items in the last response.
        do {
            try {
                if (first) {
                    // The first batch is fetched before the loop body so the first request already
                    // carries local changes; later batches are fetched at the end of each round.
                    if (mode == SyncMode.FULL || mode == SyncMode.PUSH) {
                        requestSyncs = getCallsToSync(handledDeviceSyncs);
                    }
                    first = false;
                }

                UserCallSyncRequest request = new UserCallSyncRequest();
                request.setSyncs(requestSyncs);
                request.setSyncAcks(requestAcks);
                request.setDeviceId(deviceId);

                if (mode == SyncMode.PUSH) {
                    request.setSyncLimit(0);
                }
                else {
                    request.setSyncLimit(CALLS_PER_REQUEST);
                }

                UserCallSyncResponse response = UserCallSyncEndpoint.request(request);

                int responseErrorCode = response.getErrorCode();
                if (responseErrorCode != 0) {
                    logger.warn("server returned error code " + response.getErrorCode());

                    // 105: device id is no longer valid
                    if (responseErrorCode == 105) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("invalid deviceId");
                        }
                        // The device is flagged as invalidated and AccountManager is told to
                        // invalidate the id before the sync fails.
                        prefs.setDeviceInvalidated(true);
                        AccountManager.invalidateDeviceId(context);
                    }
                    return false;
                }

                if (mode == SyncMode.FULL || mode == SyncMode.PUSH) {
                    // Server acks are processed before the next batch is read, so acknowledged
                    // entries are no longer picked up as pending.
                    handleServerAcks(response.getSyncAcks());
                }

                if (mode == SyncMode.FULL || mode == SyncMode.GET) {
                    responseSyncs = response.getSyncs();

                    requestAcks = handleServerSyncs(responseSyncs, handledServerSyncs);

                    // If the server sent items but none produced an ack and there is nothing to
                    // push, the next request would look the same as this one and the server could
                    // resend. For example, 3 repeated items give null acks and no syncs, so the
                    // method returns false.
                    if ((requestAcks == null) && (responseSyncs != null && responseSyncs.length > 0) && (requestSyncs == null || requestSyncs.length == 0)) {
                        logger.warn("all syncs failed, so stop sync to avoid infinite loop");
                        return false;
                    }
                }

                if (mode == SyncMode.FULL || mode == SyncMode.PUSH) {
                    requestSyncs = getCallsToSync(handledDeviceSyncs);
                }

            }
            catch (Exception e) {
                logger.error("call sync failed", e);
                return false;
            }
        } while (((requestSyncs != null) && (requestSyncs.length > 0)) || (requestAcks != null && requestAcks.length > 0) || (responseSyncs != null && responseSyncs.length > 0));

        return true;
    }

    /**
     * Applies only the read flag from a server update. An unread local entry becomes read when the
     * server reports it read, and nothing else on the entry changes.
     */
    private boolean updateCall(CallSyncEntry entry, UserCallSync sync) {
        long deviceCallId = sync.getCallId();
        long serverCallId = sync.getCallId();

        if ((entry == null) || (deviceCallId <= 0) || (serverCallId <= 0)) {
            if (logger.isDebugEnabled()) {
                logger.debug("invalid call id: " + deviceCallId + ", server: " + serverCallId);
            }
            return false;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("updating call: " + deviceCallId);
        }

        if (!entry.isRead() && sync.getRead()) {
            entry.setRead(true);

            CallSyncDb.updateEntry(context, entry);
        }

        return false;
    }
}
