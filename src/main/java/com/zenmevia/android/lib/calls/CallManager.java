/*
 * Two paths meet here: checkCalls, which the phone side calls to record call changes, and the
 * remote actions, which act on the phone's call when another device asks. checkCalls reads the
 * telephony call state and takes one of three branches (ringing, off hook, idle). It then marks
 * seen missed calls as read and starts a push call sync through SyncManager only if some row
 * changed. Every remote action except call first passes isCallControllable, which looks the entry
 * up by its server call id. The synchronized updatedCalls set is the only state shared with other
 * threads.
 */
package com.zenmevia.android.lib.calls;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.calls.CallSyncEntry.Operation;
import com.zenmevia.android.lib.calls.CallSyncEntry.Status;
import com.zenmevia.android.lib.dagger.DaggerApp;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.manager.SyncManager;
import com.zenmevia.android.lib.net.sync.CallSyncAction;
import com.zenmevia.android.lib.util.PermissionUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Keeps the call_sync table in step with the phone's calls and carries out the remote call
 * requests of the user's other devices (dial, answer, hang up, silence, speaker) as far as the
 * platform lets an app do so.
 */
@SuppressLint("NewApi")
public class CallManager {

    private static final Logger logger = Logger.getLogger(CallManager.class);

    /**
     * How long an entry made for a ringing or dialled call waits for its call log row.
     */
    private static final long INCOMPLETE_CALL_THRESHOLD_SECONDS = 3600;

    /**
     * How far apart the entry's and the call log row's dates may be for them to be one call.
     */
    private static final long CALL_MATCH_MILLIS = 60000;

    /**
     * Also used to start an activity, which is why call sets FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;

    /**
     * Sync entries changed while their sync was under way, so they are sent once more.
     */
    private final Set<Long> updatedCalls = Collections.synchronizedSet(new HashSet<Long>());

    public CallManager(Context context) {
        this.context = context;
    }

    /**
     * These three wrap the synchronized set, so callers on any thread can mark, clear and test
     * sync ids without locking of their own.
     */
    public void addUpdatedCall(long syncId) {
        updatedCalls.add(syncId);
    }

    public void removeUpdatedCall(long syncId) {
        updatedCalls.remove(syncId);
    }

    public boolean isCallUpdated(long syncId) {
        return updatedCalls.contains(syncId);
    }

    /**
     * Dials the address asked for by another device and syncs the call as active at once.
     */
    public void call(String address) {
        // If any check fails, nothing is dialled and no entry is written.
        if (TextUtils.isEmpty(address) || !App.getAccountPreferences().isRemoteCallEnabled()
                || !PermissionUtil.checkPermissions(context, Manifest.permission.CALL_PHONE)) {
            logger.warn("remote call not possible");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", address, null));
        // Starting an activity from a context that is not an Activity requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // The address is stored normalized so that findIncompleteCall can compare it with the
        // normalized log number; a sync starts only when the insert returns a positive value.
        if (CallSyncDb.insertOutgoingCall(context, I18n.normalizeMsisdn(address)) > 0) {
            startCallSync();
        }
    }

    public void answerCall(int callId) {
        // Only an entry that is still ringing qualifies.
        if (isCallControllable(callId, Status.RINGING)) {
            try {
                // The platform throws SecurityException when the app lacks the permission these
                // Telecom calls need; the request is then only logged.
                getTelecomManager().acceptRingingCall();
            }
            catch (SecurityException e) {
                logger.warn("not allowed to answer the call", e);
            }
        }
    }

    public void endOrRejectCall(int callId) {
        // ACTIVE also lets a RINGING entry through, so one request either ends an active call or
        // rejects a ringing one.
        if (isCallControllable(callId, Status.ACTIVE)) {
            try {
                getTelecomManager().endCall();
            }
            catch (SecurityException e) {
                logger.warn("not allowed to end the call", e);
            }
        }
    }

    public void silenceRinger(int callId) {
        if (isCallControllable(callId, Status.RINGING)) {
            try {
                getTelecomManager().silenceRinger();
            }
            catch (SecurityException e) {
                logger.warn("not allowed to silence the ringer", e);
            }
        }
    }

    public void setSpeakerphone(boolean on, int callId) {
        // Unlike the Telecom calls, this one needs no exception handling.
        if (isCallControllable(callId, Status.ACTIVE)) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(on);
        }
    }

    /**
     * Brings the call_sync table up to date with the phone: a ringing call gets an entry at once,
     * an answered one becomes active, an ended one is linked to its call log row, other new calls
     * of the log get entries, and missed calls seen in the log are marked read. Starts a call sync
     * when anything changed.
     */
    public synchronized void checkCalls() {
        if (!App.getAccountPreferences().isCallLogEnabled()
                || !PermissionUtil.checkPermissions(context, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE)) {
            return;
        }

        boolean changed = false;
        int state = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
        List<CallSyncEntry> ringingCalls = CallSyncDb.getRingingCalls(context);

        // Only one ringing entry is made per ring: later checks during the same ring see it in
        // ringingCalls and skip the insert.
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            // the number of the caller is not known before the call log row is written
            if (ringingCalls.isEmpty()) {
                changed |= CallSyncDb.insertRingingCall(context, null);
            }
        }
        else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            // Off hook after ringing means the call was answered, so every ringing entry becomes
            // active.
            for (CallSyncEntry entry : ringingCalls) {
                entry.setStatus(Status.ACTIVE);
                changed |= CallSyncDb.updateEntry(context, entry);
            }
        }
        else {
            // Only when the phone is idle is the call over and its log row expected, so linking
            // happens only here.
            changed |= linkCalls();
        }

        // An unread entry whose call has left the log (getCall returns null) stays unread.
        for (CallSyncEntry entry : CallSyncDb.getUnreadCalls(context)) {
            Call call = CallDb.getCall(context, entry.getCallId());
            if (call != null && !call.isNew()) {
                entry.setRead(true);
                changed |= CallSyncDb.updateEntry(context, entry);
            }
        }

        if (changed) {
            startCallSync();
        }
    }

    /**
     * Gives every call of the log without a sync entry one: the open entry made when it rang or
     * was dialled, else a new one. Open entries left over are closed as missed or complete; a late
     * call log row still finds them.
     */
    private boolean linkCalls() {
        boolean changed = false;
        // Entries made for a ringing or dialled call are looked up here, with the one-hour limit.
        List<CallSyncEntry> incompleteCalls = CallSyncDb.getIncompleteCalls(context, INCOMPLETE_CALL_THRESHOLD_SECONDS);

        for (Call call : CallDb.getCalls(context)) {
            // Log rows already linked to an entry are skipped, so running this again over the
            // whole log adds nothing twice.
            if (CallSyncDb.getCall(context, call.getId()) != null) {
                continue;
            }

            CallSyncEntry entry = findIncompleteCall(incompleteCalls, call);
            if (entry == null) {
                // No open entry fits, so the log row gets a fresh entry marked for insertion on
                // the server.
                changed |= CallSyncDb.insertCall(context, call, -1, Operation.INSERT);
                continue;
            }

            boolean missed = call.getType() == CallLog.Calls.MISSED_TYPE;
            // Removing the matched entry keeps one open entry from being claimed by two log rows.
            incompleteCalls.remove(entry);
            entry.setCallId(call.getId());
            entry.setDate(call.getDate());
            entry.setDuration(call.getDuration());
            entry.setStatus(missed ? Status.MISSED : Status.COMPLETE);
            // Only a missed call still new in the log stays unread; for example, a completed call
            // is read at once, and a missed, unseen one waits for the read pass in checkCalls.
            entry.setRead(!(missed && call.isNew()));
            changed |= CallSyncDb.updateEntry(context, entry);
        }

        for (CallSyncEntry entry : incompleteCalls) {
            // Entries already MISSED or COMPLETE are left as they are.
            if (entry.getStatus() == Status.RINGING || entry.getStatus() == Status.ACTIVE) {
                entry.setStatus(entry.getStatus() == Status.RINGING ? Status.MISSED : Status.COMPLETE);
                changed |= CallSyncDb.updateEntry(context, entry);
            }
        }

        return changed;
    }

    private CallSyncEntry findIncompleteCall(List<CallSyncEntry> incompleteCalls, Call call) {
        // Every type except outgoing counts as incoming, missed calls included.
        boolean incoming = call.getType() != CallLog.Calls.OUTGOING_TYPE;
        String number = call.getNumber() == null ? null : I18n.normalizeMsisdn(call.getNumber());

        for (CallSyncEntry entry : incompleteCalls) {
            // The first entry in list order that fits wins. For example, an entry dated 45000 ms
            // away from the log row matches and one 61000 ms away does not. An entry without an
            // address (as inserted while ringing) matches any number.
            if (entry.isIncoming() == incoming
                    && Math.abs(entry.getDate() - call.getDate()) <= CALL_MATCH_MILLIS
                    && (entry.getAddress() == null || TextUtils.equals(entry.getAddress(), number))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Remote control needs remote calls enabled and acts only on a call the server knows in the
     * given state (or ringing, which every action may end).
     */
    private boolean isCallControllable(int callId, Status status) {
        if (!App.getAccountPreferences().isRemoteCallEnabled()) {
            return false;
        }

        // Remote requests carry the server's call id, so the entry is found by serverCallId, not
        // by the log row id.
        CallSyncEntry entry = CallSyncDb.getServerCall(context, callId);
        if (entry == null || (entry.getStatus() != status && entry.getStatus() != Status.RINGING)) {
            logger.warn("no call to control with id " + callId);
            return false;
        }
        return true;
    }

    private TelecomManager getTelecomManager() {
        return (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
    }

    private void startCallSync() {
        DaggerApp.getApplicationGraph().get(SyncManager.class).startCallSync(false, false, CallSyncAction.SyncMode.PUSH, 0);
    }
}
