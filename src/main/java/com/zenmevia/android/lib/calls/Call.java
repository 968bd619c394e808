/*
 * Plain holder for one call log row, filled from a cursor by CallDb and read by CallManager when
 * it matches calls to sync entries.
 */
package com.zenmevia.android.lib.calls;

/**
 * One row of the phone's call log; type is a CallLog.Calls type (1 incoming, 2 outgoing,
 * 3 missed, ...).
 */
public class Call {

    private long id;

    /**
     * Null when the log row's number is empty (CallDb maps empty to null).
     */
    private String number;

    /**
     * Milliseconds since the epoch, as CallLog.Calls.DATE stores it.
     */
    private long date;

    /**
     * Seconds, as CallLog.Calls.DURATION stores it.
     */
    private int duration;

    private int type;

    private boolean isNew;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * A call is new while the user has not seen it in the call log (used for missed calls).
     */
    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}
