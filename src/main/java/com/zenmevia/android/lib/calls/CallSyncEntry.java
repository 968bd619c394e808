/*
 * Mutable model of one call_sync row, shared between CallSyncDb and CallManager. Both enums map to
 * and from the integer codes stored in the table: id is what is written, and fromId is used when a
 * row is read back. fromId falls back to NONE or RINGING for an unknown code instead of throwing.
 * A fresh entry starts with no pending operation and the RINGING status.
 */
package com.zenmevia.android.lib.calls;

/**
 * One row of the call_sync table: a call of the log (callId) and its copy on the server
 * (serverCallId), with the sync operation still to do and the state of the call.
 */
public class CallSyncEntry {

    /**
     * The pending sync operation; the ids are those of the table's CHECK constraint.
     */
    public enum Operation {
        /**
         * These ids are what the table stores, so changing one misreads rows that already exist.
         */
        IGNORE(-2), NONE(-1), UPDATE(0), INSERT(1), DELETE(2);

        public final int id;

        Operation(int id) {
            this.id = id;
        }

        /**
         * A linear scan over the five values; an unknown id such as 5 gives NONE, which means no
         * pending operation, not an error.
         */
        static Operation fromId(int id) {
            for (Operation operation : values()) {
                if (operation.id == id) {
                    return operation;
                }
            }
            return NONE;
        }
    }

    public enum Status {
        /**
         * CallManager moves an entry from RINGING to ACTIVE, and on to MISSED or COMPLETE.
         */
        RINGING(0), ACTIVE(1), MISSED(2), COMPLETE(3);

        public final int id;

        Status(int id) {
            this.id = id;
        }

        static Status fromId(int id) {
            for (Status status : values()) {
                if (status.id == id) {
                    return status;
                }
            }
            // An unknown code is read as RINGING, the same as a new entry's default.
            return RINGING;
        }
    }

    private long id;

    /**
     * Id of the call log row; CallManager sets it when it links the entry, and CallDb.getCall
     * looks the row up by it.
     */
    private long callId;

    /**
     * The id remote requests use; isCallControllable finds the entry through it.
     */
    private int serverCallId;

    /**
     * Normalized number; null on an entry made while a call rang, which findIncompleteCall treats
     * as matching any number.
     */
    private String address;

    private long date;

    private int duration;

    private boolean incoming;

    /**
     * False only for a missed call the user has not seen yet; checkCalls sets it once the log
     * clears the call's NEW flag.
     */
    private boolean read;

    private Operation operation = Operation.NONE;

    private Status status = Status.RINGING;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCallId() {
        return callId;
    }

    public void setCallId(long callId) {
        this.callId = callId;
    }

    public int getServerCallId() {
        return serverCallId;
    }

    public void setServerCallId(int serverCallId) {
        this.serverCallId = serverCallId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    /**
     * Int form used when a row is read back from the table; it goes through Operation.fromId.
     */
    public void setOperation(int operation) {
        this.operation = Operation.fromId(operation);
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Int form used when a row is read back from the table; it goes through Status.fromId.
     */
    public void setStatus(int status) {
        this.status = Status.fromId(status);
    }
}
