/*
 * Acts as a dirty flag on the message store: onChange sets it, hasChanged reads it and
 * resetChanged clears it, so a caller polls and then resets.
 */
package com.zenmevia.android.lib.messaging;

import android.database.ContentObserver;

/**
 * Observes the message store and remembers that a change came in until resetChanged is called.
 * The callback runs on the thread that reports the change.
 */
public class MessageObserver extends ContentObserver {

    private boolean changed = false;

    public MessageObserver() {
        super(null);
    }

    public boolean hasChanged() {
        return changed;
    }

    public void resetChanged() {
        changed = false;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // This is the only place that sets the flag to true, so several changes before a reset
        // collapse into one.
        changed = true;
    }
}
