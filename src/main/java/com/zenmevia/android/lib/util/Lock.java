/*
 * Binary lock guarded by this object's monitor: lock() waits until locked is false and then sets
 * it. A thread that calls lock() twice without unlocking blocks forever.
 */
package com.zenmevia.android.lib.util;

/**
 * A non-reentrant binary lock. Any thread may unlock it, so a worker thread can release a lock
 * its starter took.
 */
public class Lock {

    private boolean locked = false;

    /**
     * If the wait is interrupted, it keeps waiting, takes the lock and restores the interrupt status.
     */
    public synchronized void lock() {
        boolean interrupted = false;
        while (locked) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        locked = true;
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void unlock() {
        locked = false;
        // Waking a single waiter is enough, since only one thread can take the lock.
        notify();
    }
}
